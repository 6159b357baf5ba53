package com.lorvolia.siriusmileage

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.lorvolia.siriusmileage.bluetooth.BTHandler
import com.lorvolia.siriusmileage.stubs.Elm327
import com.lorvolia.siriusmileage.stubs.ShadowElm327Device
import com.lorvolia.siriusmileage.stubs.ShadowElm327Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Device::class, ShadowElm327Socket::class])
class MainActivityTest {
    /**
     * A getter, so each use fetches the default adapter again rather than holding one instance.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun dialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Idles the main looper until [done]: a scan's thread posts what it shows to it. */
    private fun awaitMain(done: () -> Boolean) {
        // Five-second deadline: if the condition never holds, the loop stops and the asserts that
        // follow report the failure instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
    }

    /** Opens the device list with the fab and taps the row at [row]; returns the rows' texts. */
    private fun choose(activity: MainActivity, row: Int): List<String> {
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = (0 until list.childCount).map { i ->
            val card = list.getChildAt(i)
            card.findViewById<TextView>(R.id.tvDeviceName).text.toString() + " " +
                card.findViewById<TextView>(R.id.tvDeviceAddr).text
        }
        // Only rows laid out as children of the list can be reached by index here.
        list.getChildAt(row).performClick()
        idle()
        return rows
    }

    @Test
    fun opensWithToolbarAndSwitchesBluetoothOn() {
        val activity = start().get()
        assertEquals(activity.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(adapter.isEnabled)
        assertTrue(ReflectionHelpers.getField<BTHandler>(activity, "btHandler").btEnabledByThisApp)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun withoutBluetoothShowsNoSupportDialog() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = start().get()
        assertEquals(activity.getString(R.string.no_bt_support), dialogMessage())
    }

    @Test
    fun choosesAPairedDeviceFromTheList() {
        val obd = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("OBDII") }
        val phone = adapter.getRemoteDevice("66:77:88:99:AA:BB").also { shadowOf(it).setName("Phone") }
        // linkedSetOf keeps insertion order, phone then OBDII, and the list shows them in that
        // order, so row 1 is the OBDII and its address is what gets saved.
        shadowOf(adapter).setBondedDevices(linkedSetOf(phone, obd))
        val activity = start().get()
        val rows = choose(activity, 1)
        assertEquals(listOf("Phone 66:77:88:99:AA:BB", "OBDII 00:11:22:33:44:55"), rows)
        // Default "" makes a missing key fail the comparison instead of returning null.
        assertEquals("00:11:22:33:44:55", activity.getPrivatePreferences().getString("SP_DEVICE_ADDR", ""))
        assertNull(activity.findViewById(R.id.recyclerView))
        assertTrue(activity.findViewById<TextView>(R.id.tvMileage).isShown)
    }

    @Test
    fun scanShowsMileageAndIgnitionCount() {
        val elm = Elm327(mileageKm = 12345, ignitionCount = 300).also { it.pair(adapter) }
        val activity = start().get()
        choose(activity, 0)
        activity.findViewById<View>(R.id.btnScan).performClick()
        // The click returns before the adapter answers: connecting and reading run off the UI thread.
        assertEquals("", text(activity, R.id.tvMileage))
        awaitMain { text(activity, R.id.tvMileage) != "" && !elm.socket!!.isConnected }
        assertEquals("12345 km", text(activity, R.id.tvMileage))
        assertEquals("300 " + activity.getString(R.string.ignition_count_type), text(activity, R.id.tvIgnitionCount))
        // The scan must close its socket once both values are read.
        assertFalse(elm.socket!!.isConnected)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun scanWithoutChosenDeviceAsksForOne() {
        val elm = Elm327(mileageKm = 1, ignitionCount = 1).also { it.pair(adapter) }
        val activity = start().get()
        activity.findViewById<View>(R.id.btnScan).performClick()
        assertEquals(activity.getString(R.string.choose_device), dialogMessage())
        assertNull(elm.socket)
    }

    @Test
    fun scanWithAdapterOutOfReachShowsConnectionError() {
        // With inReach false, open() gives the app an already closed socket that fails to connect.
        Elm327(mileageKm = 1, ignitionCount = 1, inReach = false).also { it.pair(adapter) }
        val activity = start().get()
        choose(activity, 0)
        activity.findViewById<View>(R.id.btnScan).performClick()
        // The error dialog appears only after the background connect attempt fails.
        awaitMain { dialogMessage() != null }
        assertEquals(activity.getString(R.string.socket_connection_error), dialogMessage())
        assertEquals("", text(activity, R.id.tvMileage))
    }

    @Test
    fun pauseSwitchesOffOnlyBluetoothTheAppSwitchedOnAndResumeRestoresIt() {
        // Bluetooth was off when this activity started, so the app switched it on and pausing
        // switches it off again.
        val first = start().pause()
        assertFalse(adapter.isEnabled)
        first.resume()
        assertTrue(adapter.isEnabled)

        // Already on when this one starts, so it stays on.
        start().pause()
        assertTrue(adapter.isEnabled)
    }
}
