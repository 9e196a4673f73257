package com.fenvevia.ckzs

/** Keeps only lyric lines that carry real text. */
internal object LrcLineFilter : Function1<LrcFetcher.LrcLine, Boolean> {
    /**
     * Drops blank lines, the fixed no-lyrics placeholder, and any line containing "metadata" or
     * "com.fenvevia".
     */
    override fun invoke(it: LrcFetcher.LrcLine): Boolean =
        it.text.isNotBlank() && it.text != "暂无歌词" && !it.text.contains("metadata") && !it.text.contains("com.fenvevia")
}
