/*
 * Stand-in for the device: an ELM327 Bluetooth OBD-II adapter in a car with a Sirius D42 engine
 * unit. It is not the real adapter; it hooks into Robolectric (register ShadowElm327Device and
 * ShadowElm327Socket through @Config(shadows = ...)) and answers the commands BTHandler sends.
 */
package com.lorvolia.siriusmileage.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread

class Elm327(val mileageKm: Int, val ignitionCount: Int, val inReach: Boolean = true) {
    val address = "00:1D:A5:68:98:8B"
    /** The last socket the app opened to this adapter, or null. */
    var socket: BluetoothSocket? = null
        private set

    /** Makes this adapter a bonded device of [adapter], named as a real one is. */
    fun pair(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("OBDII")
        shadowOf(adapter).setBondedDevices(setOf(device))
        paired[address] = this
    }

    internal fun open(): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        this.socket = socket
        if (inReach) {
            thread(isDaemon = true) { serve(shadow.outputStreamSink, shadow.inputStreamFeeder) }
        } else {
            shadow.setConnectException(IOException("$address is out of reach"))
            socket.close()
        }
        return socket
    }

    /** Reads commands up to \r and answers each, ended by the '>' prompt, until the app closes. */
    private fun serve(commands: InputStream, replies: OutputStream) {
        var echo = true
        val command = StringBuilder()
        while (true) {
            val c = commands.read()
            if (c < 0) return
            if (c != '\r'.code) {
                command.append(c.toChar())
                continue
            }
            val cmd = command.toString().also { command.setLength(0) }
            val reply = when {
                cmd == "AT E0" -> "OK".also { echo = false }
                cmd.startsWith("AT") -> "OK"
                cmd == "2105" -> response(0x61, 0x05, 34, 31, mileageKm * 10, 3)
                cmd == "2107" -> response(0x61, 0x07, 17, 15, ignitionCount, 2)
                else -> "?"
            }
            replies.write(((if (echo) cmd + "\r" else "") + reply + "\r\r>").toByteArray())
            replies.flush()
        }
    }

    /** [length] bytes in hex, starting with [mode] and [pid], with [value] big-endian in [size] bytes at [at]. */
    private fun response(mode: Int, pid: Int, length: Int, at: Int, value: Int, size: Int): String {
        val bytes = IntArray(length)
        bytes[0] = mode
        bytes[1] = pid
        for (i in 0 until size) bytes[at + i] = (value shr (8 * (size - 1 - i))) and 0xFF
        return bytes.joinToString(" ") { "%02X".format(it) }
    }

    companion object {
        internal val paired = HashMap<String, Elm327>()
    }
}

/** Hands the app a socket to the paired [Elm327] at the device's address. */
@Implements(BluetoothDevice::class)
class ShadowElm327Device : ShadowBluetoothDevice() {
    @RealObject
    lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Elm327.paired[device.address]?.open() ?: throw IOException("no adapter at ${device.address}")
}

/** Closing the socket ends the connection: the adapter reads the end of the app's stream. */
@Implements(BluetoothSocket::class)
class ShadowElm327Socket : ShadowBluetoothSocket() {
    @Implementation
    override fun close() {
        super.close()
        outputStream.close()
    }
}
