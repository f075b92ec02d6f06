package ru.calteto.vpn.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.calteto.vpn.BuildConfig
import ru.calteto.vpn.SpeedProbe

/** An error reply of the API server; its message is the server's own text for the user. */
class ApiException(message: String) : IOException(message)

/**
 * The VPN service's HTTP API (JSON over HttpURLConnection). The base URL is the JVM system property
 * indra.api.base.url when it is set, else BuildConfig.INDRA_API_BASE_URL.
 */
class AppApi(
    val baseUrl: String = System.getProperty("indra.api.base.url") ?: BuildConfig.INDRA_API_BASE_URL
) {
    suspend fun activate(code: String, deviceId: String, deviceName: String): AppConfig {
        val json = call("POST", "/api/activate", null, JSONObject().put("code", code).put("device_id", deviceId).put("device_name", deviceName))
        val protocols = json.getJSONObject("protocols")
        return AppConfig(
            token = json.optString("token").takeIf { it.isNotBlank() },
            plan = plan(json.getJSONObject("plan")),
            protocols = protocols.keys().asSequence().associateWith { key ->
                val item = protocols.getJSONObject(key)
                ProtocolInfo(item.optBoolean("enabled"), item.optString("uri").takeIf { it.isNotBlank() }, item.optBoolean("provisioned"))
            },
            fallbackOrder = strings(json.optJSONArray("fallback_order") ?: JSONArray())
        )
    }

    suspend fun devices(token: String): DevicesPayload {
        val json = call("GET", "/api/devices", token)
        val array = json.getJSONArray("devices")
        return DevicesPayload(
            devices = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                DeviceInfo(item.getString("device_id"), item.optString("device_name"), item.optString("status"), item.optBoolean("this_device"))
            },
            plan = plan(json.getJSONObject("plan"))
        )
    }

    suspend fun logout(token: String, deviceId: String) {
        call("POST", "/api/devices/logout", token, JSONObject().put("device_id", deviceId))
    }

    suspend fun createPairing(token: String): PairingPayload {
        val json = call("POST", "/api/pairing", token, JSONObject())
        return PairingPayload(json.getString("pairing_code"), json.optString("expires_at").takeIf { it.isNotBlank() }, json.optInt("ttl_seconds"))
    }

    suspend fun plan(token: String): PlanInfo = plan(call("GET", "/api/plan", token).getJSONObject("plan"))

    /** Downloads [bytes] bytes from the server; the sample is what arrived and how long it took. */
    internal suspend fun download(token: String, bytes: Long): SpeedProbe = withContext(Dispatchers.IO) {
        val connection = open("GET", "/api/speedtest/download?bytes=$bytes", token)
        val started = System.currentTimeMillis()
        val received = checked(connection).inputStream.use { input -> input.copyTo(NullOutput) }
        SpeedProbe(received, System.currentTimeMillis() - started)
    }

    /** Uploads [bytes] bytes; the sample is what the server says it took and how long it took. */
    internal suspend fun upload(token: String, bytes: Long): SpeedProbe = withContext(Dispatchers.IO) {
        val connection = open("POST", "/api/speedtest/upload", token)
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bytes)
        val started = System.currentTimeMillis()
        connection.outputStream.use { output ->
            val chunk = ByteArray(64 * 1024)
            var left = bytes
            while (left > 0) {
                val size = minOf(left, chunk.size.toLong()).toInt()
                output.write(chunk, 0, size)
                left -= size
            }
        }
        val json = read(connection)
        SpeedProbe(json.getLong("received"), System.currentTimeMillis() - started)
    }

    private suspend fun call(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = open(method, path, token)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            read(connection)
        }

    private fun open(method: String, path: String, token: String?): HttpURLConnection =
        (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    private fun read(connection: HttpURLConnection): JSONObject =
        JSONObject(checked(connection).inputStream.bufferedReader().use { it.readText() })

    /** Turns an error reply into an ApiException with the server's "error" text. */
    private fun checked(connection: HttpURLConnection): HttpURLConnection {
        val status = connection.responseCode
        if (status !in 200..299) {
            val text = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
            throw ApiException(message?.takeIf { it.isNotBlank() } ?: "Ошибка сервера ($status)")
        }
        return connection
    }

    private fun plan(json: JSONObject) = PlanInfo(
        name = json.optString("name"),
        code = json.optString("code"),
        maxDevices = json.optInt("max_devices", 1),
        usedDevices = json.optInt("used_devices"),
        expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
        status = json.optString("status")
    )

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    private object NullOutput : java.io.OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
