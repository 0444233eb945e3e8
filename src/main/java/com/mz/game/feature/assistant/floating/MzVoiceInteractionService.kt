/*
 * Declares a voice interaction service subclass that adds no behavior of its own.
 */
package com.mz.game.feature.assistant.floating

import android.service.voice.VoiceInteractionService

class MzVoiceInteractionService : VoiceInteractionService()
