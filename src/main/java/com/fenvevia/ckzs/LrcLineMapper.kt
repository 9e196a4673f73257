package com.fenvevia.ckzs

/** Maps an LRC regex match (group 1: time, group 2: text) to an LrcLine. */
internal object LrcLineMapper : Function1<MatchResult, LrcFetcher.LrcLine> {
    /**
     * A time group that is not a plain number becomes 0 rather than failing the whole parse.
     */
    override fun invoke(m: MatchResult): LrcFetcher.LrcLine =
        LrcFetcher.LrcLine(m.groupValues[1].toLongOrNull() ?: 0L, m.groupValues[2])
}
