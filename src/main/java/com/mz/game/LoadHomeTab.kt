/*
 * Runs the home tab's software, extras, pinned and carousel prefetches concurrently in the
 * caller's scope. It then awaits all four, so it returns only after every prefetch has finished.
 */
package com.mz.game

import android.content.Context
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.repository.CarouselRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.home.HomeTabState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadHomeTab(
    status: AppStatus,
    homeTabState: HomeTabState,
    softwareRepository: SoftwareRepository,
    context: Context,
    carouselRepository: CarouselRepository,
) {
    val software = async {
        // Browse permission wins: true is passed when browsing is allowed, false when only
        // software is enabled, and nothing runs otherwise.
        when {
            status.isBrowseAllowed ->
                homeTabState.prefetchSoftwareHome(softwareRepository, true)
            status.softwareEnabled ->
                homeTabState.prefetchSoftwareHome(softwareRepository, false)
        }
    }
    val extras = async { homeTabState.prefetchExtras(context) }
    val pinned = async { homeTabState.prefetchPinnedHot(force = true) }
    val carousel = async { carouselRepository.syncCarousel() }
    software.await()
    pinned.await()
    extras.await()
    carousel.await()
}
