/*
 * Defines five permission tiers the assistant can run under, from app-only STANDARD up to ROOT,
 * each carrying a short name, a label and a one-line description as user-facing text.
 */
package com.mz.game.feature.assistant.onboarding

enum class AiPermissionLevel(val shortName: String, val label: String, val description: String) {
    STANDARD(
        shortName = "基础", label = "基础权限",
        description = "只用 App 自己能做的事：看文件、查软件、上网。",
    ),
    ACCESSIBILITY(
        shortName = "无障碍", label = "无障碍权限",
        description = "再加上读屏幕、自动点击。要去系统里打开无障碍。",
    ),
    /**
     * Its description says Shizuku only raises command privileges, and accessibility must still be
     * enabled separately for screen taps.
     */
    DEBUGGER(
        shortName = "调试", label = "调试权限",
        description = "借助 Shizuku 获得更高权限跑命令。要点屏幕的话，无障碍还是得开。",
    ),
    ADMIN(
        shortName = "管理", label = "管理员权限",
        description = "设备管理员。可以做锁屏这类系统管理。",
    ),
    ROOT(
        shortName = "ROOT", label = "ROOT 权限",
        description = "手机已经 Root 时的最高权限。没 Root 别选这个。",
    ),
}
