package com.mz.game.data.remote.dto

import com.google.gson.JsonObject

/**
 * NanoBanana (image model) settings as the server keeps them. No caller reads a field, so the
 * object stays raw JSON and passes through unchanged.
 */
typealias AiNanoBananaSettingsDto = JsonObject
