/*
 * Builds an encrypted settings-backup envelope for tests. The key comes from PBKDF2-HMAC-SHA256
 * over the password with a random 16-byte salt, and the data is encrypted with AES-GCM under a
 * random 12-byte IV. The result is a JSON object holding version 1, the iteration count, and the
 * salt, IV and ciphertext in Base64.
 */
package com.meldenor.stream.core.settingsbackup

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Seals [plaintext] the way the README describes a backup file (few iterations, to stay quick). */
fun sealBackup(plaintext: String, password: String, iterations: Int = 1_000): JSONObject {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The GCM tag is 128 bits. doFinal appends it to the ciphertext, so a wrong key or altered
    // data fails at decryption.
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    val b64 = Base64.getEncoder()
    return JSONObject()
        .put("version", 1)
        .put("iterations", iterations)
        .put("salt", b64.encodeToString(salt))
        .put("iv", b64.encodeToString(iv))
        .put("ciphertext", b64.encodeToString(cipher.doFinal(plaintext.toByteArray())))
}
