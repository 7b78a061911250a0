/*
 * Sets up the application: it starts logging and MMKV storage, exposes itself and a ToastUtils
 * through the companion's lateinit fields, and wires one scanner backend chosen by device
 * manufacturer.
 */
package com.syrafen.scanwriteoff

import android.app.Application
import android.content.Context
import android.os.Build
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class MApp : Application() {
  companion object {
    lateinit var app: Application
    lateinit var toastUtils: ToastUtils
  }

  override fun onCreate() {
    super.onCreate()
    Logger.addLogAdapter(AndroidLogAdapter())
    MMKV.initialize(this)
    app = this
    // Only a manufacturer containing "iData" uses LiangGuScanManager; SEUIC and every other device
    // use SeuicScanManager.
    if (Build.MANUFACTURER.contains("SEUIC")) {
      SeuicScanManager.register(this)
    } else if (Build.MANUFACTURER.contains("iData")) {
      LiangGuScanManager.init(this)
    } else {
      SeuicScanManager.register(this)
    }
    toastUtils = ToastUtils(this)
  }
}
