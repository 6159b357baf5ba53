/*
 * Shows an odometer reading and ignition count read over Bluetooth, and lets the user pick which
 * paired device to read from. onCreate wires the views, builds a BTHandler from the default
 * adapter with this activity as its listener, and calls init on it. The scan button calls
 * btHandler.run, and mileageResult writes the two returned strings into their text views. The
 * floating button places the device chooser into mainView. Choosing a device saves its address and
 * re-runs init.
 */
package com.lorvolia.siriusmileage

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.lorvolia.siriusmileage.bluetooth.BTHandler
import com.lorvolia.siriusmileage.bluetooth.IBTHandlerListener
import com.lorvolia.siriusmileage.fragments.DeviceChooseFragment
import com.lorvolia.siriusmileage.fragments.IDeviceChooseFragmentListener
import com.lorvolia.siriusmileage.objects.BluetoothDeviceObject

class MainActivity : AppCompatActivity(), IBTHandlerListener, IDeviceChooseFragmentListener {
    private lateinit var mainView: View
    private lateinit var tvMileage: TextView
    private lateinit var tvIgnitionCounter: TextView
    private lateinit var btnScan: Button
    /**
     * Nullable because getDefaultAdapter returns null on hardware without Bluetooth; the value is
     * handed to BTHandler unchecked.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var btHandler: BTHandler
    private lateinit var deviceChooseFragment: DeviceChooseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        mainView = findViewById(R.id.mainView)
        tvMileage = findViewById(R.id.tvMileage) as TextView
        tvIgnitionCounter = findViewById(R.id.tvIgnitionCount) as TextView
        btnScan = findViewById(R.id.btnScan) as Button
        deviceChooseFragment = DeviceChooseFragment()


        val fab = findViewById(R.id.fab) as FloatingActionButton
        // The same chooser instance created above is reused on every tap.
        fab.setOnClickListener { loadFragment(deviceChooseFragment) }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        btHandler = BTHandler(bluetoothAdapter, this)
        btHandler.init()

        this.btnScan.setOnClickListener {btHandler.run()}
    }

    private fun loadFragment(fragment: Fragment) {
        //TODO: remove explicit ID adressation
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace swaps the chooser into the mainView container, and addToBackStack lets
        // closeFragment's popBackStack, or Back, restore the previous content.
        fragmentTransaction.replace(R.id.mainView, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onPause() {
        //if bt turned on by this app -> turn off
        if (btHandler.btEnabledByThisApp) btHandler.disableBluetooth()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows the first onCreate, so init runs twice on a fresh start; here it
        // sets the handler up again after onPause may have switched Bluetooth off.
        btHandler.init()
    }

    override fun getPrivatePreferences(): SharedPreferences {
        // getPreferences returns a preferences file private to this activity, keyed by its class
        // name.
        return getPreferences (Context.MODE_PRIVATE)
    }

    override fun mileageResult(mileage: String, ignitionCount: String) {
        tvMileage.text = mileage
        tvIgnitionCounter.text = ignitionCount
    }

    override fun getPairedDevices(): Set<BluetoothDevice> {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // bondedDevices is the set of devices already paired with this phone, not the result of a
        // scan.
        return bluetoothAdapter.bondedDevices
    }

    override fun closeFragment() {
        supportFragmentManager.popBackStack()
    }

    override fun saveOBD2Device(device: BluetoothDeviceObject) {
        btHandler.saveDevAddr(device.deviceAddr)
        // init follows the save so the handler starts again with the newly stored address.
        btHandler.init()
    }
}
