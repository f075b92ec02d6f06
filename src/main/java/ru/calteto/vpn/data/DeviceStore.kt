/*
 * Persists the device identity, auth token, routing and DNS preferences, a traffic counter and the
 * last server config in one private SharedPreferences file. Each getter reads its key and falls
 * back to a default. Each setter writes through apply(), which updates the in-memory values at
 * once and writes to disk in the background. Structured values (app rules, domain rules, cached
 * config) are stored as JSON strings, and their readers absorb parse errors by returning defaults
 * or null. Several readers and writers normalise values, so what comes back may differ from what
 * was saved.
 */
package ru.calteto.vpn.data

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class DeviceStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("indra_app", Context.MODE_PRIVATE)

    /**
     * Prefers the ANDROID_ID-based value: when it exists and differs from the saved one, it
     * overwrites it, so an id first stored as a random UUID is replaced once ANDROID_ID becomes
     * usable. Without ANDROID_ID the saved value is kept, and only when neither exists is a random
     * UUID created and stored.
     */
    fun deviceId(): String {
        val saved = prefs.getString("device_id", null)
        val stable = stableAndroidDeviceId()
        if (stable != null && saved != stable) {
            prefs.edit().putString("device_id", stable).apply()
            return stable
        }
        if (saved != null) return saved

        val value = stable ?: UUID.randomUUID().toString()
        prefs.edit().putString("device_id", value).apply()
        return value
    }

    private fun stableAndroidDeviceId(): String? {
        // "9774d56d682e549c" is an ANDROID_ID shared by many devices, so it is not treated as unique
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        // The prefix keeps these ids distinct from the UUIDs that deviceId() generates, since a
        // UUID string never starts with "android-".
        return androidId?.let { "android-$it" }
    }

    fun token(): String? = prefs.getString("token", null)

    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    /**
     * On a store where the flags below are unset, the first three calls each set one flag, in the
     * order shown, clear the key and return null. After that, only "hysteria2", "vless" or "naive"
     * are returned, and any other stored text reads as null.
     */
    fun preferredProtocol(): String? {
        // Each migration flag clears the saved protocol once
        if (!prefs.getBoolean("route_auto_migration_72_h2", false)) {
            prefs.edit()
                .putBoolean("route_auto_migration_72_h2", true)
                .remove("preferred_protocol")
                .apply()
            return null
        }
        if (!prefs.getBoolean("route_auto_migration_75_fast_auto", false)) {
            prefs.edit()
                .putBoolean("route_auto_migration_75_fast_auto", true)
                .remove("preferred_protocol")
                .apply()
            return null
        }
        if (!prefs.getBoolean("route_auto_migration_97_h2_app_routing", false)) {
            prefs.edit()
                .putBoolean("route_auto_migration_97_h2_app_routing", true)
                .remove("preferred_protocol")
                .apply()
            return null
        }

        return prefs.getString("preferred_protocol", null)
            ?.takeIf { it == "hysteria2" || it == "vless" || it == "naive" }
    }

    /**
     * Passing null removes the key, which preferredProtocol() reports the same way as never having
     * chosen a protocol.
     */
    fun savePreferredProtocol(protocol: String?) {
        prefs.edit().apply {
            if (protocol == null) {
                remove("preferred_protocol")
            } else {
                putString("preferred_protocol", protocol)
            }
        }.apply()
    }

    /**
     * Reads as enabled when nothing has been saved.
     */
    fun splitTunnelingEnabled(): Boolean = prefs.getBoolean("split_tunneling_enabled", true)

    fun saveSplitTunnelingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("split_tunneling_enabled", enabled).apply()
    }

    fun appRoutingSettings(): AppRoutingSettings {
        // Falls back to AppRouteDefaults.rules when nothing is stored, when the JSON fails to
        // parse, or when no usable entry survives filtering. An explicitly saved empty list
        // therefore also reads back as the defaults.
        val rules = runCatching {
            val raw = prefs.getString("app_route_rules", null)
            if (raw == null) {
                AppRouteDefaults.rules
            } else {
                val array = JSONArray(raw)
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONObject(index) ?: return@mapNotNull null
                    val packageName = item.optString("package").trim()
                    // Blank package names are dropped, a missing "enabled" counts as enabled, and
                    // for duplicate packages the first entry wins. For example, [{"package":" a
                    // "},{"package":"a","enabled":false}] yields one rule "a" that is enabled.
                    if (packageName.isBlank()) null else AppRouteRule(
                        packageName = packageName,
                        enabled = item.optBoolean("enabled", true)
                    )
                }.distinctBy { it.packageName }.ifEmpty { AppRouteDefaults.rules }
            }
        }.getOrDefault(AppRouteDefaults.rules)

        // App routing reads as off and system apps as excluded unless saved otherwise; the mode
        // passes through AppRouteModes.normalize on both read and write.
        return AppRoutingSettings(
            enabled = prefs.getBoolean("app_routing_enabled", false),
            mode = AppRouteModes.normalize(prefs.getString("app_route_mode", null)),
            excludeSystemApps = prefs.getBoolean("app_route_exclude_system", true),
            rules = rules
        )
    }

    /**
     * Duplicate package names are dropped here too, keeping the first, before the rules are
     * written as a JSON array.
     */
    fun saveAppRoutingSettings(settings: AppRoutingSettings) {
        val array = JSONArray()
        settings.rules
            .distinctBy { it.packageName }
            .forEach { rule ->
                array.put(
                    JSONObject()
                        .put("package", rule.packageName)
                        .put("enabled", rule.enabled)
                )
            }

        prefs.edit()
            .putBoolean("app_routing_enabled", settings.enabled)
            .putString("app_route_mode", AppRouteModes.normalize(settings.mode))
            .putBoolean("app_route_exclude_system", settings.excludeSystemApps)
            .putString("app_route_rules", array.toString())
            .apply()
    }

    fun dnsMode(): String = DnsModes.normalize(prefs.getString("dns_mode", null))

    fun saveDnsMode(mode: String) {
        prefs.edit().putString("dns_mode", DnsModes.normalize(mode)).apply()
    }

    fun routingSettings(): RoutingSettings {
        val rules = runCatching {
            // No stored rules gives an empty list, not defaults, and a parse error also gives an
            // empty list.
            val raw = prefs.getString("routing_rules", null) ?: return@runCatching emptyList<DomainRouteRule>()
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Domains are trimmed and lowercased before de-duplication, so " Example.com" and
                // "example.com" collapse into the first of them; at most 30 rules are kept.
                val domain = item.optString("domain").trim().lowercase()
                if (domain.isBlank()) null else DomainRouteRule(domain, RouteRuleModes.normalize(item.optString("mode")))
            }.distinctBy { it.domain }.take(30)
        }.getOrDefault(emptyList())

        return RoutingSettings(
            russianServicesDirect = prefs.getBoolean("russian_services_direct", true),
            rules = rules
        )
    }

    /**
     * De-duplication and the 30-rule cap run on the raw domain text before lowercasing, so case
     * variants can both be stored and then collapse when routingSettings() reads them back.
     */
    fun saveRoutingSettings(settings: RoutingSettings) {
        val array = JSONArray()
        settings.rules
            .distinctBy { it.domain }
            .take(30)
            .forEach { rule ->
                array.put(
                    JSONObject()
                        .put("domain", rule.domain.trim().lowercase())
                        .put("mode", RouteRuleModes.normalize(rule.mode))
                )
            }

        prefs.edit()
            .putBoolean("russian_services_direct", settings.russianServicesDirect)
            .putString("routing_rules", array.toString())
            .apply()
    }

    /**
     * Negative values are clamped to 0 on both read and write.
     */
    fun totalTrafficBytes(): Long = prefs.getLong("total_traffic_bytes", 0L).coerceAtLeast(0L)

    fun saveTotalTrafficBytes(bytes: Long) {
        prefs.edit().putLong("total_traffic_bytes", bytes.coerceAtLeast(0L)).apply()
    }

    /**
     * Returns null when nothing is cached, when the JSON is malformed, or when "plan" or
     * "protocols" is missing. "fallback_order" is optional and reads as an empty list.
     */
    fun cachedConfig(): AppConfig? {
        val raw = prefs.getString("cached_config", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // saveCachedConfig writes JSONObject.NULL for a missing expiry, and optString reads
            // that back as the text "null", which the expiresAt filter turns back into null.
            val planJson = json.getJSONObject("plan")
            val protocolJson = json.getJSONObject("protocols")
            val fallbackJson = json.optJSONArray("fallback_order")

            // saveCachedConfig does not store the first AppConfig argument, so a cached config
            // always comes back with null there.
            AppConfig(
                null,
                plan = PlanInfo(
                    name = planJson.optString("name", "Premium"),
                    code = planJson.optString("code"),
                    maxDevices = planJson.optInt("max_devices", 1),
                    usedDevices = planJson.optInt("used_devices", 1),
                    expiresAt = planJson.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                    status = planJson.optString("status", "active")
                ),
                protocols = protocolJson.keys().asSequence().associateWith { key ->
                    val item = protocolJson.getJSONObject(key)
                    // A blank uri becomes null, which matches saveCachedConfig writing "" for a
                    // null uri.
                    ProtocolInfo(
                        enabled = item.optBoolean("enabled", false),
                        uri = item.optString("uri").takeIf { it.isNotBlank() },
                        provisioned = item.optBoolean("provisioned", false)
                    )
                },
                fallbackOrder = fallbackJson?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            )
        }.getOrNull()
    }

    fun saveCachedConfig(config: AppConfig) {
        val protocols = JSONObject()
        config.protocols.forEach { (key, value) ->
            protocols.put(
                key,
                JSONObject()
                    .put("enabled", value.enabled)
                    .put("uri", value.uri ?: "")
                    .put("provisioned", value.provisioned)
            )
        }

        val fallback = JSONArray()
        config.fallbackOrder.forEach { fallback.put(it) }

        val plan = JSONObject()
            .put("name", config.plan.name)
            .put("code", config.plan.code)
            .put("max_devices", config.plan.maxDevices)
            .put("used_devices", config.plan.usedDevices)
            .put("expires_at", config.plan.expiresAt ?: JSONObject.NULL)
            .put("status", config.plan.status)

        prefs.edit().putString(
            "cached_config",
            JSONObject()
                .put("plan", plan)
                .put("protocols", protocols)
                .put("fallback_order", fallback)
                .toString()
        ).apply()
    }

    /**
     * Only the token and the cached config are removed; the device id, protocol, routing, DNS and
     * traffic values remain.
     */
    fun clear() {
        prefs.edit().remove("token").remove("cached_config").apply()
    }
}
