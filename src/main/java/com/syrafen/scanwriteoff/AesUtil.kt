/*
 * Turns a text into a QR code payload: it AES-encrypts the text's UTF-8 bytes and Base64-encodes
 * them on one line.
 */
package com.syrafen.scanwriteoff

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 二维码内容加密：AES/ECB/PKCS5Padding，固定密钥，同一内容得到同一密文
 */
object AesUtil {
    private val KEY = SecretKeySpec("SyrafenHDSC2026!".toByteArray(), "AES")

    fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KEY)
        // PKCS5 padding fills out whole 16-byte blocks, so "A123" gives 16 bytes, which is 24
        // Base64 characters.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}
