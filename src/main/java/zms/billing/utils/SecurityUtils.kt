/*
 * Verifies a Play purchase signature. The base64 key is decoded into an RSA public key, and the
 * purchase text is hashed and checked against the decoded signature. Every failure path collapses
 * into false, so callers handle only a boolean.
 */
package zms.billing.utils

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature against the app's Play public key.
 */
object SecurityUtils {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when [signature] (base64) is a valid SHA1withRSA signature of [signedData] (the
     * purchase JSON) under [base64PublicKey] (a base64 X.509 RSA key). Empty inputs and any
     * decoding or key error give false.
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val key = generatePublicKey(base64PublicKey)
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(key)
            // The signature covers the exact UTF-8 bytes of the JSON as received. Re-serialising
            // the JSON first would change those bytes and fail verification.
            verifier.update(signedData.toByteArray(Charsets.UTF_8))
            verifier.verify(signatureBytes)
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            // Bad base64 in the key or the signature.
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        // Throws InvalidKeySpecException, a GeneralSecurityException, when the bytes are not an
        // X.509 key; verifyPurchase turns that into false.
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
