package com.prilelor.launcher.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

/**
 * Stand-in (stubs/) for the servers the app talks to: GameDownloads and SignInService behind a
 * local proxy that tunnels HTTPS (CONNECT, then TLS with the certificate that stubs/keys.sh made
 * and the build's trust store trusts). The app reaches it through the JVM's standard proxy
 * settings; its URLs and its client stay as they are.
 */
object StandIn {
    /** While true every request is answered 503, as if the servers were down. */
    @Volatile var down = false
    private var started = false

    @Synchronized fun start() {
        if (started) return
        val https = MockWebServer().apply { useHttps(sslContext().socketFactory, true); dispatcher = Router(); start() }
        System.setProperty("https.proxyHost", https.hostName)
        System.setProperty("https.proxyPort", "${https.port}")
        started = true
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "server.p12")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private class Router : Dispatcher() {
        // The tunnel starts TLS only after a CONNECT answered with this policy.
        override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            if (down) return MockResponse().setResponseCode(503)
            // Inside the tunnel h2 names the host in :authority.
            val url = "https://${request.getHeader("Host") ?: request.getHeader(":authority")}${request.requestLine.split(" ")[1]}".toHttpUrl()
            return GameDownloads.serve(url.host, url.encodedPath)
                ?: SignInService.serve(url.host, url.encodedPath, request)
                ?: MockResponse().setResponseCode(404)
        }
    }
}
