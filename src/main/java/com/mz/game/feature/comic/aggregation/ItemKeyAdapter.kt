package com.mz.game.feature.comic.aggregation

import java.io.File

/** 将按元素计算的 key 适配为按下标计算 */
private fun (List<Pair<File, CopyLocalInfo>>).ItemKeyAdapter(
    key: (Pair<File, CopyLocalInfo>) -> Any
): (Int) -> Any = { idx -> key(this[idx]) }
