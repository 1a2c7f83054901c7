// Stand-in for the app's catalogue API: serves GET /catalogue and GET /top from stubs/catalogue.json on 127.0.0.1.
package com.tordato.host

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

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

    private fun handle(exchange: com.sun.net.httpserver.HttpExchange) {
        // The file is read per request, so a test may change it while the server runs.
        val data = JSONObject(dataFile.readText())
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val country = query["country"].orEmpty().uppercase()
        val limit = query["limit"]?.let { it.toIntOrNull() ?: -1 } ?: Int.MAX_VALUE
        val body = when {
            path == "/catalogue" -> JSONObject().apply { for (key in listOf("countries", "radios", "podcasts")) put(key, data.getJSONArray(key)) }
            path == "/top" && country.isNotEmpty() && limit >= 0 -> {
                val radios = data.getJSONArray("radios")
                val known = (0 until radios.length()).map { radios.getJSONObject(it).getLong("id") }
                val top = data.getJSONObject("top").optJSONArray(country) ?: JSONArray()
                JSONObject().put("radios", JSONArray((0 until top.length()).map { top.getLong(it) }.filter { it in known }.take(limit)))
            }
            else -> null
        }
        val bytes = (body ?: JSONObject().put("error", path)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body != null) 200 else if (path == "/top") 400 else 404, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
