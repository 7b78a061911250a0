/*
 * Drives a TSC label printer over Bluetooth from one screen: the user discovers nearby devices and
 * picks one, whose MAC and name are saved in MMKV, and picks a print density, also saved there.
 * Scan results arriving through EventBus, and the test button, call thePrint2. It opens the port
 * with tscInit, lays out a 50×30 mm label in printer dots via mmToDot and tscText, prints one copy
 * and closes the port. Most positions are given in millimetres and converted to dots at a fixed
 * 300 DPI. Permissions are requested on create, and the adapter is switched on once all are
 * granted.
 */
package com.syrafen.scanwriteoff

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.tscdll.TSCActivity
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.syrafen.scanwriteoff.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers

class MainActivity : BaseActivity() {

    private val mBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }
    private val tscDll: TSCActivity by lazy {
        TSCActivity()
    }
    /**
     * Must be registered as a field initializer, before the activity is started, so
     * checkPermission in onCreate can launch it.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts
            .RequestMultiplePermissions()
    ) { permissions ->
        var allGranted = true
        // If any requested permission is refused, the adapter is left untouched; an empty result
        // map leaves allGranted true.
        for (item in permissions) {
            if (!item.value) allGranted = false
        }
        if (allGranted) {
            val mBluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothManager.adapter.enable()
        }
    }
    /**
     * Asset file name used twice: loaded as the Typeface for width measurement, and sent by name
     * in TEXT commands.
     */
    private val FONT = "STFANG.TTF"
    /**
     * Fixed printer resolution behind every mm, point and dot conversion below.
     */
    private val DPI = 300.0f
    private val customTypeFace by lazy {
        Typeface.createFromAsset(assets, FONT)
    }

    val logoBitmap by lazy {
        assets.open("logo.png").use { BitmapFactory.decodeStream(it) }
    }
    private val formater by lazy {
        SimpleDateFormat("yyyy年MM月", Locale.getDefault())
    }
    /**
     * Filled by blReceiver during discovery; may hold the same device several times, which is why
     * scanBL deduplicates by address.
     */
    private val blDatas = arrayListOf<BluetoothDevice>()
    private val blReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Each ACTION_FOUND broadcast carries one device; a missing extra is ignored.
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        blDatas.add(it)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(mBinding.root)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // The printer line is only rewritten when a MAC has been chosen before.
        if (MMKV.defaultMMKV().decodeString("MAC", null) != null) {
            findViewById<TextView>(R.id.tv_mac).text =
                "当前打印机为:${MMKV.defaultMMKV().decodeString("NAME")} MAC:${MMKV.defaultMMKV().decodeString("MAC")}"
        }
        if (MMKV.defaultMMKV().containsKey("DENSITY")) {
            mBinding.tvDensity.text = "浓度设定  当前浓度：${MMKV.defaultMMKV().decodeInt("DENSITY", -1)}"
        }
        mBinding.tvDensity.setOnClickListener {
            // Dialog row index which (0..14) maps to density which+1, so picking the first row
            // stores 1.
            val densityList = (1..15).toList()
            AlertDialog
                .Builder(this)
                .setTitle("浓度列表")
                .setItems(densityList.map { it.toString() }.toTypedArray()) { dialog, which ->
                    MMKV.defaultMMKV().encode("DENSITY", densityList[which])
                    mBinding.tvDensity.text =
                        "浓度设定  当前浓度：${MMKV.defaultMMKV().decodeInt("DENSITY", 15)}"
                }
                .create().show()
        }
        mBinding.test.setOnClickListener {
            val imei = "861431072907541"
            Logger.d(AesUtil.encrypt(imei))
            Logger.d(AesUtil.encrypt(imei).length)
            thePrint2(imei, AesUtil.encrypt(imei), (MMKV.defaultMMKV().decodeString("MAC") ?: ""))
        }
        mBinding.scan.setOnClickListener {
            scanBL()
        }
        // Subscription key must match the one passed to unRegister in onDestroy. Handler runs on
        // the main thread, so printing happens there.
        EventBus.register<ScanData>("MainActivity", Dispatchers.Main) {
            Logger.d(it)
            // Null scan data prints nothing. Otherwise the trimmed value becomes the SN text and
            // "HD_" plus its encrypted form the QR content.
            if (it.data == null) return@register
            val data = it.data.trim()
            thePrint2(data, "HD_${AesUtil.encrypt(data)}",
                (MMKV.defaultMMKV().decodeString("MAC") ?: ""))
        }
        // Runs on every onCreate, so the permission request and adapter enable repeat when the
        // activity is recreated.
        checkPermission()
    }

    /**
     * tsc 文本输出方法
     * @param x x坐标单位为dot
     * @param y y坐标单位为dot
     * @param size 字号
     * @param text 具体内容
     * @param boldLevel 加粗等级。0不加粗，1加粗一次 2加粗两次
     * @param font 字体 默认使用STFANG.TTF
     */
    private fun tscText(
        x: Int,
        y: Int,
        size: Int,
        text: String,
        boldLevel: Int = 0,
        font: String = FONT
    ) {
        // The font name and size are placed inside the command; size is given twice as the x and y
        // scale.
        val proCommand = "TEXT $x,$y,\"$font\",0,$size,${size},\"$text\"\r\n"
        val rs = tscDll.sendcommand(proCommand)
        // Bolding is faked by redrawing the same text shifted 1 dot right (level 1), and also 1
        // dot down (level 2). Other values draw once.
        if (boldLevel == 1 || boldLevel == 2) {
            tscDll.sendcommand("TEXT ${x + 1},$y,\"$font\",0,$size,${size},\"$text\"\r\n")
            if (boldLevel == 2) {
                tscDll.sendcommand("TEXT $x,${y + 1},\"$font\",0,$size,${size},\"$text\"\r\n")
            }
        }
        // Only the first send's return code is checked; the bold redraws are not.
        if (rs != "1") {
            Logger.d("TEXT 打印失败: $text, code=$rs")
        }
    }

    /**
     * 打印机初化
     * @param address 蓝牙地址
     * @param gap 单位 mm
     * @param width 单位 mm
     * @param height 单位 mm
     */
    private fun tscInit(address: String, gap: Int, width: Int, height: Int) {
        // Opens the connection first; every later command goes over this port until thePrint2
        // closes it.
        tscDll.openport_without_security(address)
        tscDll.sendcommand("CLS\r\n")
        tscDll.sendcommand("CODEPAGE UTF-8\r\n")
        tscDll.sendcommand("SET TEAR ON\r\n")
        tscDll.clearbuffer()
        // Density comes from MMKV and falls back to 15 when none has been chosen.
        tscDll.setup(width, height, 2, MMKV.defaultMMKV().decodeInt("DENSITY", 15), 0, 2, 0)
        tscDll.sendcommand("GAP $gap mm,0\r\n")
    }

    /**
     * 单位转换:将毫米转换为打印机的氧点(dot)。打印机的 DPI 决定了 1 毫米等于多少氧点。
     * @param mm 毫米 用1cm：10 。1inch：25.4 转换（国际单位制统一用mm）
     */
    private fun mmToDot(mm: Float): Int {
        // Example: 3 mm → 3×300/25.4 = 35.43 → 35 dots; the 50 mm label width becomes 591 dots.
        return (mm * DPI / 25.4f).roundToInt()
    }

    /**
     * 单位转换:将氧点(dot)转换为毫米。
     */
    fun dotToMm(dot: Int): Float {
        // Inverse of mmToDot without rounding: 300 dots → 25.4 mm.
        return dot * 25.4f / DPI
    }

    /**
     * 单位转换:将 point 转换为氧点(dot)。
     * 1 point = 1/72 inch
     * @param point 磅(point)
     * @return 氧点数量
     */
    fun pointToDot(point: Double): Int {
        // Example: 6 pt → 6×300/72 = 25 dots.
        return (point * DPI / 72.0).roundToInt()
    }

    /**
     * 计算文字在指定点大小和 DPI 下的像素宽度（dots）。
     * @param text 要测量的文本
     * @param size 点大小
     * @param dpi 打印机分辨率
     */
    fun measureTextWidthDots(text: String, size: Int, dpi: Float = DPI): Int {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = customTypeFace
        // Sets the Paint size to the point size converted to dots, so the measured width is in
        // printer dots. Size 6 gives a 25-dot text size.
        paint.textSize = (size * dpi / 72.0f)
        return paint.measureText(text).roundToInt()
    }

    /**
     * 在给定最大宽度下，从 startSize 起逐个递减查找合适的字号，返回最大可用字号。
     * @param text 要测量的文本
     * @param startSize 最大点大小
     * @param minSize 最小点大小
     * @param maxWidthDots 宽度
     */
    fun fitTextSize(text: String, startSize: Int, minSize: Int, maxWidthDots: Int): Int {
        // Tries sizes from largest down and returns the first that fits. If none fits, minSize is
        // still returned, even though it overflows.
        for (s in startSize downTo minSize) {
            if (measureTextWidthDots(text, s) <= maxWidthDots) return s
        }
        return minSize
    }

    /**
     * 标签打印 尺寸 50*30
     */
    public fun thePrint2(
        // SN
        content: String,
        // 二维码内容
        qrContent: String,
        mac: String = "02:00:00:00:00:01"
    ) {
        val widthMM = 50
        val heightMM = 30
        // Commands are only buffered until printlabel. Any exception skips printing, and the
        // finally block still closes the port.
        try {
            tscInit(mac, 2, widthMM, heightMM)
            // Vertical rule left of the QR code: x 378, y 35, 4 dots wide, 236 dots tall.
            tscDll.bar(mmToDot(32.0f).toString(), mmToDot(3.0F).toString(), mmToDot(0.3F).toString(), mmToDot(20.0F).toString());
            //qrcode
            tscDll.qrcode(mmToDot(35.0F), mmToDot(4.5F), "H", "5", "A", "0", "M2", "S7", qrContent)
            tscText(mmToDot(34.0f), mmToDot(20.0f), 7, "扫码绑定设备")
            tscText(mmToDot(3.0f), mmToDot(4.0f), 12, "核销宝")
            val txtGap = 3.0f
            val startY = 10.0f
            tscText(mmToDot(3.0f), mmToDot(startY), 6, "产品型号: HD-SC1")
            tscText(mmToDot(3.0f), mmToDot(startY + txtGap), 6, "输入: 5V   1A")

            // Starting x of the marks drawn just right of the text "输入: 5V", whose left edge is at
            // 3 mm (35 dots). The width is measured with the same font and 6-pt size used to print
            // it.
            val marksX = measureTextWidthDots("输入: 5V", 6) + mmToDot(3.0f)
            tscDll.bar((marksX + 1).toString(), mmToDot(startY + txtGap + (0.5f)).toString(), "25", "1")
            tscDll.bar((marksX + 1).toString(), mmToDot(startY + txtGap + (1f)).toString(), "5", "5")
            tscDll.bar((marksX + 11).toString(), mmToDot(startY + txtGap + (1f)).toString(), "5", "5")
            tscDll.bar((marksX + 21).toString(), mmToDot(startY + txtGap + (1f)).toString(), "5", "5")
            // The date is formatted with the device's current date and locale as year and month.
            tscText(mmToDot(3.0f), mmToDot(startY + txtGap * 2), 6, "生产日期: " + formater.format(Date()))
            tscText(mmToDot(3.0f), mmToDot(startY + txtGap * 3), 6, "SN: HDSC" + content)
            // Divider across the label: x 12, y 283, width mmToDot(48) = 567, height 4 dots.
            tscDll.bar(mmToDot(1.0f).toString(), mmToDot(24.0f).toString(), (mmToDot(widthMM - 2.0f)).toString(), mmToDot(0.3F).toString());

            tscDll.sendbitmap_gray_resize(mmToDot(3.0f), mmToDot(25.0f), logoBitmap, 45, 45);
            tscText(mmToDot(8.0f), mmToDot(26.0f), 6, "制造商:示例企业")


            // Prints one copy of the buffered layout; the buffer is then cleared for the next
            // label.
            tscDll.printlabel(1, 1)
            tscDll.clearbuffer()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                // Closes the port for every call, whether or not printing succeeded, so each label
                // reopens it in tscInit.
                tscDll.closeport(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun checkPermission() {
        // From Android 12, the Bluetooth scan and connect permissions are requested along with
        // fine location; older versions request fine location only.
        permissionLauncher.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) else arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        )
    }

    /**
     * Round trip through RsaUtil: generates a key pair, encrypts a fixed string with the public
     * key, decrypts with the private key, and logs each step.
     */
    fun testRSA(){
        val keyPair = RsaUtil.generateKeyPair();
        val encrypt = RsaUtil.encrypt("Hello 中文", keyPair.public);
        Logger.d(keyPair.public.format)
        Logger.d(encrypt)
        val decrypted = RsaUtil.decrypt(encrypt,keyPair.private)
        Logger.d(decrypted)
    }

    @SuppressLint("MissingPermission")
    fun scanBL() {
        // The progress dialog stays up for the whole discovery window and is dismissed by the
        // delayed callback below.
        showDialog()
        val foundFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The receiver is registered on each scan and unregistered when it ends; it collects results
        // into blDatas, which is never cleared, so devices from earlier scans stay in the list.
        registerReceiver(blReceiver, foundFilter)
        val mBluetoothManager = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
        mBluetoothManager.adapter.startDiscovery()
        // 延时关闭蓝牙搜索
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips the dialog and cleanup if the activity has been destroyed before the delay
            // ends.
            if (isDestroyed) return@postDelayed
            dismissDialog()
            // 关闭蓝牙搜索
            mBluetoothManager.adapter.cancelDiscovery()
            unregisterReceiver(blReceiver)
            // 蓝牙去重
            val filteredDatas = blDatas.distinctBy { it.address }
            val items = mutableListOf<String>()
            for (item in filteredDatas) {
                items.add("${item.name} ${item.address}")
            }

            val builder = AlertDialog
                .Builder(this)
                .setTitle("设备列表")
                .setItems(items.toTypedArray()) { dialog, which ->
                    MMKV.defaultMMKV().encode("MAC", filteredDatas[which].address)
                    // Both MAC and NAME are saved together; the MAC is what thePrint2 later opens.
                    MMKV.defaultMMKV().encode("NAME", filteredDatas[which].name)
                    findViewById<TextView>(R.id.tv_mac).text =
                        "当前打印机为:${MMKV.defaultMMKV().decodeString("NAME")} MAC:${
                            MMKV.defaultMMKV().decodeString("MAC")
                        }"
                }
            builder.create().show()
        }, 8000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the subscription added in onCreate.
        EventBus.unRegister("MainActivity")
    }
}
