/*
 * Connects the scanner service to the event bus: init registers a listener, and the text of each
 * scan result is posted at once as ScanData, dropping the other fields.
 */
package com.syrafen.scanwriteoff

import android.content.Context
import android.os.IScanListener
import com.example.iscandemo.iScanInterface

object LiangGuScanManager {
  private val miScanListener = object : IScanListener {
    override fun onScanResults(data: String?, type: Int, decodeTime: Long, keyDownTime: Long, imagePath: String?) {
      EventBus.post(ScanData(data))
    }
  }

  fun init(context: Context) {
    iScanInterface(context).registerScan(miScanListener)
  }
}
