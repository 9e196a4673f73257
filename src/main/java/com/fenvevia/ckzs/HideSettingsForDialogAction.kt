/*
 * Empty no-op callback object; invoking it has no effect at all.
 */
package com.fenvevia.ckzs

internal object HideSettingsForDialogAction: Function0<Unit> {
    override fun invoke() {}
}
