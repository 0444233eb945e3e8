/*
 * Rebuilds a DongmanVideoItem from a stored favorite so saved videos reuse list item types.
 * savedAt is dropped.
 */
@file:JvmName("DongmanFavoriteRepositoryKt")

package com.mz.game.data.repository

import com.mz.game.data.local.entity.DongmanFavoriteEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem

fun DongmanFavoriteEntity.toVideoItem(): DongmanVideoItem = DongmanVideoItem(
    id = videoId,
    cid = cid,
    name = name,
    pic = pic,
    year = year,
    type = type,
    continu = continu
)
