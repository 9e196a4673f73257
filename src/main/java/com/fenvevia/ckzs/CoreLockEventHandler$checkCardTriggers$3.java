package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoreLockEventHandler$checkCardTriggers$3 extends Lambda<Unit> implements Function0<Unit> {
    public static final CoreLockEventHandler$checkCardTriggers$3 INSTANCE = new CoreLockEventHandler$checkCardTriggers$3();

    public CoreLockEventHandler$checkCardTriggers$3() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        OutsidePlayService.Companion.fadeOutStopStatic();
        return Unit.INSTANCE;
    }
}
