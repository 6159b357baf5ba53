/*
 * Host contract for the device chooser: it lists paired devices, stores the chosen one and
 * dismisses the chooser.
 */
package com.lorvolia.siriusmileage.fragments

import android.bluetooth.BluetoothDevice

import com.lorvolia.siriusmileage.objects.BluetoothDeviceObject

interface IDeviceChooseFragmentListener {
    fun closeFragment()
    fun saveOBD2Device(device: BluetoothDeviceObject)
    fun getPairedDevices(): Set<BluetoothDevice>
}
