package com.meldenor.stream.core.settingsbackup

import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Opens a password-protected settings backup. The file is a JSON object
 * `{"version": 1, "iterations": N, "salt": "…", "iv": "…", "ciphertext": "…"}` (byte values in
 * standard base64): the key is PBKDF2WithHmacSHA256(password, salt, iterations, 256 bits), and
 * `ciphertext` is the UTF-8 plaintext sealed with AES-256-GCM under that key and the 12-byte `iv`,
 * its 16-byte tag appended.
 */
object SettingsBackup {
    /** The text isn't a backup this code can open. [message] is display-ready. */
    class BadFormatException(message: String) : Exception(message)

    /** The password doesn't open the backup, or the file was altered. */
    class BadPasswordException : Exception("Wrong password, or the file is corrupted.")

    private const val VERSION = 1
    private const val KEY_BITS = 256
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    // Bounds the key derivation a file can ask for.
    private const val MAX_ITERATIONS = 10_000_000

    /** Decrypts backup [text] with [password] and returns the plaintext. */
    @Throws(BadFormatException::class, BadPasswordException::class)
    fun decrypt(text: String, password: CharArray): String {
        val envelope = runCatching { JSONObject(text) }.getOrNull()
            ?: throw BadFormatException("This isn't a Dual IRL Stream settings backup.")
        val version = envelope.optInt("version", -1)
        if (version != VERSION) {
            throw BadFormatException("This backup file is version $version, which this version of the app can't open.")
        }
        val iterations = envelope.optInt("iterations", 0)
        val decoded = runCatching {
            Triple(envelope.bytes("salt"), envelope.bytes("iv"), envelope.bytes("ciphertext"))
        }.getOrNull()
        if (decoded == null || iterations !in 1..MAX_ITERATIONS ||
            decoded.first.isEmpty() || decoded.second.size != IV_BYTES
        ) {
            throw BadFormatException("This backup file is damaged or incomplete.")
        }
        val (salt, iv, ciphertext) = decoded
        val spec = PBEKeySpec(password, salt, iterations, KEY_BITS)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        key.fill(0)
        val plain = try {
            cipher.doFinal(ciphertext)
        } catch (e: AEADBadTagException) {
            throw BadPasswordException()
        }
        return String(plain, Charsets.UTF_8)
    }

    private fun JSONObject.bytes(name: String): ByteArray = Base64.getDecoder().decode(getString(name))
}
