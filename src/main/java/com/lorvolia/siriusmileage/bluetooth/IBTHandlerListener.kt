/*
 * Callbacks that BTHandler uses for preferences and results.
 */
package com.lorvolia.siriusmileage.bluetooth

import android.content.SharedPreferences

interface IBTHandlerListener {
    fun getPrivatePreferences(): SharedPreferences
    fun mileageResult(mileage: String, ignitionCount: String)
}
