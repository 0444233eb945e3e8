/*
 * Redeems the entered member card code. On success, it refreshes the session and stamps the
 * redemption's membership onto the user, persists and publishes that user, closes the dialog,
 * clears the code and shows a summary toast. redeeming stays true for the whole call.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.MemberRepository
import com.mz.game.utils.showErrorToast

suspend fun redeemMemberCardAndRefresh(
    memberRepository: MemberRepository,
    redeeming: MutableState<Boolean>,
    redeemCode: MutableState<String>,
    authRepository: AuthRepository,
    user: UserEntity,
    context: Context,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    showRedeemDialog: MutableState<Boolean>
) {
    redeeming.value = true
    val o1 = memberRepository.redeemMemberCard(redeemCode.value)
    if (o1.isSuccess) {
        val result = o1.getOrThrow()
        val repository = authRepository
        // Only the session refresh is conditional. A failed refresh skips the local user update,
        // but the dialog still closes and the toast still shows.
        val o2 = repository.validateSession(user.password)
        if (o2.isSuccess) {
            // Overrides the refreshed user with the redemption's values, so the stored expiry
            // always matches this redemption.
            val updated = o2.getOrThrow().copy(
                isMember = true,
                memberExpiresAt = result.memberExpiresAt
            )
            persistLoggedInUser(userDao, updated)
            onUserUpdated(updated)
        }
        showRedeemDialog.value = false
        redeemCode.value = ""
        val expiryLabel = formatMemberExpiryLabel(result.memberExpiresAt)
        // Describes what the redemption granted: permanent, extended by days, or simply activated
        val statusLabel = if (result.permanent) {
            "已开通永久会员"
        } else if (result.durationDays > 0) {
            "已续期 " + result.durationDays + " 天"
        } else {
            "会员已生效"
        }
        // For example, a non-permanent redemption with durationDays 30 shows message, then "（已续期
        // 30 天，" plus the expiry label and "）".
        Toast.makeText(
            context,
            "${result.message}（$statusLabel，$expiryLabel）",
            Toast.LENGTH_LONG
        ).show()
    }
    // Reached only on redemption failure; the typed code is kept for retry.
    o1.exceptionOrNull()?.let { showErrorToast(context, it, "兑换失败") }
    redeeming.value = false
}
