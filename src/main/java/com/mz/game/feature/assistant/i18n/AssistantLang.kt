/*
 * Picks which of four languages the assistant screens use and returns short feature-description
 * strings in that language. current() reads the saved preference from AiOnboardingStore and checks
 * the device's default locale only when that preference is "system". t() calls current() on every
 * lookup, so a changed preference shows up on the next call. Lookups fall back from the chosen
 * table to the Chinese table and then to the key itself, so a lookup always returns a string.
 */
package com.mz.game.feature.assistant.i18n

import android.content.Context
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import java.util.Locale

/**
 * Assistant-only UI strings for zh / en / ko / es.
 */
object AssistantLang {
    /**
     * Any stored value other than "system" is returned unchanged, without checking it against the
     * four supported codes. t() treats any such unknown code as Chinese.
     */
    fun current(context: Context): String {
        // A new store is created on each call, so nothing is cached between calls.
        val store = AiOnboardingStore(context)
        val pref = store.uiLanguage()
        return if (pref != "system") pref else {
            // Only the language part of the default locale is compared, so zh-CN and zh-TW both
            // give "zh". A French or German device falls through to "en".
            when {
                Locale.getDefault().language.lowercase().startsWith("zh") -> "zh"
                Locale.getDefault().language.lowercase().startsWith("ko") -> "ko"
                Locale.getDefault().language.lowercase().startsWith("es") -> "es"
                else -> "en"
            }
        }
    }

    /**
     * For example, if the language is "ko" and the key is "nodes", the Korean sentence comes back.
     * If the language is "fr" (stored directly), the Chinese table is used.
     */
    fun t(context: Context, key: String): String {
        val lang = current(context)
        val table = when (lang) {
            "zh" -> ZH
            "en" -> EN
            "ko" -> KO
            "es" -> ES
            else -> ZH
        }
        // The fallback order is the chosen table, then ZH, then the raw key. An unknown key such
        // as "foo" is returned as "foo", so a missing entry shows up as the key text on screen.
        return table[key] ?: ZH[key] ?: key
    }

    /**
     * The Chinese table is the fallback for both unknown languages and missing keys. All four
     * tables currently hold the same fourteen keys, and a key added here alone would show Chinese
     * text to users of the other languages.
     */
    private val ZH = mapOf(
        "guide_title" to "这些功能是干嘛的",
        "ubuntu" to "在手机里装一套小型 Linux。装好之后才能跑安装软件、写脚本这类电脑命令，不然只能用安卓自带的简单命令。",
        "ssh" to "连到另一台电脑或服务器上。助手可以去那边读文件、改文件、跑命令。",
        "editor" to "在工作区里打开、改、保存文件，给助手当手头资料。",
        "browser_agent" to "内置浏览器不只是看看网页，还能替你点按钮、打字、往下翻，让助手自己操作网页。",
        "nodes" to "把一件事拆成几步自动做。哪一步要不要走、从结果里抠出什么内容，都可以设。",
        "autoglm" to "看看你屏幕上现在有什么，按文字或位置帮你点、滑、输入。都在手机上完成。",
        "graph" to "记忆不是一条条流水账，人和事之间能连起来。以后问相关的，能顺着关系找到。",
        "tavern" to "常见的角色卡格式，里面有人设、场景、开场白。导入就能当角色用。",
        "group" to "好几个角色一起在。用 @名字 指定谁先说话，其他人设也会带着。",
        "avatar" to "角色头像可以是图片、动图或短视频。",
        "theme" to "聊天气泡颜色和字号，只改助手这一页。",
        "i18n" to "助手界面可以跟系统语言，也可以自己选中文、英文、韩文、西班牙文。",
        "tts" to "把回复读出来。可以用手机自带的朗读，也可以接你自己的语音接口。"
    )

