/*
 * Encrypts text with an RSA public key into a lowercase hex string and decrypts such a string with
 * the matching private key, and generateKeyPair makes fresh 2048-bit pairs.
 */
package com.syrafen.scanwriteoff

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher

/**
 * RSA/ECB/PKCS1Padding，密文以十六进制字符串表示
 */
object RsaUtil {
    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun encrypt(text: String, publicKey: PublicKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // With a 2048-bit key the ciphertext is 256 bytes, so 512 hex digits, and PKCS#1 padding
        // limits the text to 245 UTF-8 bytes.
        return cipher.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun decrypt(hex: String, privateKey: PrivateKey): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // Reads two hex digits per byte, and toByte wraps values above 127, so "ff" is 255 and
        // becomes -1. A private key from another pair makes doFinal throw.
        return String(cipher.doFinal(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    }
}
