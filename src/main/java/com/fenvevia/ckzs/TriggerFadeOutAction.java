/*
 * A no-argument action object that calls OutsidePlayService's fadeOutStopStatic, matching the
 * stopSound parameter of TriggerEvaluator.evaluate.
 */
package com.fenvevia.ckzs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TriggerFadeOutAction extends Lambda<Unit> implements Function0<Unit> {
    public static final TriggerFadeOutAction INSTANCE = new TriggerFadeOutAction();

    public TriggerFadeOutAction() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        OutsidePlayService.Companion.fadeOutStopStatic();
        return Unit.INSTANCE;
    }
}
