/*
 * Holds the fixed Chinese text for the tutorial screen and the two package names that
 * IslandApkInstaller uses for its lookup, launch and store link.
 */
package com.mz.game.feature.other

object IslandTutorialCopy {

    const val HERO_TITLE = "在炼妖壶中使用麓谷社区"

    const val HERO_SUBTITLE =
        "通过 Android 工作资料夹隔离安装官方麓谷 App，避免与萌宅社区互相检测，同时保留各自独立的使用环境。"

    const val WHY_TITLE = "为什么要用炼妖壶？"

    const val WHY_BODY =
        "麓谷社区官方 App 会对运行环境做完整性校验，若与萌宅社区安装在同一用户空间，可能触发风控或导致一方无法正常使用。" +
            "炼妖壶（Island）利用系统「工作资料夹」创建独立容器：萌宅留在主空间，麓谷装进工作资料夹，彼此进程、数据、安装列表相互隔离。"

    /**
     * The steps follow the order the user must take: the container app first, then the work
     * profile, then installing the second app inside that profile.
     */
    val STEPS: List<TutorialStep> = listOf(
        TutorialStep(
            title = "安装炼妖壶",
            body =
                "点击下方按钮，安装萌宅内置的炼妖壶安装包（com.oasisfeng.island）。首次使用需授予「安装未知应用」权限。",
            tip = "若已安装可跳过此步。",
        ),
        TutorialStep(
            title = "开启工作资料夹",
            body =
                "打开炼妖壶，按引导创建或启用「工作资料夹 / Work Profile」。部分机型需在系统设置中手动同意创建工作资料夹。",
            tip = "小米、华为等定制系统可能多一步权限确认，按屏幕提示操作即可。",
        ),
        TutorialStep(
            title = "在工作资料夹安装麓谷",
            body =
                "进入炼妖壶 → 选择「安装应用到工作资料夹」→ 从应用商店或 APK 安装官方麓谷社区（com.luguclub.app）。务必使用正版官方包，不要修改签名。",
            tip = "麓谷账号、下载记录仅保存在工作资料夹内，与萌宅主空间互不影响。",
        ),
        TutorialStep(
            title = "日常使用方式",
            body =
                "萌宅社区继续在主桌面使用；麓谷社区从炼妖壶图标或工作资料夹桌面进入。不要在主空间再装一份麓谷，也不要把萌宅装进工作资料夹。",
            tip = "这样可降低麓谷对萌宅环境的检测，也避免萌宅侧集成带来的兼容问题。",
        ),
    )

    /**
     * Each entry pairs one question with its answer; all the text is static.
     */
    val FAQ: List<TutorialFaq> = listOf(
        TutorialFaq(
            question = "炼妖壶安全吗？",
            answer =
                "炼妖壶是开源的 Android 工作资料夹管理工具，由 Jordan Lee 维护。它使用系统原生 Work Profile 机制，不会 Root 手机。",
        ),
        TutorialFaq(
            question = "萌宅里还能浏览麓谷资源吗？",
            answer =
                "本页仅提供安装引导。麓谷资源请在炼妖壶工作资料夹内的官方 App 中浏览、登录与下载。",
        ),
        TutorialFaq(
            question = "安装包从哪里下载？",
            answer =
                "萌宅已内置炼妖壶官方安装包。若安装失败，也可在 GitHub 搜索 Island / 炼妖壶 获取最新版。",
        ),
    )

    /**
     * Must match the application id of the bundled APK in assets; otherwise isIslandInstalled and
     * openIslandApp look up a different package than the one just installed.
     */
    const val ISLAND_PACKAGE = "com.oasisfeng.island"
    /**
     * Interpolated into both the market: URI and the https store URI in openAppStoreForLugu.
     */
    const val LUGU_PACKAGE = "com.luguclub.app"
}
