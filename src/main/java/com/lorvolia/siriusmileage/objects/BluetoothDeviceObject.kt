/*
 * Holds a Bluetooth device's display name and address as two strings.
 */
package com.lorvolia.siriusmileage.objects

class BluetoothDeviceObject(val deviceName: String, val deviceAddr: String)
