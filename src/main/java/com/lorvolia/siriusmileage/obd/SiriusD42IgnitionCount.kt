/*
 * Sends the raw "2107" request through the pires ObdCommand base, which fills buffer with response
 * bytes and then calls performCalculations. The counter read there is shown with the
 * _calculatedResult text appended.
 */
package com.lorvolia.siriusmileage.obd

import com.github.pires.obd.commands.ObdCommand

class SiriusD42IgnitionCount(val _name: String,
                             val _calculatedResult: String): ObdCommand("2107") {
    /**
     * Stays -1 until a response is parsed, so the formatted result reads "-1 ..." before then.
     */
    private var counter = -1

    override fun getName(): String = _name

    override fun getFormattedResult(): String = counter.toString() + " " + _calculatedResult

    override fun getCalculatedResult(): String = _calculatedResult

    /**
     * Example: buffer[15]=0x01 and buffer[16]=0x2C give 256+44 = 300.
     */
    override fun performCalculations() {
        // Big-endian 16-bit counter in response bytes 15..16
        counter = (buffer[15] shl 8) + buffer[16]
    }
}
