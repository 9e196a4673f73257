// Stand-in for the car's exterior amplifier, a device only the head unit has: it keeps the power
// state that the app sets.
package com.fenvevia.ckzs

object ExteriorAmpDevice {

    @Volatile
    var isOn: Boolean = false
        private set

    fun setPower(on: Boolean) {
        isOn = on
    }
}
