/*
 * A one-argument function that turns a byte into two uppercase hex digits.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexByteFormatter extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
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
        // Any Number is narrowed with byteValue, so 255 formats as "FF" and 256 as "00".
        return invoke(((Number) obj).byteValue());
    }
}
