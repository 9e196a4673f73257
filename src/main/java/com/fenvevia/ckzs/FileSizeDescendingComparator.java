/*
 * Orders File objects by length, largest first, because it compares the second argument's length
 * with the first's.
 */
package com.fenvevia.ckzs;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileSizeDescendingComparator<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((File) second).length(), ((File) first).length());
    }
}
