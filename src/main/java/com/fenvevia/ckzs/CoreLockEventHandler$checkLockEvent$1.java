package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoreLockEventHandler$checkLockEvent$1 extends Lambda<Unit> implements Function0<Unit> {
    public static final CoreLockEventHandler$checkLockEvent$1 INSTANCE = new CoreLockEventHandler$checkLockEvent$1();

    public CoreLockEventHandler$checkLockEvent$1() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        CoreLockEventHandler.INSTANCE.triggerLockSoundPlayback("lock");
        return Unit.INSTANCE;
    }
}
