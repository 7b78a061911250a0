/*
 * Holds only a Context and declares no methods of its own.
 */
package com.syrafen.scanwriteoff

import android.content.Context

class ToastUtils(val context: Context)
