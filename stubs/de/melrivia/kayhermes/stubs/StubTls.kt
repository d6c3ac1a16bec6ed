// Stand-in infrastructure, not part of the app: serves a stand-in under a host name that the app's
// code names as a constant (https/wss on port 443). tools/test-tls.sh maps each such name to its
// own loopback address (-Djdk.net.hosts.file) and makes the certificate the test JVM trusts.
package de.melrivia.kayhermes.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubTls {
    /** Starts [dispatcher] as https://[host]:443 (create it inside the test, not in a static initialiser). */
    fun starte(host: String, dispatcher: Dispatcher): MockWebServer {
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/test-tls/stub.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return MockWebServer().apply {
            useHttps(ctx.socketFactory, false)
            this.dispatcher = dispatcher
            start(InetAddress.getByName(host), 443)
        }
    }
}
