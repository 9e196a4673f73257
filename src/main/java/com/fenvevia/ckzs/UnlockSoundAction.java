/*
 * A no-argument action object that asks CoreLockEventHandler to play the "unlock" sound, the
 * counterpart of LockSoundAction.
 */
package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UnlockSoundAction extends Lambda<Unit> implements Function0<Unit> {
    public static final UnlockSoundAction INSTANCE = new UnlockSoundAction();

    public UnlockSoundAction() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        CoreLockEventHandler.INSTANCE.triggerLockSoundPlayback("unlock");
        return Unit.INSTANCE;
    }
}
