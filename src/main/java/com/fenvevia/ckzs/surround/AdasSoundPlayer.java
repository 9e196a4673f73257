/*
 * Singleton whose init only rejects a null context and whose play and release methods do nothing,
 * so calling it has no other effect.
 */
package com.fenvevia.ckzs.surround;

import android.content.Context;

public final class AdasSoundPlayer {
    public static final AdasSoundPlayer INSTANCE = new AdasSoundPlayer();

    private AdasSoundPlayer() {}

    public final void init(Context ctx) { kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx"); }
    public final void playLeftBsd() {}
    public final void playRightBsd() {}
    public final void release() {}
}
