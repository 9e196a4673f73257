package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class LedPageBuilder$buildGifBytes$2 extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final LedPageBuilder$buildGifBytes$2 INSTANCE = new LedPageBuilder$buildGifBytes$2();

    public LedPageBuilder$buildGifBytes$2() {
        super(1);
    }

    /**
     * Two uppercase hex digits per byte; negative bytes print unsigned, so -1 gives "FF".
     */
    public final CharSequence invoke(byte b) {
        String format = String.format("%02X", Byte.valueOf(b));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return invoke(((Number) obj).byteValue());
    }
}
