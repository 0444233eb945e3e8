/*
 * An exception that carries a message and an optional string code, which two flags compare against
 * fixed constants.
 */
package com.mz.game.data.repository

class SoftwareException(
    message: String,
    val code: String? = null
) : Exception(message) {
    /**
     * This is false when code is null, because null never equals the constant.
     */
    val isLibraryDisabled: Boolean
        get() = code == CODE_LIBRARY_DISABLED

    val isBrowseDisabled: Boolean
        get() = code == CODE_BROWSE_DISABLED

    companion object {
        const val CODE_LIBRARY_DISABLED = "SOFTWARE_LIBRARY_DISABLED"
        const val CODE_BROWSE_DISABLED = "SOFTWARE_BROWSE_DISABLED"
    }
}
