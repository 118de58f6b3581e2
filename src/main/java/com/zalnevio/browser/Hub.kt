package com.zalnevio.browser

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Cliente do hub Zalnevio no Android. O token só viaja por https ou para
 * endereços da rede local/tailnet; eventos do painel chegam por `/events` (SSE),
 * com reconexão.
 */
object Hub {
    fun base(ctx: Context): String =
        ctx.getSharedPreferences("zalnevio", Context.MODE_PRIVATE)
            .getString("hub", "")!!.trim().trimEnd()

    fun token(ctx: Context): String =
        ctx.getSharedPreferences("zalnevio", Context.MODE_PRIVATE)
            .getString("token", "").orEmpty()

    /** Último par (url, confiável) avaliado. */
    @Volatile var ultimo: Pair<String, Boolean> = "" to false

    fun confiavel(url: String): Boolean {
        // Os endereços resolvidos decidem a segurança, não o texto — "http://100.1.2.3@8.8.8.8/x"
        // não é IP de tailnet.
        // Host com usuário/senha, tudo que não é https ou http, e http fora da rede local/tailnet → hub não acessado.
        // `.ts.net` é mágica do cliente do Tailscale, não do DNS: o Android bruto, no 4G, não resolve.
        val uri = try { URI(url.trim()) } catch (e: Exception) { return false }
        val host = uri.host ?: return false
        if (uri.rawUserInfo != null) return false // host com @ engana o leitor humano
        val ok = when (uri.scheme?.lowercase()) {
            "https" -> true
            "http" -> host.lowercase().endsWith(".ts.net") ||       // hostname MagicDNS do tailnet
                try {
                    InetAddress.getAllByName(host).all(::enderecoInterno) // todos os endereços precisam ser internos
                } catch (e: Exception) {
                    false
                }
            else -> false
        }
        ultimo = url.trim().trimEnd() to ok
        return ok
    }

    /** Redes em que um token pode viajar sem https. */
    fun enderecoInterno(a: InetAddress): Boolean {
        if (a.isLoopbackAddress || a.isSiteLocalAddress || a.isLinkLocalAddress) return true
        val b = a.address
        return if (b.size == 4) b[0].toInt() and 0xFF == 100 && b[1].toInt() and 0xC0 == 64 // CGNAT tailnet 100.64.0.0/10
        else b.size == 16 && b[0].toInt() and 0xFF == 0xFD && b[1].toInt() and 0xFF == 0x7A &&
            b[2].toInt() and 0xFF == 0x11 && b[3].toInt() and 0xFF == 0x5C && // ULA tailnet fd7a:115c:a1e0::/48
            b[4].toInt() and 0xFF == 0xA1 && b[5].toInt() and 0xFF == 0xE0
    }

    @Throws(IOException::class)
    fun abrir(ctx: Context, path: String): HttpURLConnection {
        val b = base(ctx)
        if (!confiavel(b)) throw IOException("hub sem https fora da rede local/tailnet: $b") // nunca viaja token sem https fora da rede interna
        val c = (URL(b + path).openConnection() as HttpURLConnection)
        val tk = token(ctx)
        if (tk.isNotBlank()) c.setRequestProperty("x-zalnevio-token", tk)
        return c
    }

    /** GET síncrono. Propaga exceção — o chamador decide o que mostrar. */
    @Throws(IOException::class)
    fun get(ctx: Context, path: String): String {
        val c = abrir(ctx, path)
        c.connectTimeout = 5000; c.readTimeout = 8000
        try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    /**
     * Envio best-effort numa thread própria: erros são ignorados, hub offline
     * não derruba o browser.
     */
    fun post(ctx: Context, path: String, body: JSONObject) {
        Thread {
            try { postSync(ctx, path, body) } catch (e: Exception) {}
        }.start()
    }

    /**
     * POST que devolve o corpo; propaga exceção. O chamador decide o que fazer
     * com a falha.
     */
    @Throws(IOException::class)
    fun postSync(ctx: Context, path: String, body: JSONObject, readMs: Int = 5000): String {
        val c = abrir(ctx, path)
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 4000; c.readTimeout = readMs
            c.doOutput = true
            c.setRequestProperty("content-type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Assina `/events` e entrega cada JSON de evento. Reconecta sozinho enquanto
     * `vivo()`. Roda numa thread dedicada (daemon) — nunca na main. Devolve a Thread.
     */
    fun eventos(ctx: Context, vivo: () -> Boolean, onEvento: (JSONObject) -> Unit): Thread {
        return Thread {
            while (vivo()) {
                var c: HttpURLConnection? = null
                try {
                    c = abrir(ctx, "/events")
                    c.connectTimeout = 5000; c.readTimeout = 0 // SSE fica aberto
                    c.inputStream.bufferedReader().use { r ->
                        for (linha in r.lineSequence()) {
                            if (!vivo()) break
                            if (linha.startsWith("data: ")) {
                                try { onEvento(JSONObject(linha.substring(6))) } catch (e: Exception) {}
                            }
                        }
                    }
                } catch (e: Exception) {} finally { c?.disconnect() }
                try { Thread.sleep(3000) } catch (e: Exception) { break }
            }
        }.apply { isDaemon = true; name = "zalnevio-events"; start() }
    }
}
