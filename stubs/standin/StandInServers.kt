// Stand-ins for the servers the app talks to, all on loopback: the HTTPS JSON API that lists the
// proxy nodes (self-signed certificate made at start with the JDK's keytool) and the SOCKS5 nodes
// (RFC 1928, username/password auth of RFC 1929), whose CONNECT always goes to a target on this
// machine given at start, never to the address in the request.
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

private val loopback: InetAddress = InetAddress.getLoopbackAddress()

private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

/** Accepts connections on loopback and hands each to [serve] on its own thread. */
abstract class LoopbackServer(name: String) : Closeable {
    protected val server = ServerSocket(0, 50, loopback)
    val port: Int get() = server.localPort

    private val acceptor = daemon(name) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: IOException) { break }
            daemon("$name-conn") { client.use { runCatching { serve(it) } } }
        }
    }

    protected abstract fun serve(client: Socket)

    /**
     * Returns once the accept loop has ended: until its blocked accept() returns, the kernel keeps
     * the socket listening, so a connection made right after close() could still be served.
     */
    override fun close() {
        server.close()
        acceptor.join()
    }
}

/** The target every node connects to: it echoes what it reads. */
class EchoTarget : LoopbackServer("standin-echo") {
    override fun serve(client: Socket) {
        client.getInputStream().copyTo(client.getOutputStream())
    }
}

/** A SOCKS5 node that takes [user]/[password] and joins each CONNECT to [target]. */
class Socks5Node(
    val user: String,
    val password: String,
    private val target: InetSocketAddress,
) : LoopbackServer("standin-socks5") {
    /** The host:port each CONNECT request named (not where it went). */
    val requested = CopyOnWriteArrayList<String>()

    override fun serve(client: Socket) {
        client.soTimeout = 10_000
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        fun bytes(n: Int) = ByteArray(n).also(input::readFully)
        if (input.readUnsignedByte() != 5) return
        if (2 !in bytes(input.readUnsignedByte())) {
            output.write(byteArrayOf(5, 0xFF.toByte())) // no acceptable method
            return
        }
        output.write(byteArrayOf(5, 2))
        if (input.readUnsignedByte() != 1) return
        val ok = String(bytes(input.readUnsignedByte())) == user && String(bytes(input.readUnsignedByte())) == password
        output.write(byteArrayOf(1, if (ok) 0 else 1))
        if (!ok) return
        fun reply(code: Int) = output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        // The request's version byte is read without checking that it is 5, so any version is
        // taken; the reserved byte after the command is skipped unchecked in the same way.
        input.readUnsignedByte()
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(bytes(4)).hostAddress
            3 -> String(bytes(input.readUnsignedByte()))
            4 -> InetAddress.getByAddress(bytes(16)).hostAddress
            else -> return reply(8) // address type not supported
        }
        requested += "$host:${input.readUnsignedShort()}"
        // BIND and UDP ASSOCIATE, which RFC 1928 defines, are refused with code 7 like any other
        // command, after their address has been recorded.
        if (command != 1) return reply(7) // command not supported
        // Any failure to reach the target is answered with code 5, where RFC 1928 also has
        // separate codes for an unreachable network or host.
        val upstream = try { Socket(target.address, target.port) } catch (e: IOException) { return reply(5) }
        upstream.use {
            reply(0)
            daemon("standin-socks5-up") { relay(client.getInputStream(), upstream.getOutputStream()) }
            relay(upstream.getInputStream(), output)
        }
    }

    private fun relay(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to) }
    }
}

/** The node-list API: GET answers [document] over HTTPS, with a certificate made at start. */
class NodeListApi(@Volatile var document: String) : Closeable {
    val hits = AtomicInteger()

    /** The server's certificate (PEM), for the app's `securevpn.api.cert` setting. */
    val certFile: File
    private val server: HttpsServer

    init {
        val dir = Files.createTempDirectory("standin-api").toFile().apply { deleteOnExit() }
        val store = File(dir, "api.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "api", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val log = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed: ${String(log)}" }
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, PASS.toCharArray()) } }
        certFile = File(dir, "api.pem").apply {
            writeText("-----BEGIN CERTIFICATE-----\n" +
                Base64.getMimeEncoder().encodeToString(keys.getCertificate("api").encoded) +
                "\n-----END CERTIFICATE-----\n")
        }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val body = document.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    val url: String get() = "https://localhost:${server.address.port}/nodes"

    override fun close() = server.stop(0)

    private companion object {
        const val PASS = "standin"
    }
}

/**
 * The API, an echo target and one node per entry of [specs] (country to type), all started; the
 * document lists the nodes with host 127.0.0.1 and a ttl. [install] points the app at them.
 */
class StandInServers(
    val specs: List<Pair<String, String>> = listOf("US" to "fast", "US" to "free", "DE" to "free"),
) : Closeable {
    val target = EchoTarget()
    val nodes = specs.mapIndexed { i, _ -> Socks5Node("user$i", "pass$i", InetSocketAddress(loopback, target.port)) }
    val api = NodeListApi(document(300))

    /** The document listing the nodes, with [ttl] seconds. */
    fun document(ttl: Long): String = JSONObject()
        .put("ttl", ttl)
        .put("nodes", JSONArray(specs.mapIndexed { i, (country, type) ->
            JSONObject().put("country", country).put("host", "127.0.0.1").put("port", nodes[i].port)
                .put("user", nodes[i].user).put("password", nodes[i].password).put("type", type)
                .put("label", "$country ${type.replaceFirstChar(Char::uppercase)} ${i + 1}")
        })).toString()

    /** Sets the app's settings: the API address, its certificate, the node probe's target. */
    fun install() {
        System.setProperty("securevpn.api.url", api.url)
        System.setProperty("securevpn.api.cert", api.certFile.path)
        System.setProperty("securevpn.probe.target", "127.0.0.1:${target.port}")
    }

    override fun close() {
        listOf("securevpn.api.url", "securevpn.api.cert", "securevpn.probe.target").forEach(System::clearProperty)
        api.close()
        nodes.forEach(Socks5Node::close)
        target.close()
    }
}
