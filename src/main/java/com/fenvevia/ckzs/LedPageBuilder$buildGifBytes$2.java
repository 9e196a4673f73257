package com.fenvevia.ckzs;

import a1.k_2;
import a1.l_2;

final class LedPageBuilder$buildGifBytes$2 extends l_2 implements z0.l_2 {
    public static final LedPageBuilder$buildGifBytes$2 INSTANCE = new LedPageBuilder$buildGifBytes$2();

    public LedPageBuilder$buildGifBytes$2() {
        super(1);
    }

    /**
     * Two uppercase hex digits per byte; negative bytes print unsigned, so -1 gives "FF".
     */
    public final CharSequence invoke(byte b) {
        String format = String.format("%02X", Byte.valueOf(b));
        k_2.d(format, "format(...)");
        return format;
    }

    @Override // z0.l_2
    public Object invoke(Object obj) {
        return invoke(((Number) obj).byteValue());
    }
}
