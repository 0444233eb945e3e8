package com.mz.game.feature.assistant.onboarding

/**
 * 工具分类（[AiOnboardingStore.policyForTool] 把工具名归到这里），每类有自己的默认策略：
 * 只读与记忆直接放行，会改动文件、跑命令、操作屏幕、联网或调系统的先问用户。
 */
enum class ToolCategory(val label: String, val defaultPolicy: ToolPolicy) {
    READ("只读查询", ToolPolicy.ALLOW),
    WRITE("写入文件", ToolPolicy.ASK),
    SHELL("执行命令", ToolPolicy.ASK),
    NETWORK("联网访问", ToolPolicy.ASK),
    AUTOMATION("屏幕操作", ToolPolicy.ASK),
    MEMORY("记忆", ToolPolicy.ALLOW),
    SYSTEM("系统与应用", ToolPolicy.ASK),
}
