package com.fenvevia.ckzs;

import java.io.File;
import java.util.Comparator;

import r0.a_2;

public final class LedPageBuilder$fillImagePage$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return a_2.a(((File) second).length(), ((File) first).length());
    }
}
