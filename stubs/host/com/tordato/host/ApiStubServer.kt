// Stand-in for the app's catalogue API: serves GET /catalogue and GET /top from stubs/catalogue.json on 127.0.0.1.
package com.tordato.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiStubServer(private val dataFile: File = File("stubs/catalogue.json")) {
    private var server: HttpServer? = null

    // Returns the bound port (0 picks a free one).
    fun start(port: Int = 0): Int {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange -> exchange.use { handle(it) } }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return reply(exchange, 405, mapOf("error" to "method"))
        // The file is read per request, so a test may change it while the server runs.
        @Suppress("UNCHECKED_CAST")
        val data = JsonReader(dataFile.readText()).value() as Map<String, Any?>
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
            key to value
        }
        when (exchange.requestURI.path.trimEnd('/')) {
            "/catalogue" -> reply(exchange, 200, data.filterKeys { it in setOf("countries", "radios", "podcasts") })
            "/top" -> {
                val country = query["country"]?.uppercase()
                val limit = query["limit"]?.let { it.toIntOrNull() ?: -1 } ?: Int.MAX_VALUE
                if (country.isNullOrEmpty() || limit < 0) return reply(exchange, 400, mapOf("error" to "country/limit"))
                val known = (data["radios"] as List<*>).map { (it as Map<*, *>)["id"] }.toSet()
                val top = ((data["top"] as Map<*, *>)[country] as List<*>?).orEmpty()
                reply(exchange, 200, mapOf("radios" to top.filter { it in known }.take(limit)))
            }
            else -> reply(exchange, 404, mapOf("error" to "not found"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is String -> buildString {
            append('"')
            value.forEach { c ->
                when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { toJson(it.key as String) + ":" + toJson(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
        else -> value.toString()
    }

    // Small JSON reader: maps become LinkedHashMap, arrays List, integers Long.
    private class JsonReader(private val s: String) {
        private var i = 0

        fun value(): Any? {
            space()
            return when {
                s[i] == '{' -> items('}') {
                    val key = value() as String
                    space()
                    check(s[i++] == ':') { "':' expected at $i" }
                    key to value()
                }.toMap()
                s[i] == '[' -> items(']') { value() }
                s[i] == '"' -> string()
                s.startsWith("true", i) -> true.also { i += 4 }
                s.startsWith("false", i) -> false.also { i += 5 }
                s.startsWith("null", i) -> null.also { i += 4 }
                else -> {
                    val start = i
                    while (i < s.length && s[i] in "+-.eE0123456789") i++
                    s.substring(start, i).let { it.toLongOrNull() ?: it.toDouble() }
                }
            }
        }

        private fun <T> items(end: Char, item: () -> T): List<T> {
            val out = ArrayList<T>()
            i++
            space()
            if (s[i] == end) return out.also { i++ }
            while (true) {
                out += item()
                space()
                when (s[i++]) {
                    ',' -> continue
                    end -> return out
                    else -> error("Bad JSON at ${i - 1}")
                }
            }
        }

        private fun string(): String = buildString {
            i++
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return@buildString
                    '\\' -> when (val e = s[i++]) {
                        'n' -> append('\n')
                        't' -> append('\t')
                        'r' -> append('\r')
                        'b' -> append('\b')
                        'f' -> append('\u000c')
                        'u' -> append(s.substring(i, i + 4).toInt(16).toChar()).also { i += 4 }
                        else -> append(e)
                    }
                    else -> append(c)
                }
            }
        }

        private fun space() {
            while (i < s.length && s[i].isWhitespace()) i++
        }
    }
}
