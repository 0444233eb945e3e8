/*
 * Picks a single status dialog from a fetched AppStatus by testing conditions in a fixed order:
 * forced version update, optional update, disabled software, forced announcement, then a
 * post-login announcement. The overlay keeps no state of its own. The caller holds the three
 * dismissed flags and must set them from the matching callbacks, or the same dialog comes back on
 * the next recomposition.
 */
package com.mz.game.ui.component

import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.remote.dto.hasOptionalVersionUpdate
import com.mz.game.data.remote.dto.needsForcedVersionUpdate

/** Shows at most one status dialog, picked in priority order. */
@Composable
fun AppStatusOverlay(
    status: AppStatus?,
    visible: Boolean,
    currentVersion: String,
    isLoggedIn: Boolean,
    forceDismissed: Boolean,
    homeDismissed: Boolean,
    optionalDismissed: Boolean,
    onForceAnnouncementDismiss: () -> Unit,
    onHomeAnnouncementDismiss: () -> Unit,
    onOptionalUpdateDismiss: () -> Unit,
    onSoftwareDisabledExit: () -> Unit,
) {
    // A hidden overlay or a null status renders nothing at all.
    if (!visible || status == null) return

    when {
        // This branch has no dismiss flag or callback, so while it matches it hides every lower
        // branch. When latestVersion is blank, the shown target falls back to requiredVersion.
        status.needsForcedVersionUpdate(currentVersion) ->
            VersionUpdateDialog(
                currentVersion,
                status.latestVersion.ifBlank { status.requiredVersion },
                status.updateContent,
                status.updateLink,
            )
        status.hasOptionalVersionUpdate(currentVersion) && !optionalDismissed ->
            OptionalVersionUpdateDialog(
                currentVersion,
                status.latestVersion.ifBlank { status.requiredVersion },
                status.updateContent,
                status.updateLink,
                onOptionalUpdateDismiss,
            )
        // The disabled check comes after both update checks, so a pending update prompt hides the
        // disabled notice.
        !status.softwareEnabled ->
            SoftwareDisabledDialog(status.softwareDisabledReason, onSoftwareDisabledExit)
        status.shouldShowForceAnnouncement && !forceDismissed ->
            AppAnnouncementDialog(
                status.announcementTitle,
                status.announcementContent,
                forceShow = true,
                link = status.announcementLink,
                linkHint = status.announcementLinkHint,
                onDismiss = onForceAnnouncementDismiss,
            )
        // This uses the same announcement fields as the forced branch, but it shows only when the
        // user is logged in and the forced branch did not match.
        isLoggedIn && status.shouldShowAfterLogin && !homeDismissed ->
            AppAnnouncementDialog(
                status.announcementTitle,
                status.announcementContent,
                forceShow = false,
                link = status.announcementLink,
                linkHint = status.announcementLinkHint,
                onDismiss = onHomeAnnouncementDismiss,
            )
    }
}
