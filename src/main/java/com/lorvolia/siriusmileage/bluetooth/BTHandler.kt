/*
 * Remembers the OBD-II adapter's Bluetooth address and reads mileage and ignition count from it.
 * The address is stored in preferences supplied by the listener, and an empty value counts as no
 * device chosen. init turns the adapter on if needed and records that it did. run opens an RFCOMM
 * socket to the saved device, connects on a background thread, sends setup commands and then the
 * two queries, and posts the results to the listener on the main thread. Every failure is shown as
 * an error dialog.
 */
package com.lorvolia.siriusmileage.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.github.pires.obd.commands.protocol.EchoOffCommand
import com.github.pires.obd.commands.protocol.LineFeedOffCommand
import com.github.pires.obd.commands.protocol.SelectProtocolCommand
import com.github.pires.obd.commands.protocol.TimeoutCommand
import com.github.pires.obd.enums.ObdProtocols
import com.lorvolia.siriusmileage.MainActivity
import com.lorvolia.siriusmileage.R
import com.lorvolia.siriusmileage.obd.SiriusD42IgnitionCount
import com.lorvolia.siriusmileage.obd.SiriusD42Mileage
import com.lorvolia.siriusmileage.util.DialogBuilder

import java.util.UUID
import kotlin.concurrent.thread

class BTHandler(val btAdapter: BluetoothAdapter?, val context: Context, val parent: IBTHandlerListener){
    private val SP_DEV_ADDR = "SP_DEVICE_ADDR"

    /**
     * Set only by init, and only when it switched the adapter on itself; it is never reset, so the
     * caller can decide whether to call disableBluetooth.
     */
    var btEnabledByThisApp = false
        private set

    //Serial Port Profile UUID
    private val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val dialogBuilder = DialogBuilder(context)
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * A MainActivity serves as both the Context and the listener.
     */
    constructor(btAdapter: BluetoothAdapter?, mainActivity: MainActivity): this(btAdapter, mainActivity, mainActivity)

    private val savedDevAddr: String
        get() {
            val pref = parent.getPrivatePreferences()
            // Defaults to "" when nothing has been saved, which run treats as no device chosen.
            return pref.getString(SP_DEV_ADDR, "")!!
        }

    fun saveDevAddr(devAddr: String) {
        val pref = parent.getPrivatePreferences()
        val editor = pref.edit()
        editor.putString(SP_DEV_ADDR, devAddr)
        // commit writes synchronously, so a following run reads the new address.
        editor.commit()
    }

    fun init() {
        if (btAdapter != null) {
            if (!btAdapter.isEnabled) {
                // enable only starts switching the adapter on and returns before it is ready.
                btAdapter.enable()
                btEnabledByThisApp = true
            }
        } else{
            // A null adapter means the device has no Bluetooth support.
            dialogBuilder.error(R.string.no_bt_support)
        }
    }

    fun run(){
        val savedAddr = savedDevAddr
        if(savedAddr == ""){
            dialogBuilder.error(R.string.choose_device)
        } else {
            // With no adapter, btDevice and btSocket stay null, which ends in the
            // null_socket_error branch.
            val btDevice = btAdapter?.getRemoteDevice(savedAddr)
            // Targets the Serial Port Profile service without requiring an authenticated link.
            val btSocket = btDevice?.createInsecureRfcommSocketToServiceRecord(uuid)

            if (btSocket != null) {
                // connect and the command exchange block, so they run off the UI thread; what they
                // show is posted back to it.
                thread {
                    try {
                        btSocket.connect()
                        executeCommands(btSocket)
                    } catch (e: Exception) {
                        // A screen left while connecting is destroyed and can no longer show a dialog.
                        uiHandler.post {
                            if ((context as? Activity)?.isDestroyed != true) dialogBuilder.error(R.string.socket_connection_error)
                        }
                    } finally {
                        // Closed even when connect failed, so a failed scan leaves nothing open.
                        btSocket.close()
                    }
                }
            } else {
                dialogBuilder.error(R.string.null_socket_error)
            }
        }
    }

    /**
     * Runs on the worker thread, and each command blocks until the adapter replies. The setup
     * commands must come before the queries, and all of them share one socket.
     */
    private fun executeCommands(btSocket: BluetoothSocket) {
        val input = btSocket.inputStream
        val output = btSocket.outputStream

        //Initialization commands
        EchoOffCommand().run(input, output)
        LineFeedOffCommand().run(input, output)
        TimeoutCommand(125).run(input, output)
        // AUTO lets the adapter detect the vehicle's protocol itself.
        SelectProtocolCommand(ObdProtocols.AUTO).run(input, output)

        //Call mileage and ignition count commands
        val mileage = SiriusD42Mileage(getString(R.string.mileage), getString(R.string.mileage_type))
        val ignitionCount = SiriusD42IgnitionCount(getString(R.string.ignition_count), getString(R.string.ignition_count_type))

        // The two queries run one after the other, so the ignition count request is sent only
        // after the mileage reply is read.
        mileage.run(input, output)
        ignitionCount.run(input, output)

        //Write results to UI
        uiHandler.post { parent.mileageResult(mileage.formattedResult, ignitionCount.formattedResult) }
    }

    /**
     * Returns null when there is no adapter, otherwise the result of disable.
     */
    fun disableBluetooth(): Boolean? {
        return btAdapter?.disable()
    }

    private fun getString(id: Int): String {
        return context.resources.getString(id)
    }
}
