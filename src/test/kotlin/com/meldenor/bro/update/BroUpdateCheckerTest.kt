package com.meldenor.bro.update

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The manifest is served over TLS from 127.0.0.1, since the checker only takes https URLs. Runs
 * under Robolectric: on the plain JVM, android-all's android.os.Build fails to load when OkHttp's
 * failure path touches it, which breaks later Robolectric tests in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BroUpdateCheckerTest {
    private val server = MockWebServer()
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        client = BroUpdateChecker.newClient().newBuilder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .build()
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun manifest(code: Int, name: String, epoch: Long = 1786395494L) =
        MockResponse(body = """{"versionName":"$name","versionCode":$code,"buildEpoch":$epoch}""")

    private fun check(): BroUpdateCheck = runBlocking {
        BroUpdateChecker(client, server.url("/bro-manifest.json").toString()).check(29773258, 1786395494L)
    }

    @Test
    fun newerBuildIsAvailableWithItsName() {
        server.enqueue(manifest(29773300, "0.1.400"))
        assertEquals(BroUpdateCheck.Available("0.1.400"), check())
    }

    @Test
    fun sameBuildIsUpToDateAndALaterBuildOfItIsNot() {
        server.enqueue(manifest(29773258, "0.1.398"))
        assertEquals(BroUpdateCheck.UpToDate("0.1.398"), check())
        server.enqueue(manifest(29773258, "0.1.398", epoch = 1786400000L))
        assertEquals(BroUpdateCheck.Available("0.1.398"), check())
    }

    @Test
    fun malformedOrUnreachableManifestFails() {
        val failed =
            BroUpdateCheck.Failed("couldn't reach the download server, or its version file wasn't readable.")
        server.enqueue(MockResponse(body = """{"versionName":"0.1.400"}"""))
        assertEquals(failed, check())
        server.enqueue(MockResponse(code = 404))
        assertEquals(failed, check())
        server.close()
        assertEquals(failed, check())
    }

    @Test
    fun plainHttpManifestUrlIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            BroUpdateChecker(client, "http://127.0.0.1/bro-manifest.json")
        }
    }
}
