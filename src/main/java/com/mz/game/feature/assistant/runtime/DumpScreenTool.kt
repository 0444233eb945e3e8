/*
 * A tool entry that returns UiAutomation.dump(true) as its string result when invoked with JSON
 * arguments.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonObject
import com.mz.game.feature.assistant.automation.UiAutomation

internal class DumpScreenTool() {
    suspend operator fun invoke(args: JsonObject): String = UiAutomation.dump(true)
}
