/*
 * Gives activities a modal progress dialog: showDialog builds one from the DialogPb layout and
 * shows it, and the back key can't cancel it, so only dismissDialog closes it.
 */
package com.syrafen.scanwriteoff

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.syrafen.scanwriteoff.databinding.DialogPbBinding

open class BaseActivity : AppCompatActivity() {
    private var progressDialog: AlertDialog? = null

    /**
     * 显示进度框
     */
    fun showDialog() {
        progressDialog = AlertDialog.Builder(this)
            .setView(DialogPbBinding.inflate(layoutInflater).root)
            .setCancelable(false)
            .show()
    }

    /**
     * Each showDialog call overwrites progressDialog, so this closes only the latest dialog, and
     * it does nothing if none was shown.
     */
    fun dismissDialog() {
        progressDialog?.dismiss()
    }
}
