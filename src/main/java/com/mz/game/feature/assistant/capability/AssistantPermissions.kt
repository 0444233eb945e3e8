package com.mz.game.feature.assistant.capability

import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel

/**
 * 权限级别的设定入口。
 */
object AssistantPermissions {
    /** 把 [level] 设为当前权限级别（shell 后端、屏幕操作等都按它选）。 */
    fun saveLevel(store: AiOnboardingStore, level: AiPermissionLevel) {
        store.savePermissionLevel(level)
    }
}
