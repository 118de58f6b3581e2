/*
 * SUBSTITUTO do hub Zalnevio (stand-in): o hub real é um servidor que comanda outras máquinas e
 * não é refeito aqui. Este é um servidor HTTP pequeno (com.sun.net.httpserver do JDK), com o
 * estado em memória, que atende só as chamadas que o app faz (shared/HUB.md) e as do outro lado
 * (/cmd, /worker, /aviso, /downloads). Cada resposta sai do que foi enviado: códigos de
 * pareamento valem uma vez por 10 min, tokens são sorteados, notas, tinta, prints e janelas ficam
 * guardados, comandos do worker saem uma vez só, e toda mudança de estado vira o evento
 * {"tipo":"estado"} em cada /events aberto.
 *
 * Uso: main(porta, pasta de downloads); nos testes, HubSubstituto(0, pasta).iniciar().
 */
package hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalnevio.comum.Tokens
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class HubSubstituto(private val portaPedida: Int, private val downloads: File?) {
    private lateinit var servidor: HttpServer
    private val sorteio = SecureRandom()
    private val codigos = HashMap<String, Long>()            // código → validade (ms)
    val tokens = HashMap<String, String>()                   // token → id do aparelho
    val paginas = JSONArray().put(JSONObject().put("id", "p1").put("nome", "Principal").put("janelas", JSONArray()))
    val workers = HashMap<String, JSONObject>()               // wid → {push, resultados, fila}
    val ouvintes = mutableListOf<OutputStream>()
    private var seq = 0

    val porta get() = servidor.address.port

    fun iniciar(): HubSubstituto {
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", portaPedida), 0)
        servidor.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        servidor.createContext("/") { ex -> try { atender(ex) } catch (e: Exception) { responder(ex, 500, JSONObject().put("err", e.toString())) } }
        servidor.start()
        return this
    }

    fun parar() = servidor.stop(0)

    private fun hex(n: Int) = ByteArray(n).also { sorteio.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val caminho = ex.requestURI.path
        val corpo = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) else JSONObject()
        when ("${ex.requestMethod} $caminho") {
            "GET /central" -> responder(ex, 200, JSONObject().put("grupos", GRUPOS))
            "POST /pair-code" -> {
                val c = hex(4)
                codigos[c] = System.currentTimeMillis() + 10 * 60_000
                responder(ex, 200, JSONObject().put("code", c).put("url", "http://${ex.requestHeaders.getFirst("Host")}/pair?c=$c"))
            }
            "POST /pair" -> {
                val validade = codigos.remove(corpo.optString("c"))
                if (validade == null || validade < System.currentTimeMillis()) return responder(ex, 403, JSONObject().put("err", "código inválido ou já usado"))
                val id = "${corpo.optString("tipo", "aparelho")}-${++seq}"
                val tk = hex(16); tokens[tk] = id
                responder(ex, 200, JSONObject().put("token", tk).put("id", id))
            }
            "GET /events" -> {
                ex.responseHeaders.add("content-type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(": conectado\n\n".toByteArray()); ex.responseBody.flush()
                ouvintes += ex.responseBody
            }
            "GET /estado" -> responder(ex, 200, JSONObject().put("pages", paginas))
            "POST /note" -> mudar(ex) { janela(corpo).put("texto", corpo.optString("text")).put("cor", corpo.optString("color")) }
            "POST /ink" -> mudar(ex) { janela(corpo).put("ink", corpo.optJSONArray("ink") ?: JSONArray()) }
            "POST /print" -> mudar(ex) {
                val j = janela(corpo)
                val h = j.getJSONArray("hist")
                // Uma página nova corta o "avançar" e entra no histórico da janela.
                if (corpo.optString("url") != h.optString(j.optInt("pos"))) {
                    while (h.length() > j.optInt("pos") + 1) h.remove(h.length() - 1)
                    h.put(corpo.optString("url")); j.put("pos", h.length() - 1)
                }
                j.put("titulo", corpo.optString("titulo")).put("url", corpo.optString("url")).put("print", corpo.optString("print"))
            }
            "POST /op" -> mudar(ex) {
                val j = janela(corpo)
                val h = j.getJSONArray("hist")
                val pos = j.optInt("pos") + when (corpo.optString("op")) { "back" -> -1; "forward" -> 1; else -> 0 }
                when {
                    corpo.optString("op") == "fechar" -> pagina(corpo).getJSONArray("janelas").let { js ->
                        js.remove((0 until js.length()).first { js.getJSONObject(it) === j })
                    }
                    pos in 0 until h.length() -> j.put("pos", pos).put("url", h.getString(pos))
                }
            }
            "POST /acao" -> mudar(ex) { nova(corpo, if (corpo.optString("acao") == "navegador") "web" else corpo.optString("acao")) }
            "POST /imagem" -> mudar(ex) { nova(corpo, "imagem").put("titulo", "Imagem").put("print", corpo.optString("print")) }
            "POST /worker" -> {
                val w = worker(corpo.optString("wid"))
                w.put("push", corpo)
                responder(ex, 200, JSONObject().put("cmds", w.get("fila")))
                w.put("fila", JSONArray())
            }
            "POST /worker/resultado" -> {
                worker(corpo.optString("wid")).getJSONArray("resultados").put(corpo)
                responder(ex, 200, JSONObject())
            }
            "GET /worker" -> responder(ex, 200, worker(ex.requestURI.query.orEmpty().substringAfter("wid=")))
            "POST /cmd" -> {
                val id = "c${++seq}"
                worker(corpo.optString("wid")).getJSONArray("fila").put(JSONObject(corpo.toString()).put("id", id))
                responder(ex, 200, JSONObject().put("id", id))
            }
            "POST /aviso" -> { evento(JSONObject(corpo.toString()).put("tipo", "aviso")); responder(ex, 200, JSONObject()) }
            else -> {
                val arq = downloads?.let { File(it, caminho.removePrefix("/downloads/zalnevio/")) }
                if (caminho.startsWith("/downloads/zalnevio/") && arq != null && arq.isFile && !caminho.contains("..")) {
                    ex.sendResponseHeaders(200, arq.length()); ex.responseBody.use { arq.inputStream().copyTo(it) }
                } else responder(ex, 404, JSONObject().put("err", "não existe: $caminho"))
            }
        }
    }

    private fun pagina(corpo: JSONObject): JSONObject =
        (0 until paginas.length()).map { paginas.getJSONObject(it) }.firstOrNull { it.optString("id") == corpo.optString("page") }
            ?: throw IllegalArgumentException("página desconhecida: ${corpo.optString("page")}")

    private fun janela(corpo: JSONObject): JSONObject {
        val js = pagina(corpo).getJSONArray("janelas")
        return (0 until js.length()).map { js.getJSONObject(it) }.firstOrNull { it.optString("id") == corpo.optString("wid") }
            ?: throw IllegalArgumentException("janela desconhecida: ${corpo.optString("wid")}")
    }

    private fun nova(corpo: JSONObject, tipo: String): JSONObject {
        val js = pagina(corpo).getJSONArray("janelas")
        val notas = (0 until js.length()).count { js.getJSONObject(it).optString("tipo") == "nota" }
        val j = JSONObject().put("id", "j${++seq}").put("tipo", tipo).put("titulo", if (tipo == "nota") "Nota" else tipo)
            .put("url", corpo.optString("url", if (tipo == "web") "about:blank" else "")).put("texto", "").put("ink", JSONArray())
            .put("print", "").put("hist", JSONArray()).put("pos", -1)
            .put("cor", if (tipo == "nota") Tokens.NOTE_COLORS[notas % Tokens.NOTE_COLORS.size] else "")
        js.put(j)
        return j
    }

    private fun worker(wid: String): JSONObject = workers.getOrPut(wid) {
        JSONObject().put("push", JSONObject()).put("resultados", JSONArray()).put("fila", JSONArray())
    }

    private fun mudar(ex: HttpExchange, mudanca: () -> Unit) {
        mudanca()
        responder(ex, 200, JSONObject())
        evento(JSONObject().put("tipo", "estado"))
    }

    private fun evento(ev: JSONObject) {
        val linha = "data: $ev\n\n".toByteArray()
        ouvintes.removeAll { o -> try { o.write(linha); o.flush(); false } catch (e: Exception) { true } }
    }

    private fun responder(ex: HttpExchange, status: Int, corpo: JSONObject) {
        val b = corpo.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    companion object {
        // A lista de ações deste hub (o app mostra a sua local até esta chegar).
        val GRUPOS: JSONArray = JSONArray(
            """[{"id":"criar","nome":"Criar","acoes":[
                 {"id":"navegador","nome":"Nova janela","icone":"◰","cor":"#1e6dff"},
                 {"id":"nota","nome":"Nova nota","icone":"✎","cor":"#d9a400"},
                 {"id":"foto","nome":"Foto / scan","icone":"◉","cor":"#8e44ad"}]},
               {"id":"aparelhos","nome":"Aparelhos do hub","acoes":[
                 {"id":"parear","nome":"Parear dispositivo","icone":"⇄","cor":"#0fa3b1"},
                 {"id":"hub","nome":"Conectar a um hub","icone":"⌂","cor":"#1d6f5f"},
                 {"id":"navegador-celular","nome":"Navegador do celular","icone":"◎","cor":"#1e6dff"}]}]"""
        )
    }
}

fun main(args: Array<String>) {
    val h = HubSubstituto(args.getOrNull(0)?.toInt() ?: 7334, args.getOrNull(1)?.let(::File)).iniciar()
    println("hub substituto em http://127.0.0.1:${h.porta}")
    Thread.currentThread().join()
}
