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
 * Stand-in (stubs/) for the servers the app talks to: GameDownloads and SignInService behind two
 * local proxies, one that tunnels HTTPS (CONNECT, then TLS with the certificate that stubs/keys.sh
 * made and the build's trust store trusts) and one for plain HTTP. The app reaches them through
 * the JVM's standard proxy settings; its URLs and its client stay as they are.
 */
object StandIn {
    /** While true every request is answered 503, as if the servers were down. */
    @Volatile var down = false
    private var started = false

    @Synchronized fun start() {
        if (started) return
        val https = MockWebServer().apply { useHttps(sslContext().socketFactory, true); dispatcher = Router(true); start() }
        val http = MockWebServer().apply { dispatcher = Router(false); start() }
        System.setProperty("https.proxyHost", https.hostName)
        System.setProperty("https.proxyPort", "${https.port}")
        System.setProperty("http.proxyHost", http.hostName)
        System.setProperty("http.proxyPort", "${http.port}")
        started = true
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "server.p12")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }

    private class Router(val tunnel: Boolean) : Dispatcher() {
        // The tunnel starts TLS only after a CONNECT answered with this policy.
        override fun peek(): MockResponse =
            if (tunnel) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) else super.peek()

        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            if (down) return MockResponse().setResponseCode(503)
            // A plain proxy request names the whole URL; inside the tunnel h2 names the host in :authority.
            val target = request.requestLine.split(" ")[1]
            val url = if (target.startsWith("http")) target.toHttpUrl()
                else "https://${request.getHeader("Host") ?: request.getHeader(":authority")}$target".toHttpUrl()
            return GameDownloads.serve(url.host, url.encodedPath)
                ?: SignInService.serve(url.host, url.encodedPath, request)
                ?: MockResponse().setResponseCode(404)
        }
    }
}
