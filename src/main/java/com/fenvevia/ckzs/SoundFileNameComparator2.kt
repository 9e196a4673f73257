package com.fenvevia.ckzs

import java.io.File

class SoundFileNameComparator2 : Comparator<File> {
    /**
     * Same order as SoundFileNameComparator1: case-sensitive, by file name, ignoring the
     * directory.
     */
    override fun compare(p0: File, p1: File): Int {
        return compareValues(p0.name, p1.name)
    }
}
