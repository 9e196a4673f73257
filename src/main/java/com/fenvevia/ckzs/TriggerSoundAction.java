/*
 * A one-argument action object matching evaluate's playSound parameter. It throws on a null path
 * and otherwise passes the path to CoreLockEventHandler.playTriggerSoundInCore.
 */
package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TriggerSoundAction extends Lambda<Unit> implements Function1<String, Unit> {
    public static final TriggerSoundAction INSTANCE = new TriggerSoundAction();

    public TriggerSoundAction() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        CoreLockEventHandler.INSTANCE.playTriggerSoundInCore(path);
        return Unit.INSTANCE;
    }
}
