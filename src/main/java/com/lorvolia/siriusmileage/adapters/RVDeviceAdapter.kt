/*
 * Lists Bluetooth devices as cards showing name and address, and passes the tapped device to the
 * chosenDevice callback. onCreateViewHolder inflates a card and keeps its two text views in a
 * ViewHolder. onBindViewHolder fills them from devices at the given position.
 */
package com.lorvolia.siriusmileage.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lorvolia.siriusmileage.R
import com.lorvolia.siriusmileage.objects.BluetoothDeviceObject

import java.util.ArrayList

class RVDeviceAdapter(
    val devices: ArrayList<BluetoothDeviceObject>,
    val chosenDevice: ((BluetoothDeviceObject) -> Unit)
) : RecyclerView.Adapter<RVDeviceAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RVDeviceAdapter.ViewHolder {
        val mainView = LayoutInflater.from(parent!!.context).inflate(R.layout.card_bt_device, parent, false)
        val deviceName = mainView.findViewById(R.id.tvDeviceName) as TextView
        val deviceAddr = mainView.findViewById(R.id.tvDeviceAddr) as TextView

        return ViewHolder(mainView, deviceName, deviceAddr)
    }

    override fun onBindViewHolder(holder: RVDeviceAdapter.ViewHolder?, position: Int) {
        val devObj = devices.get(position)
        holder?.tvDeviceName?.text = devObj.deviceName
        holder?.tvDeviceAddr?.text = devObj.deviceAddr
        // The listener is set again on every bind, so a recycled card reports the device it shows
        // now.
        holder?.mainView?.setOnClickListener {chosenDevice(devObj)}
    }

    override fun getItemCount(): Int {
        // Changes to devices appear only once the adapter is notified.
        return devices.size
    }

    class ViewHolder(
        val mainView: View,
        val tvDeviceName: TextView,
        val tvDeviceAddr: TextView
    ) : RecyclerView.ViewHolder(mainView)
}
