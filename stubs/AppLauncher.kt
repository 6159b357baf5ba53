/*
 * The start, the host's part: Robolectric stands in for the phone. It pairs the Elm327 stand-in,
 * opens MainActivity as the launcher would and prints what the main screen shows. Run it with
 * `mvn test -Dtest=AppLauncher`; `mvn test` leaves it out.
 */
package com.lorvolia.siriusmileage.stubs

import android.bluetooth.BluetoothAdapter
import android.widget.Button
import android.widget.TextView
import com.lorvolia.siriusmileage.MainActivity
import com.lorvolia.siriusmileage.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Device::class, ShadowElm327Socket::class])
class AppLauncher {
    @Test
    fun start() {
        Elm327(mileageKm = 123456, ignitionCount = 4321).pair(BluetoothAdapter.getDefaultAdapter())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("[${activity.supportActionBar?.title}]")
        println("${activity.getString(R.string.mileage)}: ${activity.findViewById<TextView>(R.id.tvMileage).text}")
        println("${activity.getString(R.string.ignition_count)}: ${activity.findViewById<TextView>(R.id.tvIgnitionCount).text}")
        println("[${activity.findViewById<Button>(R.id.btnScan).text}]")
    }
}
