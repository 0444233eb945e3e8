/*
 * Orders strings longest first, since lengths are compared in swapped order, so "abc" sorts before
 * "ab".
 */
package com.mz.game.feature.assistant.runtime

private class ByLengthDescending2 : Comparator<String> {
    override fun compare(o: String, o1: String): Int {
        return compareValues(o1.length, o.length)
    }
}
