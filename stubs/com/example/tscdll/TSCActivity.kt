// Stand-in for TSC's Android SDK for its Bluetooth label printers, a vendor jar that no registry
// serves, in front of the printer. Each call forms its TSPL command and writes it to the log
// (tag TSC), one line per command, instead of sending it over Bluetooth.
package com.example.tscdll

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

class TSCActivity {
    private var open = false

    fun openport_without_security(address: String) {
        // This stub only checks the address format, whereas the real SDK opens a Bluetooth
        // connection.
        open = BluetoothAdapter.checkBluetoothAddress(address)
    }

    fun closeport(timeout: Int) {
        open = false
    }

    fun sendcommand(command: String): String {
        if (!open) return "-1"
        Log.i("TSC", command.trimEnd())
        return "1"
    }

    fun clearbuffer() = sendcommand("CLS")

    fun setup(width: Int, height: Int, speed: Int, density: Int, sensor: Int, sensorDistance: Int, sensorOffset: Int) {
        sendcommand("SIZE $width mm, $height mm")
        sendcommand("SPEED $speed")
        sendcommand("DENSITY $density")
        if (sensor == 0) sendcommand("GAP $sensorDistance mm, $sensorOffset mm")
        if (sensor == 1) sendcommand("BLINE $sensorDistance mm, $sensorOffset mm")
    }

    fun bar(x: String, y: String, width: String, height: String) = sendcommand("BAR $x,$y,$width,$height")

    fun qrcode(x: Int, y: Int, ecc: String, cell: String, mode: String, rotation: String, model: String, mask: String, content: String) =
        sendcommand("QRCODE $x,$y,$ecc,$cell,$mode,$rotation,$model,$mask,\"$content\"")

    /**
     * The bitmap scaled to width x height, one bit a dot: 1 for a light dot, 0 for a dark one that prints.
     */
    fun sendbitmap_gray_resize(x: Int, y: Int, bitmap: Bitmap, width: Int, height: Int) {
        val scaled = Bitmap.createScaledBitmap(bitmap, width, height, false)
        val widthBytes = (width + 7) / 8
        val data = ByteArray(widthBytes * height)
        for (row in 0 until height) for (col in 0 until width) {
            val c = scaled.getPixel(col, row)
            val i = row * widthBytes + col / 8
            if ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 >= 128) {
                data[i] = (data[i].toInt() or (0x80 shr col % 8)).toByte()
            }
        }
        sendcommand("BITMAP $x,$y,$widthBytes,$height,0," + data.joinToString("") { "%02X".format(it) })
    }

    fun printlabel(sets: Int, copies: Int) = sendcommand("PRINT $sets,$copies")
}
