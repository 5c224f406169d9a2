/*
 * Checks an RS256-signed token in a fixed order: split it into three base64url parts, reject any
 * header whose alg is not RS256, and verify the SHA-256 RSA signature with a key parsed from PEM.
 * Only after the signature passes is the payload decoded and returned as JSON. The payload's
 * claims are left for callers to check.
 */
package co.il.fensazo.waviewer.licensing

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

object JwtVerifier {

    class InvalidToken(msg: String) : Exception(msg)

    /**
     * Verifies an RS256 JWT against the given PEM public key.
     * Returns the decoded payload. Throws [InvalidToken] on a malformed token,
     * an unexpected alg or a bad signature.
     */
    fun verify(jwt: String, publicKeyPem: String): JSONObject {
        val parts = jwt.split(".")
        /**
         * A token with any other number of dot-separated parts, for example two or four, is
         * rejected before anything is decoded.
         */
        if (parts.size != 3) throw InvalidToken("Malformed token")

        val (headerB64, payloadB64, sigB64) = parts

        // Check alg in header
        val header = JSONObject(String(b64UrlDecode(headerB64), Charsets.UTF_8))
        if (header.optString("alg") != "RS256") throw InvalidToken("Unexpected alg")

        // Verify signature
        val signingInput = "$headerB64.$payloadB64".toByteArray(Charsets.US_ASCII)
        val sig = b64UrlDecode(sigB64)
        val pub = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(pemToDer(publicKeyPem)))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(pub)
        verifier.update(signingInput)
        if (!verifier.verify(sig)) throw InvalidToken("Signature verification failed")

        return JSONObject(String(b64UrlDecode(payloadB64), Charsets.UTF_8))
    }

    private fun b64UrlDecode(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Strips the PEM armor lines and all whitespace, leaving base64 of the DER key bytes that
     * X509EncodedKeySpec expects.
     */
    private fun pemToDer(pem: String): ByteArray {
        val stripped = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        return Base64.decode(stripped, Base64.DEFAULT)
    }
}
