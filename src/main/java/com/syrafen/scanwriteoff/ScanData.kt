package com.syrafen.scanwriteoff

/**
 * 扫码结果，data 为扫到的文本，可能为空
 */
data class ScanData(val data: String?)