    /**
     * Used for "en" and for any non-Chinese, non-Korean, non-Spanish system locale when the
     * preference is "system".
     */
    private val EN = mapOf(
        "guide_title" to "What these features do",
        "ubuntu" to "Installs a small Linux on the phone so the assistant can run real computer commands, not just Android’s basic shell.",
        "ssh" to "Connect to another computer. The assistant can read files, edit them, and run commands there.",
        "editor" to "Open, edit, and save files in the workspace so the assistant has project context.",
        "browser_agent" to "The in-app browser can click, type, and scroll for you, not just display pages.",
        "nodes" to "Split a task into steps that run automatically. You can decide which steps run and what to pick out of the results.",
        "autoglm" to "Reads what’s on screen and can tap, swipe, or type for you. All on-device.",
        "graph" to "Memories are linked, not a flat list. Later questions can follow those links.",
        "tavern" to "Common character-card files with persona, scene, and a first line. Import to use as a character.",
        "group" to "Several characters in one chat. @name picks who talks first; the others still stay in context.",
        "avatar" to "Character avatars can be images, GIFs, or short videos.",
        "theme" to "Chat bubble colors and text size. Only affects the assistant screen.",
        "i18n" to "The assistant UI can follow the system language, or you can pick Chinese, English, Korean, or Spanish.",
        "tts" to "Read replies out loud with the phone’s voice, or your own speech API."
    )

    /**
     * These sentences are shorter than the English ones, but each key keeps the same meaning.
     */
    private val KO = mapOf(
        "guide_title" to "이 기능들은 뭐 하는 건가요",
        "ubuntu" to "폰 안에 작은 리눅스를 깔아, 일반 컴퓨터 명령을 쓸 수 있게 합니다.",
        "ssh" to "다른 컴퓨터에 연결해 파일을 읽고 명령을 실행합니다.",
        "editor" to "작업 공간에서 파일을 열고 고쳐 저장합니다.",
        "browser_agent" to "앱 안 브라우저가 클릭·입력·스크롤까지 대신 해 줍니다.",
        "nodes" to "일을 여러 단계로 나눠 자동으로 돌립니다.",
        "autoglm" to "화면을 읽고 탭·스와이프·입력을 대신합니다. 기기 안에서 처리합니다.",
        "graph" to "기억을 서로 이어서 저장합니다. 나중에 관련 질문을 따라갈 수 있습니다.",
        "tavern" to "흔한 캐릭터 카드 형식입니다. 가져오면 바로 캐릭터로 씁니다.",
        "group" to "여러 캐릭터가 함께 있습니다. @이름으로 누가 먼저 말할지 고릅니다.",
        "avatar" to "아바타는 사진, 움짤, 짧은 영상도 됩니다.",
        "theme" to "채팅 말풍선 색과 글자 크기입니다. 도우미 화면에만 적용됩니다.",
        "i18n" to "도우미 화면 언어를 시스템 따라가거나 직접 고를 수 있습니다.",
        "tts" to "답을 소리로 읽어 줍니다. 시스템 음성이나 직접 넣은 음성 주소를 씁니다."
    )

    /**
     * Spanish entries use the same keys, so t() can swap tables without any per-key mapping.
     */
    private val ES = mapOf(
        "guide_title" to "Para qué sirve cada función",
        "ubuntu" to "Instala un Linux pequeño en el teléfono para poder usar comandos de ordenador de verdad.",
        "ssh" to "Conecta a otro ordenador. El asistente puede leer archivos y ejecutar comandos allí.",
        "editor" to "Abre, edita y guarda archivos del espacio de trabajo.",
        "browser_agent" to "El navegador de la app no solo muestra páginas: también puede pulsar, escribir y desplazarse.",
        "nodes" to "Parte una tarea en pasos automáticos. Tú decides cuáles se ejecutan.",
        "autoglm" to "Lee lo que hay en pantalla y puede pulsar, deslizar o escribir por ti.",
        "graph" to "Los recuerdos se enlazan entre sí. Luego se pueden seguir esas relaciones.",
        "tavern" to "Fichas de personaje habituales. Al importarlas se usan como personaje.",
        "group" to "Varios personajes a la vez. Con @nombre eliges quién habla primero.",
        "avatar" to "El avatar puede ser imagen, GIF o un vídeo corto.",
        "theme" to "Color de las burbujas y tamaño del texto. Solo en la pantalla del asistente.",
        "i18n" to "El idioma de la interfaz puede seguir el sistema o elegirse a mano.",
        "tts" to "Lee las respuestas en voz alta, con la voz del sistema o con tu propia API."
    )
}
