/*
 * Sends the raw "2105" request through ObdCommand and reads a mileage from the response bytes,
 * which is shown with the _calculatedResult text appended.
 */
package com.lorvolia.siriusmileage.obd

import com.github.pires.obd.commands.ObdCommand

class SiriusD42Mileage(val _name: String,
                       val _calculatedResult: String): ObdCommand("2105") {
    /**
     * Stays -1 until performCalculations has run.
     */
    private var mileage = -1

    override fun getName(): String = _name

    override fun getCalculatedResult(): String = _calculatedResult

    override fun getFormattedResult(): String = mileage.toString() + " " + calculatedResult

    /**
     * Example: bytes 0x00, 0x30, 0x39 give 12345, and integer division by 10 truncates that to
     * 1234.
     */
    override fun performCalculations() {
        // Big-endian 24-bit value in response bytes 31..33, divided by 10
        mileage = ((buffer[31] shl 16) + (buffer[32] shl 8) + buffer[33]) / 10
    }
}
