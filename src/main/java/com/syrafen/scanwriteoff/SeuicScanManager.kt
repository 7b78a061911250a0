package com.syrafen.scanwriteoff

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * SEUIC 扫码：扫码服务以广播发出扫到的文本
 */
object SeuicScanManager {
  private val scanReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // A missing extra posts ScanData(null), so listeners must handle a null data.
      EventBus.post(ScanData(intent?.getStringExtra("scannerdata")))
    }
  }

  fun register(context: Context) {
    // The sender is the scanner service, another app, so the receiver is exported.
    ContextCompat.registerReceiver(
      context, scanReceiver, IntentFilter("com.android.server.scannerservice.broadcast"),
      ContextCompat.RECEIVER_EXPORTED
    )
  }
}
