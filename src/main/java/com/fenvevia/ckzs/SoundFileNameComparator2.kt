/*
 * Same ordering as the other comparator: ascending, case-sensitive comparison of file names.
 */
package com.fenvevia.ckzs

import java.io.File

class SoundFileNameComparator2 : Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        return compareValues(file1.name, file2.name)
    }
}
