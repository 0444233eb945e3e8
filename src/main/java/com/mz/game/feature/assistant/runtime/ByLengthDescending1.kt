/*
 * Orders strings longest first by comparing lengths with the arguments swapped; equal lengths tie.
 */
package com.mz.game.feature.assistant.runtime

/**
 * 按字符串长度从长到短排序。
 */
private class ByLengthDescending1 : Comparator<String> {
    override fun compare(o: String, o1: String): Int {
        return compareValues(o1.length, o.length)
    }
}
