package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CoreLockEventHandler$checkCardTriggers$2 extends Lambda<Unit> implements Function1<String, Unit> {
    public static final CoreLockEventHandler$checkCardTriggers$2 INSTANCE = new CoreLockEventHandler$checkCardTriggers$2();

    public CoreLockEventHandler$checkCardTriggers$2() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        CoreServiceProvider.INSTANCE.fileLog(msg);
        return Unit.INSTANCE;
    }
}
