/*
 * Orders files by bare name, ascending and case-sensitive, so parent directories play no part.
 */
package com.mz.game.feature.assistant.runtime

import java.io.File

private class FileNameAscending : Comparator<File> {
    override fun compare(o: File, o1: File): Int {
        return compareValues(o.name, o1.name)
    }
}
