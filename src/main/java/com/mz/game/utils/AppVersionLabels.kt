/*
 * Compares dotted version labels numerically, ignoring a leading v, to decide whether an update is
 * required and which of two labels is newer.
 */
package com.mz.game.utils

object AppVersionLabels {
    fun normalize(raw: String): String =
        raw.trim().removePrefix("v").removePrefix("V")

    /**
     * Parts are compared as numbers, with missing ones treated as zero, so "1.2" equals "1.2.0"
     * and "1.10" beats "1.9"; if either label yields no numeric part, plain string order decides.
     */
    fun compare(current: String, required: String): Int {
        val currentParts = parseParts(current)
        val requiredParts = parseParts(required)
        if (currentParts.isEmpty() || requiredParts.isEmpty()) {
            return current.compareTo(required)
        }
        val max = maxOf(currentParts.size, requiredParts.size)
        for (index in 0 until max) {
            val left = currentParts.getOrElse(index) { 0 }
            val right = requiredParts.getOrElse(index) { 0 }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }

    fun needsUpdate(current: String, required: String): Boolean {
        val requiredNorm = normalize(required)
        // A blank required label never demands an update, while a blank current one always does.
        if (requiredNorm.isEmpty()) return false
        val currentNorm = normalize(current)
        if (currentNorm.isEmpty()) return true
        return compare(currentNorm, requiredNorm) < 0
    }

    fun max(current: String, other: String): String {
        val currentNorm = normalize(current)
        val otherNorm = normalize(other)
        if (currentNorm.isEmpty()) return otherNorm
        if (otherNorm.isEmpty()) return currentNorm
        return if (compare(currentNorm, otherNorm) >= 0) currentNorm else otherNorm
    }

    private fun parseParts(label: String): List<Int> =
        normalize(label)
            .split('.', '-', '_')
            .mapNotNull { part -> part.filter(Char::isDigit).toIntOrNull() }
}
