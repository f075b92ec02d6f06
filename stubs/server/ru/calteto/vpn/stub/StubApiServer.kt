/*
 * STAND-IN for the VPN service's API server (the real one can't be had here). A small in-memory
 * HTTP server on 127.0.0.1 that loads its accounts (activation code, plan, protocol URIs) from a
 * JSON data file and answers from its state: it registers devices on activation up to the plan's
 * max_devices, issues tokens, lists devices and marks the caller's, logs a device out, issues
 * pairing codes that activate another device on the same account, returns the plan and serves the
 * speed-test bytes.
 *
 * Start it alone: main(dataFile, port); README's start command runs it with the app.
 */
package ru.calteto.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer(dataFile: File, port: Int = 0, private val pairingTtlSeconds: Long = 600) {
    private class Account(val code: String, val plan: JSONObject, val protocols: JSONObject, val fallbackOrder: JSONArray) {
        val devices = LinkedHashMap<String, String>() // device id -> device name
    }

    private class Session(val account: Account, val deviceId: String)

    private val accounts = JSONObject(dataFile.readText()).getJSONArray("accounts").let { array ->
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Account(item.getString("activation_code"), item.getJSONObject("plan"), item.getJSONObject("protocols"), item.getJSONArray("fallback_order"))
        }
    }
    private val sessions = HashMap<String, Session>() // token -> session
    private val pairings = HashMap<String, Pair<Account, Instant>>() // pairing code -> account, expiry
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path
            if (path == "/api/activate") return activate(exchange, JSONObject(String(body)))
            val session = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                ?: return reply(exchange, 401, error("Сессия устарела: активируйте приложение снова"))
            val account = session.account
            when (path) {
                "/api/devices" -> reply(exchange, 200, JSONObject().put("plan", plan(account)).put("devices", JSONArray().apply {
                    account.devices.forEach { (id, name) ->
                        put(JSONObject().put("device_id", id).put("device_name", name).put("status", "активно").put("this_device", id == session.deviceId))
                    }
                }))
                "/api/devices/logout" -> {
                    val deviceId = JSONObject(String(body)).getString("device_id")
                    if (account.devices.remove(deviceId) == null) return reply(exchange, 404, error("Устройство не найдено"))
                    sessions.values.removeIf { it.account == account && it.deviceId == deviceId }
                    reply(exchange, 200, JSONObject().put("ok", true))
                }
                "/api/pairing" -> {
                    val code = (1..6).map { "0123456789".random() }.joinToString("")
                    val expiresAt = Instant.now().plusSeconds(pairingTtlSeconds)
                    pairings[code] = account to expiresAt
                    reply(exchange, 200, JSONObject().put("pairing_code", code).put("expires_at", expiresAt.toString()).put("ttl_seconds", pairingTtlSeconds))
                }
                "/api/plan" -> reply(exchange, 200, JSONObject().put("plan", plan(account)))
                "/api/speedtest/download" -> {
                    val size = exchange.requestURI.query.orEmpty().substringAfter("bytes=", "0").toLong()
                    exchange.sendResponseHeaders(200, if (size == 0L) -1 else size)
                    val chunk = ByteArray(64 * 1024)
                    var left = size
                    while (left > 0) {
                        val count = minOf(left, chunk.size.toLong()).toInt()
                        exchange.responseBody.write(chunk, 0, count)
                        left -= count
                    }
                }
                "/api/speedtest/upload" -> reply(exchange, 200, JSONObject().put("received", body.size))
                else -> reply(exchange, 404, error("Нет такого метода"))
            }
        } catch (e: Exception) {
            reply(exchange, 400, error("Неверный запрос: ${e.message}"))
        } finally {
            exchange.close()
        }
    }

    private fun activate(exchange: HttpExchange, request: JSONObject) {
        val code = request.optString("code").trim()
        val deviceId = request.optString("device_id")
        val pairing = pairings[code]?.takeIf { it.second.isAfter(Instant.now()) }
        val account = accounts.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: pairing?.first
            ?: return reply(exchange, 403, error("Код не найден или больше не действует"))
        if (deviceId.isBlank()) return reply(exchange, 400, error("Не указано устройство"))
        if (deviceId !in account.devices && account.devices.size >= account.plan.getInt("max_devices")) {
            return reply(exchange, 403, error("Достигнут предел устройств по тарифу"))
        }
        pairings.remove(code)
        account.devices[deviceId] = request.optString("device_name", "Android")
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(account, deviceId)
        reply(exchange, 200, JSONObject().put("token", token).put("plan", plan(account))
            .put("protocols", account.protocols).put("fallback_order", account.fallbackOrder))
    }

    private fun plan(account: Account) = JSONObject(account.plan.toString()).put("used_devices", account.devices.size)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = StubApiServer(File(args.getOrElse(0) { "stubs/server/accounts.json" }), args.getOrNull(1)?.toInt() ?: 8080)
    println("API stand-in: ${server.url}")
}
