// Stand-in for iData's scanner SDK, a vendor jar that no registry serves, in front of the device's
// scanner. It takes the scanner's broadcast output (action android.intent.action.SCANRESULT, text
// in the extra "value") and hands each code to the registered listener.
package com.example.iscandemo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IScanListener
import androidx.core.content.ContextCompat

class iScanInterface(private val context: Context) {
    fun registerScan(listener: IScanListener) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                listener.onScanResults(intent?.getStringExtra("value"), 0, 0, 0, null)
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter("android.intent.action.SCANRESULT"), ContextCompat.RECEIVER_EXPORTED
        )
    }
}
