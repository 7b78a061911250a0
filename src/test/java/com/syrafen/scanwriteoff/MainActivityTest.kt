/*
 * Tests MainActivity under Robolectric: start texts, Bluetooth permissions, density choice,
 * printer discovery, labels printed from both scanner broadcasts and from the test button, unit
 * helpers and view binding. Printer output is read from the log tag TSC, one command per line, and
 * settings are read from the MMKV keys MAC, NAME and DENSITY, which later starts pick up.
 */
package com.syrafen.scanwriteoff

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.syrafen.scanwriteoff.databinding.ActivityMainBinding
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns the commands logged so far and clears the log, so each call sees only what came
     * after the previous call.
     */
    private fun printed() = ShadowLog.getLogsForTag("TSC").map { it.msg }.also { ShadowLog.clear() }

    /**
     * Runs the work queued on the paused main looper, where clicks and broadcasts leave their
     * follow-up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A saved MAC is what lets prints reach the log: without one, the test button only logs a
     * failure.
     */
    private fun savePrinter() = MMKV.defaultMMKV().encode("MAC", "00:11:22:33:44:55")

    private fun pick(dialog: Dialog, position: Int) {
        val list = (dialog as AlertDialog).listView
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        idle()
    }

    @Test
    fun startShowsButtonsAndSavedPrinterAndDensity() {
        val first = start()
        assertEquals(listOf("搜索打印机", "测试打印", "浓度设定", "未设置打印机"),
            listOf(R.id.scan, R.id.test, R.id.tv_density, R.id.tv_mac).map { text(first, it) })
        savePrinter()
        MMKV.defaultMMKV().encode("NAME", "TSC")
        MMKV.defaultMMKV().encode("DENSITY", 7)
        val again = start()
        assertEquals("当前打印机为:TSC MAC:00:11:22:33:44:55", text(again, R.id.tv_mac))
        assertEquals("浓度设定  当前浓度：7", text(again, R.id.tv_density))
    }

    @Test
    fun bluetoothIsEnabledOnlyWhenEveryPermissionIsGranted() {
        // Runs once with the second permission denied and once with every permission granted; the
        // adapter is switched off first, so only a full grant can turn it on.
        for (refused in listOf(true, false)) {
            shadowOf(adapter).setEnabled(false)
            val activity = start()
            val request = shadowOf(activity).lastRequestedPermission
            val results = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            if (refused) results[1] = PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            assertEquals(!refused, adapter.isEnabled)
        }
    }

    @Test
    fun densityIsPickedShownAndPrinted() {
        savePrinter()
        val activity = start()
        activity.findViewById<TextView>(R.id.test).performClick()
        // With no saved density the label setup sends DENSITY 15.
        assertTrue(printed().contains("DENSITY 15"))
        activity.findViewById<TextView>(R.id.tv_density).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The list offers 15 densities counted from 1, so position 4 is density 5.
        assertEquals(15, dialog.listView.adapter.count)
        pick(dialog, 4)
        assertEquals("浓度设定  当前浓度：5", text(activity, R.id.tv_density))
        activity.findViewById<TextView>(R.id.test).performClick()
        assertTrue(printed().contains("DENSITY 5"))
    }

    @Test
    fun printerIsChosenFromDiscoveredDevices() {
        val activity = start()
        activity.findViewById<TextView>(R.id.scan).performClick()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing && adapter.isDiscovering)
        // The first address is found twice, yet the list below has 2 entries, so a repeated device
        // is listed once.
        for (address in listOf("00:11:22:33:44:55", "66:77:88:99:AA:BB", "00:11:22:33:44:55")) {
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName("TSC-$address")
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        // Within 8 seconds the search ends: the progress dialog closes, discovery stops, and a
        // list of the found printers opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(progress.isShowing || adapter.isDiscovering)
        assertEquals(2, list.listView.adapter.count)
        // Position 1 is the second distinct device, and the choice is saved, since a freshly
        // started activity shows it as well.
        pick(list, 1)
        val shown = "当前打印机为:TSC-66:77:88:99:AA:BB MAC:66:77:88:99:AA:BB"
        assertEquals(shown, text(activity, R.id.tv_mac))
        assertEquals(shown, text(start(), R.id.tv_mac))
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        left.get().findViewById<TextView>(R.id.scan).performClick()
        val searching = ShadowDialog.getLatestDialog()
        // An activity destroyed during a search must open no list when the time runs out, so the
        // latest dialog is still the search progress.
        left.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertTrue(ShadowDialog.getLatestDialog() === searching)
    }

    @Test
    fun seuicScanPrintsOneLabel() {
        savePrinter()
        start()
        printed()
        // A padded code and a null extra are sent; only the trimmed code prints, and the null one
        // prints nothing.
        for (data in listOf(" A123 ", null)) {
            app.sendBroadcast(Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", data))
            idle()
        }
        val label = printed()
        assertEquals(1, label.count { it.startsWith("PRINT") })
        // The label is 50 by 30 mm, and the QR content is "HD_" followed by the AES payload of the
        // trimmed code.
        assertTrue(label.containsAll(listOf("SIZE 50 mm, 30 mm", "BAR 378,35,4,236",
            "QRCODE 413,53,H,5,A,0,M2,S7,\"HD_${AesUtil.encrypt("A123")}\"")))
        assertTrue(label.contains("TEXT 35,224,\"STFANG.TTF\",0,6,6,\"SN: HDSCA123\""))
        // BITMAP takes x, y, bytes per row and rows: 6 bytes per row covers 41 to 48 dots of
        // width, over 45 rows.
        assertTrue(label.any { it.startsWith("BITMAP 35,295,6,45,0,") })
    }

    @Test
    fun iDataScanPrintsOneLabel() {
        savePrinter()
        start()
        // SEUIC scans print right after start(), but this broadcast is heard only after
        // LiangGuScanManager.init.
        LiangGuScanManager.init(app)
        printed()
        app.sendBroadcast(Intent("android.intent.action.SCANRESULT").putExtra("value", "B7"))
        idle()
        val label = printed()
        assertTrue(label.any { it.endsWith("\"SN: HDSCB7\"") } && label.any { it.startsWith("PRINT") })
    }

    @Test
    fun testButtonPrintsImeiLabelAndLogsFailureWithoutPrinter() {
        val activity = start()
        activity.findViewById<TextView>(R.id.test).performClick()
        // Without a saved printer nothing reaches the TSC log, and the failed SN text, HDSC
        // followed by the IMEI, is logged instead.
        assertTrue(ShadowLog.getLogsForTag("PRETTY_LOGGER").any { it.msg.contains("TEXT 打印失败: SN: HDSC861431072907541") })
        assertTrue(printed().isEmpty())
        savePrinter()
        activity.findViewById<TextView>(R.id.test).performClick()
        val label = printed()
        assertTrue(label.any { it.endsWith("\"SN: HDSC861431072907541\"") })
        // The test label's QR code holds the bare AES payload of the IMEI, without the HD_ prefix
        // used for scanned codes.
        assertTrue(label.any { it.endsWith(",\"${AesUtil.encrypt("861431072907541")}\"") })
    }

    @Test
    fun labelUnitsAndTextFitting() {
        val activity = start()
        // 72 points make one inch, which is 300 dots at 300 dpi, and 300 dots convert back to 25.4
        // mm.
        assertEquals(300, activity.pointToDot(72.0))
        assertEquals(25.4f, activity.dotToMm(300), 0.001f)
        val width = activity.measureTextWidthDots("输入: 5V", 8)
        // The width is measured at size 8, so sizes 9 to 12 are too wide and 8 is returned; with a
        // 1-dot width nothing fits, so the minimum, 4, comes back.
        assertEquals(8, activity.fitTextSize("输入: 5V", 12, 4, width))
        assertEquals(4, activity.fitTextSize("输入: 5V", 12, 4, 1))
    }

    @Test
    fun bindingNamesTheMissingView() {
        val root = ConstraintLayout(app)
        for (id in listOf(R.id.scan, R.id.test)) root.addView(android.widget.Button(app).also { it.id = id })
        val error = runCatching { ActivityMainBinding.bind(root) }.exceptionOrNull()
        // Binding stops at the first required view not found after scan and test, and names it by
        // its resource name.
        assertEquals("Missing required view with ID: com.syrafen.scanwriteoff:id/tv_density", error?.message)
    }
}
