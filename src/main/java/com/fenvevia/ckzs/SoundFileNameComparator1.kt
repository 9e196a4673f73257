/*
 * Orders files by name using plain String comparison, which is case-sensitive.
 */
package com.fenvevia.ckzs

import java.io.File

class SoundFileNameComparator1 : Comparator<File> {
    override fun compare(file1: File, file2: File) = compareValues(file1.name, file2.name)
}
