package com.mz.game.data.remote.dto

import com.google.gson.JsonObject

/**
 * The NanoBanana settings to save, sent as given (same raw JSON shape as [AiNanoBananaSettingsDto]).
 */
typealias AiNanoBananaSettingsUpsertRequest = JsonObject
