/*
 * Checks the two cipher helpers under Robolectric. The AES test covers payload size, repeatability
 * and sensitivity to input. The RSA test requires the log from MainActivity.testRSA to show the
 * plaintext, and requires decrypting with a private key from another pair to fail.
 */
package com.syrafen.scanwriteoff

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Test
    fun aesPayloadIsStableBase64OfWholeBlocks() {
        val payload = AesUtil.encrypt("A123")
        // Four input bytes pad to exactly one 16-byte block.
        assertEquals(16, Base64.decode(payload, Base64.NO_WRAP).size)
        assertEquals(payload, AesUtil.encrypt("A123"))
        assertNotEquals(payload, AesUtil.encrypt("A124"))
    }

    @Test
    fun rsaRoundTripNeedsTheMatchingKey() {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().testRSA()
        assertTrue(ShadowLog.getLogsForTag("PRETTY_LOGGER").any { it.msg.contains("Hello 中文") })
        val encrypted = RsaUtil.encrypt("Hello 中文", RsaUtil.generateKeyPair().public)
        val error = runCatching { RsaUtil.decrypt(encrypted, RsaUtil.generateKeyPair().private) }.exceptionOrNull()
        // Unpadding fails with a foreign key; which of these two exceptions is thrown depends on
        // the security provider.
        assertTrue(error is BadPaddingException || error is IllegalBlockSizeException)
    }
}
