package co.il.fensazo.waviewer

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the current WhatsApp Android (Crypt15) local backup format.
 *
 *   rootKey  = the 32 bytes parsed from the 64-digit hex key
 *   encKey   = HKDF-SHA256(ikm=rootKey, salt=zeros(32), info="backup encryption",
 *                          L=32)
 *   c15_iv   = field 1 of the c15_iv message (field 3 of BackupPrefix)
 *   decrypt  = AES-256-GCM( backup[headerEnd:-16], key=encKey, iv, aad=empty )
 *   then zlib-inflate -> SQLite database bytes
 *
 * The final 16 bytes of the file are not part of the GCM input; the GCM tag
 * sits at the end of the remaining ciphertext, and javax.crypto's `doFinal`
 * takes ciphertext and tag together in one array.
 */
object Crypt15Decryptor {

    class DecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * @param crypt15      raw contents of a .crypt15 backup file
     * @param hexKey64     64 hex chars (0-9a-f) from the user's 64-digit key
     * @return uncompressed SQLite database bytes (starts with "SQLite format 3")
     */
    fun decrypt(crypt15: ByteArray, hexKey64: String): ByteArray {
        val rootKey = parseHexKey(hexKey64)
        val encKey = hkdfBackupKey(rootKey)

        val (iv, headerEnd) = extractIvAndHeaderEnd(crypt15)
        // The IV taken from field 1 of c15_iv must be 16 bytes; any other length is rejected here
        // before it reaches GCM.
        if (iv.size != 16) {
            throw DecryptionException("IV is ${iv.size} bytes, expected 16")
        }

        val ct = crypt15.copyOfRange(headerEnd, crypt15.size)
        // 32 bytes is the minimum: 16 trailing bytes that are dropped plus a 16-byte GCM tag.
        if (ct.size < 32) {
            throw DecryptionException("Encrypted body is truncated")
        }

        // Drop the trailing 16 bytes; what remains is ciphertext || GCM tag.
        val ciphertextPlusTag = ct.copyOfRange(0, ct.size - 16)

        val compressed = try {
            // AES/GCM/NoPadding in javax.crypto accepts the tag appended to the
            // ciphertext in a single doFinal call when decrypting.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Tag length 128 bits means the last 16 bytes of ciphertextPlusTag are read as the
            // tag.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(encKey, "AES"), GCMParameterSpec(128, iv))
            cipher.doFinal(ciphertextPlusTag)
        } catch (e: AEADBadTagException) {
            throw DecryptionException("Wrong 64-digit key for this backup (or file corrupted).", e)
        } catch (e: Exception) {
            throw DecryptionException("AES-GCM decryption failed: ${e.message}", e)
        }

        return inflate(compressed)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Key parsing + HKDF
    // ──────────────────────────────────────────────────────────────────────

    private fun parseHexKey(hex: String): ByteArray {
        // Only spaces and newlines are removed, so keys written in groups still parse; a tab
        // inside the key still counts toward the length.
        val clean = hex.trim().replace(" ", "").replace("\n", "")
        if (clean.length != 64) {
            throw DecryptionException("Key must be 64 hex digits, got ${clean.length}")
        }
        val out = ByteArray(32)
        for (i in 0 until 32) {
            val hi = Character.digit(clean[i * 2], 16)
            val lo = Character.digit(clean[i * 2 + 1], 16)
            if (hi < 0 || lo < 0) {
                throw DecryptionException("Key contains non-hex characters")
            }
            // Character.digit accepts upper and lower case; "aF" gives hi=10, lo=15, so 0xAF,
            // stored as the signed byte -81.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun hkdfBackupKey(rootKey: ByteArray): ByteArray {
        // HKDF-Extract: the salt is the HMAC key and the root key is the message.
        val prk = hmacSha256(ByteArray(32), rootKey)  // salt = zeros(32)
        val info = "backup encryption".toByteArray(Charsets.US_ASCII)
        // One HKDF-Expand block, T(1) = HMAC(PRK, info || 0x01), is enough because the 32-byte
        // output equals the SHA-256 length.
        val okm = hmacSha256(prk, info + byteArrayOf(1))
        return okm.copyOf(32)
    }

    private fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message)
    }

