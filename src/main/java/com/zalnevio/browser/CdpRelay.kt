/*
 * Bridges this process's WebView DevTools socket to TCP. start binds a listener whose accept
 * thread gives each client its own daemon thread running handle. handle drops callers outside the
 * Tailscale ranges and reads the request head. It requires chave as the first path segment and
 * strips it, then connects to the abstract DevTools socket. It sends the rewritten head, then
 * pipes bytes both ways until one side closes. server and boundPort are volatile because start and
 * stop run on the caller's thread while the accept loop reads server.
 */
package com.zalnevio.browser

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Ponte do DevTools.
 *
 * Escuta na rede e encaminha cada conexão autorizada pela [chave] para o socket de
 * DevTools deste processo. Só aceita clientes da malha do Tailscale (ver [permitido]).
 */
object CdpRelay {
    /** Porta padrão da ponte. */
    const val DEFAULT_PORT = 9223
    @Volatile
    private var server: ServerSocket? = null
    @Volatile
    private var boundPort = 0
    @Volatile
    private var acceptThread: Thread? = null

    /**
     * Chave da sessão: sem ela ninguém abre o túnel — ver [semChave]. Sorteada a
     * cada processo.
     */
    val chave: String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * Inicia a escuta (idempotente): se já escuta na mesma porta, não recria o servidor.
     */
    fun start(port: Int) {
        // Out-of-range ports are clamped rather than rejected: 80 becomes 1024 and 70000 becomes
        // 65535.
        val alvo = port.coerceIn(1024, 65535)
        if (server != null && !server!!.isClosed && boundPort == alvo) return
        // Closing the old socket makes its pending accept throw, which ends the old accept loop.
        stop()
        server = ServerSocket().apply {
            reuseAddress = true
            // The socket binds the wildcard address on all interfaces. Filtering happens per
            // connection in handle, not at bind time.
            bind(InetSocketAddress(alvo))
        }
        boundPort = alvo
        acceptThread = Thread({
            while (true) {
                // server is read again on every pass, so after stop the loop breaks here or on the
                // exception from accept.
                val s = server ?: break
                val client = try { s.accept() } catch (_: Exception) { break }
                // Each client runs on its own daemon thread, so a slow handshake never blocks
                // further accepts or keeps the process alive.
                Thread { handle(client) }.apply { isDaemon = true }.start()
            }
        }, "zalnevio-cdp").apply { isDaemon = true; start() }
    }

    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        server = null
        boundPort = 0
    }

    fun listening() = server != null && !server!!.isClosed
    fun port() = boundPort

    /** Sockets candidatos do DevTools deste processo, na ordem de tentativa. */
    private fun socketNames(): List<String> = listOf(
        "webview_devtools_remote_${android.os.Process.myPid()}",
        "com.zalnevio.browser_devtools_remote",
    )

    /**
     * O túnel só fala com a malha do Tailscale (CGNAT 100.64.0.0/10 e fd7a:115c:a1e0::/48).
     * Sem isso, o navegador ficaria exposto a qualquer rede à qual o aparelho conectasse.
     */
    fun permitido(addr: InetAddress?): Boolean {
        val b = addr?.address ?: return false
        if (b.size == 4) {
            val o1 = b[0].toInt() and 0xFF
            val o2 = b[1].toInt() and 0xFF
            return o1 == 100 && (o2 and 0xC0) == 0x40
        }
        // Only the first six bytes, the /48 prefix, are compared.
        if (b.size == 16) return (b[0].toInt() and 0xFF) == 0xFD &&
            (b[1].toInt() and 0xFF) == 0x7A &&
            (b[2].toInt() and 0xFF) == 0x11 &&
            (b[3].toInt() and 0xFF) == 0x5C &&
            (b[4].toInt() and 0xFF) == 0xA1 &&
            (b[5].toInt() and 0xFF) == 0xE0
        return false
    }

    private fun handle(client: Socket) {
        if (!permitido(client.inetAddress)) { try { client.close() } catch (_: Exception) {}; return }
        var devtools: LocalSocket? = null
        try {
            client.tcpNoDelay = true
            // The 8-second timeout bounds reading the head, so an idle client cannot hold a
            // thread. It is cleared to 0 once the tunnel is open, because a DevTools session may
            // sit idle.
            client.soTimeout = 8000
            val input = client.getInputStream()
            val req = readHead(input)
            // A missing or wrong key jumps to the catch, and finally closes the client without
            // ever touching DevTools.
            val abertura = semChave(req) ?: throw IllegalStateException("sem chave")

            // Conecta no alvo…
            val lsock = LocalSocket()
            // Assigned before the attempts, so finally closes it even when no name connects.
            devtools = lsock
            // any stops at the first name that connects, giving each name a 2-second timeout.
            val connected = socketNames().any { name ->
                try {
                    lsock.connect(
                        LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT),
                        2000,
                    )
                    true
                } catch (_: Exception) {
                    false
                }
            }
            if (!connected) throw IllegalStateException("devtools socket indisponivel")

            // …e repassa a abertura, já sem a chave, com o Host reescrito e sem o Origin.
            val destino = client.localAddress?.hostAddress
            // readHead consumed only the head, so any bytes after it are still in the client
            // stream and reach DevTools through pipe.
            lsock.outputStream.write(rewriteHost(abertura, destino))
            lsock.outputStream.flush()
            client.soTimeout = 0

            // This thread copies client to DevTools, while the current thread copies DevTools to
            // the client. When either pipe ends it closes its streams, which ends the other pipe.
            // join then waits at most 5 seconds.
            val down = Thread {
                pipe(client.getInputStream(), lsock.outputStream)
            }.apply { isDaemon = true; start() }
            pipe(lsock.inputStream, client.getOutputStream())
            down.join(5000)
        } catch (_: Exception) {
        } finally {
            try { client.close() } catch (_: Exception) {}
            try { devtools?.close() } catch (_: Exception) {}
        }
    }

    private fun pipe(input: java.io.InputStream, output: java.io.OutputStream) {
        // Each chunk is flushed at once so interactive frames are not held back in a buffer.
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (_: Exception) {
        }
        try { output.close() } catch (_: Exception) {}
        try { input.close() } catch (_: Exception) {}
    }

    /**
     * Autoriza o caminho devolvendo-o SEM o prefixo da chave. `null` se a chave não
     * combina: a conexão morre antes de tocar no DevTools.
     *
     * A comparação da chave é em tempo constante.
     */
    fun semChave(head: ByteArray, esperada: String = chave): ByteArray? {
        // ISO-8859-1 maps every byte to one char and back unchanged, so string offsets match byte
        // offsets.
        val primeira = String(head, Charsets.ISO_8859_1)
        // For "GET /<64 hex>/json/version HTTP/1.1\r\n…" the groups are GET, the key and
        // /json/version, and the result is "GET /json/version HTTP/1.1\r\n…". A key with no path
        // after it does not match.
        val m = Regex("^([A-Z]+) /([0-9a-f]{64})(/[^ ]*) ").find(primeira) ?: return null
        val presente = m.groupValues[2].toByteArray(Charsets.UTF_8)
        val devida = esperada.toByteArray(Charsets.UTF_8)
        if (!MessageDigest.isEqual(presente, devida)) return null
        return (m.groupValues[1] + " " + m.groupValues[3] + " " + primeira.substring(m.range.last + 1))
            .toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Lê o cabeçalho da requisição até a linha em branco (`\r\n\r\n`), no máximo 16 KiB.
     * O resto segue pelo túnel sem ser lido aqui.
     */
    private fun readHead(input: java.io.InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        var matched = 0
        val terminator = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        // Reading stops at 16384 bytes, at end of stream or at the blank line. A truncated head is
        // then judged by semChave's regex.
        while (out.size() < 16384) {
            val c = input.read()
            if (c < 0) break
            out.write(c)
            // matched counts how many terminator bytes have been seen in a row, and a mismatching
            // '\r' restarts it at 1. For "\r\n\r\r\n\r\n" the count goes 1,2,3,1,2,3,4.
            matched = when {
                c == terminator[matched].toInt() -> matched + 1
                c == terminator[0].toInt() -> 1
                else -> 0
            }
            if (matched == terminator.size) break
        }
        return out.toByteArray()
    }

    /**
     * Tira o `Origin` da abertura e, se o `Host` é um nome (nem localhost nem IP literal),
     * troca-o pelo endereço local em que a conexão chegou (IPv6 entre colchetes), mantendo a porta.
     */
    private fun rewriteHost(head: ByteArray, destIp: String?): ByteArray {
        val primeira = String(head, Charsets.ISO_8859_1)
        // (?im) removes every Origin line in any letter case.
        val semCurioso = primeira.replace(Regex("(?im)^Origin:.*\\r\\n"), "")
        if (destIp.isNullOrBlank()) return semCurioso.toByteArray(Charsets.ISO_8859_1)
        val host = Regex("(?im)^([Hh][Oo][Ss][Tt]:\\s*)([^\\r\\n]+)").find(semCurioso)
            ?: return semCurioso.toByteArray(Charsets.ISO_8859_1)
        val atual = host.groupValues[2].trim()
        val autoridade = atual.substringBeforeLast(':').let { s -> if (s.count { c -> c == ':' } > 1) atual else s }
        if (autoridade.equals("localhost", true) || isIpLiteral(autoridade))
            return semCurioso.toByteArray(Charsets.ISO_8859_1)
        // This is empty when there is no colon, so no port is appended.
        val porta = atual.substringAfterLast(':', "")
        val novo = semCurioso.substring(0, host.range.first + host.groupValues[1].length) +
            (if (destIp.contains(':')) "[$destIp]" else destIp) + (if (porta.isNotEmpty()) ":$porta" else "") +
            semCurioso.substring(host.range.last + 1)
        return novo.toByteArray(Charsets.ISO_8859_1)
    }

    private fun isIpLiteral(host: String): Boolean {
        // The dotted-quad test checks only the shape, so any one- to three-digit groups pass.
        return host.matches(Regex("^(\\d{1,3}\\.){3}\\d{1,3}$")) || (host.startsWith("[") && host.endsWith("]"))
    }
}
