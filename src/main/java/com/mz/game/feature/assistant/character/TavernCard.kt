/*
 * Carries the fields of a character card and flattens some of them into a single persona text.
 */
package com.mz.game.feature.assistant.character

data class TavernCard(
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val firstMes: String,
    val mesExample: String,
    val worldBook: String,
    val rawJson: String
) {
    /**
     * 合并成 persona 文本：角色名 + 描述、性格、场景、对话示例（空白项跳过）。
     * 每项一行，采用 `<key>：`（全角冒号）分隔。
     */
    fun asPersona(): String = buildString {
        // The name line is always written, even if the name is blank, while firstMes, worldBook
        // and rawJson never are. With only name "A" set, the result is "角色名：A" because trim drops
        // the final newline.
        append("角色名：").append(name).append('\n')
        if (description.isNotBlank()) append("描述：").append(description).append('\n')
        if (personality.isNotBlank()) append("性格：").append(personality).append('\n')
        if (scenario.isNotBlank()) append("场景：").append(scenario).append('\n')
        if (mesExample.isNotBlank()) append("对话示例：").append(mesExample).append('\n')
    }.trim()
}
