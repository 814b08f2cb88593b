/*
 * Round-trips envelopes from sealBackup through SettingsBackup.decrypt and checks which exception
 * each failure raises.
 */
package com.meldenor.stream.core.settingsbackup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SettingsBackupTest {
    @Test
    fun opensWithTheRightPasswordOnly() {
        val sealed = sealBackup("{\"a\":1}", "secret").toString()
        assertEquals("{\"a\":1}", SettingsBackup.decrypt(sealed, "secret".toCharArray()))
        assertThrows(SettingsBackup.BadPasswordException::class.java) {
            // A password that differs only in case is rejected as a bad password, not as a format
            // error.
            SettingsBackup.decrypt(sealed, "Secret".toCharArray())
        }
    }

    @Test
    fun malformedEnvelopesAreFormatErrors() {
        val good = sealBackup("{}", "pw")
        // Each entry breaks one part: not JSON, version 2, a short IV, zero iterations, or a salt
        // that is not Base64. All of them must be format errors.
        val bad = listOf(
            "not json",
            good.toString().replace("\"version\":1", "\"version\":2"),
            JSONObject(good.toString()).put("iv", "AAAA").toString(),
            JSONObject(good.toString()).put("iterations", 0).toString(),
            JSONObject(good.toString()).put("salt", "%%").toString(),
        )
        for (text in bad) {
            // The envelope text serves as the assertion message, naming the case that failed.
            assertThrows(text, SettingsBackup.BadFormatException::class.java) {
                SettingsBackup.decrypt(text, "pw".toCharArray())
            }
        }
    }
}