    // ──────────────────────────────────────────────────────────────────────
    // Minimal protobuf walker for BackupPrefix: only field 1 of c15_iv is
    // needed, so we don't need a full .proto runtime.
    // ──────────────────────────────────────────────────────────────────────

    private fun extractIvAndHeaderEnd(data: ByteArray): Pair<ByteArray, Int> {
        var pos = 0
        // The header length is one unsigned byte, so it is at most 255. With 0x40 and a guard
        // byte, the header is bytes 2..65 and headerEnd is 66.
        val protoSize = data[pos++].toInt() and 0xFF
        if ((data[pos].toInt() and 0xFF) == 0x01) pos++  // optional 0x01 guard byte
        val proto = data.copyOfRange(pos, pos + protoSize)
        pos += protoSize
        val headerEnd = pos

        var iv: ByteArray? = null
        var i = 0
        while (i < proto.size) {
            val (tag, afterTag) = readVarint(proto, i)
            i = afterTag
            // Tag 0x1A gives field 3 with wire type 2.
            val fieldNum = (tag ushr 3).toInt()
            val wireType = (tag and 0x07).toInt()
            when (wireType) {
                0 -> i = readVarint(proto, i).second // varint
                2 -> { // length-delimited
                    val (len, after) = readVarint(proto, i)
                    i = after
                    val value = proto.copyOfRange(i, i + len.toInt())
                    i += len.toInt()
                    if (fieldNum == 3) { // c15_iv message
                        var j = 0
                        while (j < value.size) {
                            val (innerTag, afterInnerTag) = readVarint(value, j)
                            j = afterInnerTag
                            val innerFieldNum = (innerTag ushr 3).toInt()
                            val innerWireType = (innerTag and 0x07).toInt()
                            when (innerWireType) {
                                0 -> j = readVarint(value, j).second
                                2 -> {
                                    val (innerLen, afterInnerLen) = readVarint(value, j)
                                    j = afterInnerLen
                                    val v = value.copyOfRange(j, j + innerLen.toInt())
                                    j += innerLen.toInt()
                                    // If field 1 repeats, the last value wins.
                                    if (innerFieldNum == 1) iv = v
                                }
                                else -> throw DecryptionException("Unexpected wire type $innerWireType in c15_iv")
                            }
                        }
                    }
                }
                1 -> i += 8  // fixed64
                5 -> i += 4  // fixed32
                else -> throw DecryptionException("Unexpected wire type $wireType in header")
            }
        }

        return (iv ?: throw DecryptionException("IV not found in backup header")) to headerEnd
    }

    private fun readVarint(buf: ByteArray, start: Int): Pair<Long, Int> {
        var result = 0L
        var shift = 0
        var pos = start
        while (true) {
            val b = buf[pos++].toInt() and 0xFF
            // Varints are 7 bits per byte, low group first: 0x96 0x01 is 0x16 | (1 shl 7) = 150.
            result = result or ((b.toLong() and 0x7F) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        return result to pos
    }

    // ──────────────────────────────────────────────────────────────────────
    // Zlib inflate via java.util.zip.Inflater (expects zlib-wrapped deflate
    // by default)
    // ──────────────────────────────────────────────────────────────────────

    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater().apply { setInput(data) }
        val buf = ByteArrayOutputStream(data.size * 4)
        val tmp = ByteArray(65536)
        return try {
            while (!inflater.finished()) {
                val n = inflater.inflate(tmp)
                // Stop if no output was made and more input or a dictionary is needed; otherwise a
                // truncated stream would loop forever. Partial output is still checked below.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                buf.write(tmp, 0, n)
            }
            val out = buf.toByteArray()
            // Even if the stream ends early, accept the result only if it
            // starts with the SQLite header.
            if (out.size >= 16 && String(out.copyOf(15), Charsets.US_ASCII) == "SQLite format 3") {
                out
            } else {
                throw DecryptionException("Decrypted output is not a SQLite database")
            }
        } catch (e: DecryptionException) {
            throw e
        } catch (e: Exception) {
            throw DecryptionException("Inflate failed — decrypted data is not valid zlib", e)
        } finally {
            // Releases the native zlib memory on every path.
            inflater.end()
        }
    }
}
