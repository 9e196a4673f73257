/*
 * A no-argument action object that asks CoreLockEventHandler to play the "lock" sound.
 */
package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LockSoundAction extends Lambda<Unit> implements Function0<Unit> {
    public static final LockSoundAction INSTANCE = new LockSoundAction();

    public LockSoundAction() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        CoreLockEventHandler.INSTANCE.triggerLockSoundPlayback("lock");
        return Unit.INSTANCE;
    }
}
