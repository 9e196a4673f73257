/*
 * A one-argument action object matching evaluate's log parameter. It throws on a null message and
 * otherwise passes the message to CoreServiceProvider.fileLog.
 */
package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TriggerLogAction extends Lambda<Unit> implements Function1<String, Unit> {
    public static final TriggerLogAction INSTANCE = new TriggerLogAction();

    public TriggerLogAction() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        CoreServiceProvider.INSTANCE.fileLog(msg);
        return Unit.INSTANCE;
    }
}
