package com.mz.game.feature.main

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.packguard.PackageGuardStep

// Small helpers that write values into the shell's mutable state holders.
internal fun setCopyNovelReaderNav(state: MutableState<CopyNovelReaderNav>, nav: CopyNovelReaderNav) {
    // Writing value goes through the Compose snapshot system, so composables that read this state
    // are scheduled to recompose.
    state.value = nav
}

internal fun setAggregationDownloadTab(state: MutableState<AggregationDownloadTab>, tab: AggregationDownloadTab) {
    state.value = tab
}

internal fun setDongmanNav(state: MutableState<DongmanNav>, nav: DongmanNav) {
    state.value = nav
}

internal fun setDongmanVideoList(state: MutableState<List<DongmanVideoItem>>, list: List<DongmanVideoItem>) {
    // The list reference is stored without a copy. Pass a new list rather than changing one
    // already stored, because an in-place change never writes the state.
    state.value = list
}

internal fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringState2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringState3(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSoftwareItem(state: MutableState<SoftwareDisplayItem?>, item: SoftwareDisplayItem?) {
    // Passing null clears the held item.
    state.value = item
}

internal fun setSoftwareItem2(state: MutableState<SoftwareDisplayItem?>, item: SoftwareDisplayItem?) {
    state.value = item
}

internal fun setPackageGuardStep(state: MutableState<PackageGuardStep>, step: PackageGuardStep) {
    state.value = step
}

internal fun setStringList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}
