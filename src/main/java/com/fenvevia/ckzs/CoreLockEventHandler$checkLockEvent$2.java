package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoreLockEventHandler$checkLockEvent$2 extends Lambda<Unit> implements Function0<Unit> {
    public static final CoreLockEventHandler$checkLockEvent$2 INSTANCE = new CoreLockEventHandler$checkLockEvent$2();

    public CoreLockEventHandler$checkLockEvent$2() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        CoreLockEventHandler.INSTANCE.triggerLockSoundPlayback("unlock");
        return Unit.INSTANCE;
    }
}
