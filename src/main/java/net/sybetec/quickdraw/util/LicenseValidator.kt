package net.sybetec.quickdraw.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Validates license keys of the form QD<payload><4-character signature>,
 * where the signature is taken from an HMAC-SHA256 of the payload.
 */
object LicenseValidator {

    // HMAC key and application prefix of the key format
    private const val SALT = "YOUR_LICENSE_HMAC_KEY"
    private const val APP_PREFIX = "QD"

    /**
     * Verifies if a given key string matches a valid signature generated under the application salt.
     */
    fun verify(input: String): Boolean {
        val sanitized = input.uppercase().trim().replace("-", "").replace(" ", "")
        val prefixLength = APP_PREFIX.length

        if (!sanitized.startsWith(APP_PREFIX) || sanitized.length < 10) {
            return false
        }

        // Strip the last 4 signature characters
        val payload = sanitized.substring(prefixLength, sanitized.length - 4)
        val signature = sanitized.takeLast(4)

        return try {
            val keySpec = SecretKeySpec(SALT.toByteArray(Charsets.UTF_8), "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(keySpec)
            
            val dataToSign = "$APP_PREFIX:$payload"
            val hash = mac.doFinal(dataToSign.toByteArray(Charsets.UTF_8))
            val hashHex = hash.joinToString("") { "%02X".format(it) }
            
            val expectedSig = hashHex.take(4)
            signature.equals(expectedSig, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
}
