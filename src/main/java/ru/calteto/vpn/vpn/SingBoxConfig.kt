/*
 * Turns the app's protocol list and the user's routing choices into one pretty-printed JSON
 * configuration string, or null when no usable protocol exists. build picks a protocol through
 * primaryProtocol and parses its URI through protocolOutbound and the per-scheme parsers. It may
 * add a second outbound for video traffic, then puts together the DNS servers, an ordered list of
 * route rules, the outbounds, a single TUN inbound and, in fake-IP mode, a cache section. The rule
 * helpers return a new JSONObject on each call, so build can add fields with put without changing
 * other rules. The object keeps no mutable state.
 */
package ru.calteto.vpn.vpn

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRouteModes
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DnsModes
import ru.calteto.vpn.data.DomainRouteRule
import ru.calteto.vpn.data.ProtocolInfo
import ru.calteto.vpn.data.RouteRuleModes
import ru.calteto.vpn.data.RoutingSettings

object SingBoxConfig {
    private const val BootstrapDnsTag = "yandex-bootstrap-dns"
    private const val FakeIpDnsTag = "indra-fakeip-dns"
    /**
     * Tag of the optional second outbound; build uses it in rules only when that outbound exists,
     * and otherwise sends the same traffic to "proxy".
     */
    private const val YoutubeProxyTag = "youtube-proxy"

    fun build(
        config: AppConfig,
        preferredProtocol: String? = null,
        splitTunnelingEnabled: Boolean = true,
        dnsMode: String = DnsModes.Proxy,
        routingSettings: RoutingSettings = RoutingSettings(),
        appRoutingSettings: AppRoutingSettings = AppRoutingSettings(),
    ): String? {
        // Returns null when no protocol is enabled with a non-blank URI; the app routing settings
        // passed here are ignored by the overload at 260.
        val (selectedKey, protocol) = primaryProtocol(config, preferredProtocol, appRoutingSettings) ?: return null
        val rawUri = protocol.uri ?: return null
        // The hysteria2 flag switches the real DNS server to UDP in realDnsServer.
        val isHysteria2 = rawUri.startsWith("hysteria2://")
        val isNaive = rawUri.startsWith("naive://")
        val proxyTag = "proxy"
        // Null here means the scheme is unsupported or the URI lacks user info or a host, and the
        // whole build then yields null.
        val outbound = protocolOutbound(rawUri, proxyTag) ?: return null
        val youtubeOutbound = youtubeProxyOutbound(config, selectedKey)
        val youtubeOutboundTag = if (youtubeOutbound != null) YoutubeProxyTag else proxyTag
        val normalizedDnsMode = DnsModes.normalize(dnsMode)
        // Example: enabled, rules [" com.a ", "com.a", disabled "com.b"] gives ["com.a"], so
        // appRoutingEnabled is true.
        val appPackages = if (appRoutingSettings.enabled) {
            selectedAppPackages(appRoutingSettings)
        } else {
            emptyList()
        }
        val appRoutingEnabled = appPackages.isNotEmpty()
        // Bypass mode needs both at least one package and the SelectedProxy mode; in that mode
        // only the listed packages are proxied and the route's final outbound is "direct".
        val useAppBypass = appRoutingEnabled &&
            AppRouteModes.normalize(appRoutingSettings.mode) == AppRouteModes.SelectedProxy
        val autoDetectInterface = useAppBypass
        val dnsServers = dnsServers(isHysteria2, isNaive, normalizedDnsMode, useAppBypass)
        // dnsServers always puts the real DNS server at index 0, so this is RealDnsTag and the DNS
        // object's final points at it.
        val finalDnsTag = dnsServers.getJSONObject(0).getString("tag")
        val forceProxy = useAppBypass
        val routeRules = JSONArray()
        // The two branches put sniff and DNS hijack in opposite order; only the non-bypass branch
        // blocks STUN and one fixed domain suffix.
        if (useAppBypass) {
            routeRules.put(dnsHijackRule())
            routeRules.put(sniffRouteRule())
            routeRules.put(proxyRouteRule().put("package_name", stringArray(appPackages)))
        } else {
            routeRules.put(sniffRouteRule())
            routeRules.put(dnsHijackRule())
            routeRules.put(blockRouteRule().put("protocol", "stun"))
            routeRules.put(
                blockRouteRule()
                    .put("domain_suffix", JSONArray().put("cloudflare-dns.com")),
            )
        }
        // With app routing off, UDP port 443 and QUIC for the video packages and domains are
        // blocked. Example: app routing enabled in a mode other than SelectedProxy skips these
        // blocks but still routes video traffic to youtubeOutboundTag.
        if (!appRoutingEnabled) {
            routeRules.put(blockRouteRule().put("network", "udp").put("port", 443))
        }
        if (!appRoutingEnabled) {
            routeRules.put(blockRouteRule().put("protocol", "quic").put("package_name", youtubePackageNames()))
        }
        if (!useAppBypass) {
            // Sends the video packages to the second outbound, or to "proxy" when
            // youtubeProxyOutbound returned null.
            routeRules.put(proxyRouteRule(youtubeOutboundTag).put("package_name", youtubePackageNames()))
        }
        if (!appRoutingEnabled) {
            routeRules.put(
                blockRouteRule()
                    .put("protocol", "quic")
                    .put("domain_suffix", googleVideoDomainSuffixes()),
            )
        }
        if (!useAppBypass) {
            routeRules.put(proxyRouteRule(youtubeOutboundTag).put("domain_suffix", googleVideoDomainSuffixes()))
        }
        // Proxy-mode domain rules are always added; direct-mode ones are skipped in bypass mode.
        appendDomainRouteRules(routeRules, routingSettings.rules, RouteRuleModes.Proxy)
        if (!forceProxy) {
            appendDomainRouteRules(routeRules, routingSettings.rules, RouteRuleModes.Direct)
        }
        // Private IPs, the fixed CIDR list and local domain suffixes go direct only when split
        // tunneling is on.
        if (splitTunnelingEnabled) {
            routeRules.put(directRouteRule().put("ip_is_private", true))
            routeRules.put(
                directRouteRule().put(
                    "ip_cidr",
                    localIpCidrs(),
                ),
            )
            routeRules.put(
                directRouteRule().put(
                    "domain_suffix",
                    localDomainSuffixes(),
                ),
            )
        }
        // The same condition guards the rule_set declaration at 112, so a rule naming the rule set
        // is only emitted together with its definition.
        if (routingSettings.russianServicesDirect && !forceProxy) {
            routeRules.put(directRouteRule().put("domain_suffix", russianDomainSuffixes()))
            routeRules.put(directRouteRule().put("rule_set", JSONArray().put("")))
        }

        // auto_detect_interface is set only in bypass mode.
        val routeObject = JSONObject()
            .put("rules", routeRules)
            .put("auto_detect_interface", autoDetectInterface)
            .put("final", if (useAppBypass) "direct" else proxyTag)
        if (routingSettings.russianServicesDirect && !forceProxy) {
            routeObject.put("rule_set", JSONArray().put(localRuleSet("", "")))
        }

        // Both DNS lookups and the route use IPv4 only, through the ipv4_only strategy.
        val dnsObject = JSONObject()
            .put("servers", dnsServers)
            .put("final", finalDnsTag)
            .put("strategy", "ipv4_only")
        // In fake-IP mode, the listed query types are rejected and the others named are answered
        // by the fakeip server, with TTL 1 and caching turned off.
        if (normalizedDnsMode == DnsModes.FakeIp) {
            dnsObject.put(
                "rules",
                JSONArray()
                    .put(
                        rejectDnsQueryTypes("HTTPS", ""),
                    )
                    .put(
                        JSONObject()
                            .put("query_type", JSONArray().put("").put("AAAA"))
                            .put("action", "route")
                            .put("server", FakeIpDnsTag)
                            .put("rewrite_ttl", 1)
                            .put("disable_cache", true),
                    ),
            )
        }

        // The tags "direct" and "block" match the outbounds named by directRouteRule and
        // blockRouteRule; the selected protocol is always first, and the second outbound, when
        // present, is last.
        val outbounds = JSONArray()
            .put(outbound)
            .put(
                JSONObject()
                    .put("type", "direct")
                    .put("tag", "direct"),
            )
            .put(
                JSONObject()
                    .put("type", "block")
                    .put("tag", "block"),
            )

        if (youtubeOutbound != null) {
            outbounds.put(youtubeOutbound)
        }

        val tunInbound = JSONObject()
            .put("type", "")
            .put("tag", "")
            .put("interface_name", "indra0")
            .put("address", JSONArray().put(""))
            .put("auto_route", true)
            .put("strict_route", true)
            .put("stack", "gvisor")

        val root = JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", dnsObject)
            .put("inbounds", JSONArray().put(tunInbound))
            .put("outbounds", outbounds)
            .put("route", routeObject)

        // Pairs with the fakeip server added by dnsServers; the cache file is only declared in
        // fake-IP mode.
        if (normalizedDnsMode == DnsModes.FakeIp) {
            root.put(
                "experimental",
                JSONObject()
                    .put(
                        "cache_file",
                        JSONObject()
                            .put("enabled", true)
                            .put("path", "cache.db")
                            .put("store_fakeip", true),
                    ),
            )
        }

        // Serialized with two-space indentation.
        return root.toString(2)
    }

    /**
     * Order is relied on by build: index 0 is the real server, index 1 the bootstrap server, and
     * index 2 the fakeip server, present only when dnsMode is FakeIp; dnsMode is expected already
     * normalized.
     */
    private fun dnsServers(
        isHysteria2: Boolean,
        isNaive: Boolean,
        dnsMode: String,
        forceDirect: Boolean,
    ): JSONArray {
        val servers = JSONArray()
            .put(realDnsServer(isHysteria2, isNaive, dnsMode, forceDirect))
            .put(bootstrapDnsServer())
        if (dnsMode == DnsModes.FakeIp) {
            servers.put(
                JSONObject()
                    .put("tag", FakeIpDnsTag)
                    .put("type", "fakeip")
                    .put("inet4_range", ""),
            )
        }
        return servers
    }

    /**
     * Example: a vless protocol in Proxy mode without bypass gives TCP through the "proxy" detour;
     * a hysteria2 protocol in Direct mode gives UDP with no detour.
     */
    private fun realDnsServer(
        isHysteria2: Boolean,
        isNaive: Boolean,
        dnsMode: String,
        forceDirect: Boolean,
    ): JSONObject =
        JSONObject()
            .put("tag", RealDnsTag)
            .put(
                "type",
                if (isHysteria2 || forceDirect) {
                    "udp"
                } else {
                    "tcp"
                },
            )
            .put("server", "")
            .put("server_port", 53)
            .apply {
                if (dnsMode != DnsModes.Direct && !forceDirect) {
                    put("detour", "proxy")
                }
            }

    /**
     * Has no detour; naiveOutbound names this tag as its domain resolver.
     */
    private fun bootstrapDnsServer(): JSONObject =
        JSONObject()
            .put("tag", BootstrapDnsTag)
            .put("type", "udp")
            .put("server", "")
            .put("server_port", 53)

    /**
     * A preferred key wins only if its protocol is enabled with a non-blank URI. Otherwise keys
     * are tried in fallbackOrder, then the remaining map keys in iteration order. Example:
     * fallbackOrder ["vless"], both hysteria2 and vless enabled, preferred "naive" absent →
     * ("vless", info).
     */
    fun primaryProtocol(
        config: AppConfig,
        preferredProtocol: String? = null,
    ): Pair<String, ProtocolInfo>? {
        preferredProtocol?.let { key ->
            val protocol = config.protocols[key]
            if (protocol?.enabled == true && !protocol.uri.isNullOrBlank()) {
                return key to protocol
            }
        }
        val keys = config.fallbackOrder + config.protocols.keys.filterNot { config.fallbackOrder.contains(it) }
        return keys.firstNotNullOfOrNull { key ->
            val protocol = config.protocols[key]
            if (protocol?.enabled == true && !protocol.uri.isNullOrBlank()) {
                key to protocol
            } else {
                null
            }
        }
    }

    /**
     * Delegates unchanged; appRoutingSettings does not affect the choice.
     */
    fun primaryProtocol(
        config: AppConfig,
        preferredProtocol: String? = null,
        @Suppress("UNUSED_PARAMETER") appRoutingSettings: AppRoutingSettings,
    ): Pair<String, ProtocolInfo>? = primaryProtocol(config, preferredProtocol)

    /**
     * Prefix matching is case-sensitive, and any other scheme yields null.
     */
    private fun protocolOutbound(uri: String, tag: String): JSONObject? = when {
        uri.startsWith("hysteria2://") -> hysteria2Outbound(uri, tag)
        uri.startsWith("vless://") -> vlessOutbound(uri, tag)
        uri.startsWith("naive://") -> naiveOutbound(uri, tag)
        else -> null
    }

    /**
     * No second outbound when hysteria2 is already selected. Otherwise the first of hysteria2 or
     * vless that differs from the selection and is enabled with a URI is parsed. Example: selected
     * naive, hysteria2 disabled, vless enabled → vless tagged YoutubeProxyTag.
     */
    private fun youtubeProxyOutbound(config: AppConfig, selectedKey: String): JSONObject? {
        if (selectedKey == "hysteria2") return null
        val youtubeKey = listOf("hysteria2", "vless").firstOrNull { key ->
            key != selectedKey && config.protocols[key]?.enabled == true && !config.protocols[key]?.uri.isNullOrBlank()
        } ?: return null
        val uri = config.protocols[youtubeKey]?.uri ?: return null
        return protocolOutbound(uri, YoutubeProxyTag)
    }

    /**
     * The decoded user info is the password, and a blank one gives null. URI(uri) throws
     * URISyntaxException on malformed input, and this propagates out of build.
     */
    private fun hysteria2Outbound(uri: String, tag: String): JSONObject? {
        val parsed = URI(uri)
        val address = parsed.rawUserInfo?.decode().orEmpty()
        if (address.isBlank()) return null
        val params = parsed.queryParams()
        return JSONObject()
            .put("type", "hysteria2")
            .put("tag", tag)
            .put("server", entryHost(parsed.host ?: return null))
            .put("server_port", parsed.portOrDefault(443))
            .put("password", address)
            .put("tls", JSONObject().put("enabled", true).put("server_name", params[""] ?: parsed.host))
    }

    /**
     * The decoded user info is the uuid. flow is copied only when non-blank, and a tls object with
     * utls and reality is added only when security equals "reality"; otherwise the outbound has no
     * tls key.
     */
    private fun vlessOutbound(uri: String, tag: String): JSONObject? {
        val parsed = URI(uri)
        val uuid = parsed.rawUserInfo?.decode().orEmpty()
        if (uuid.isBlank()) return null
        val params = parsed.queryParams()
        return JSONObject()
            .put("type", "vless")
            .put("tag", tag)
            .put("server", entryHost(parsed.host ?: return null))
            .put("server_port", parsed.portOrDefault(443))
            .put("uuid", uuid)
            .apply {
                params["flow"]?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                if (params["security"] == "reality") {
                    put(
                        "tls",
                        JSONObject()
                            .put("enabled", true)
                            .put("server_name", params[""] ?: parsed.host)
                            .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                            .put(
                                "reality",
                                JSONObject()
                                    .put("enabled", true)
                                    .apply {
                                        params[""]?.let { put("public_key", it) }
                                        params[""]?.let { put("short_id", it) }
                                    },
                            ),
                    )
                }
            }
    }

    /**
     * User info is split into at most two parts, username then password, and both must be
     * non-blank. The default port is 9445. The server's hostname is resolved through the bootstrap
     * DNS tag.
     */
    private fun naiveOutbound(uri: String, tag: String): JSONObject? {
        val parsed = URI(uri)
        val creds = parsed.rawUserInfo?.decode().orEmpty().split(*charArrayOf(), limit = 2)
        val username = creds.getOrElse(0) { "" }
        val password = creds.getOrElse(1) { "" }
        if (username.isBlank() || password.isBlank()) return null
        val params = parsed.queryParams()
        return JSONObject()
            .put("type", "naive")
            .put("tag", tag)
            .put("server", entryHost(parsed.host ?: return null))
            .put("server_port", parsed.portOrDefault(9445))
            .put("username", username)
            .put("password", password)
            .put("quic", false)
            .put("domain_resolver", JSONObject().put("server", BootstrapDnsTag).put("strategy", "ipv4_only"))
            .put("tls", JSONObject().put("enabled", true).put("server_name", params[""] ?: parsed.host))
    }

    private fun URI.portOrDefault(default: Int): Int = if (port > 0) port else default

    /**
     * Only a host equal to the fixed value, ignoring case, is replaced; every other host passes
     * through unchanged.
     */
    private fun entryHost(host: String): String =
        if (host.equals("", ignoreCase = true)) {
            ""
        } else {
            host
        }

    private fun directRouteRule(): JSONObject =
        JSONObject()
            .put("action", "route")
            .put("outbound", "direct")

    private fun sniffRouteRule(): JSONObject =
        JSONObject()
            .put("inbound", JSONArray().put(""))
            .put("action", "sniff")

    private fun dnsHijackRule(): JSONObject =
        JSONObject()
            .put("protocol", "dns")
            .put("action", "hijack-dns")

    private fun rejectDnsQueryTypes(vararg queryTypes: String): JSONObject =
        JSONObject()
            .put("query_type", JSONArray(queryTypes.toList()))
            .put("action", "reject")

    /**
     * The default outbound "proxy" matches proxyTag in build and the tag of the selected outbound.
     */
    private fun proxyRouteRule(outbound: String = "proxy"): JSONObject =
        JSONObject()
            .put("action", "route")
            .put("outbound", outbound)

    private fun blockRouteRule(): JSONObject =
        JSONObject()
            .put("action", "route")
            .put("outbound", "block")

    /**
     * Domains are filtered by normalized mode, trimmed, lowercased, stripped of blanks and
     * de-duplicated. Each non-empty list yields two rules, exact domain then domain_suffix.
     * Example: [" Example.COM " proxy, "example.com" proxy, "x.org" direct] with mode Proxy →
     * ["example.com"] in both rules.
     */
    private fun appendDomainRouteRules(routeRules: JSONArray, rules: List<DomainRouteRule>, mode: String) {
        val domains = rules
            .filter { RouteRuleModes.normalize(it.mode) == mode }
            .map { it.domain.trim().lowercase() }
            .filter { it.isNotBlank() }
            .distinct()
        if (domains.isEmpty()) return

        val domainArray = JSONArray()
        val domainSuffixArray = JSONArray()
        domains.forEach { domain ->
            domainArray.put(domain)
            domainSuffixArray.put(domain)
        }
        routeRules.put(domainRouteRule(mode, "domain", domainArray))
        routeRules.put(domainRouteRule(mode, "domain_suffix", domainSuffixArray))
    }

    /**
     * Any mode that does not normalize to Direct is routed to "proxy".
     */
    private fun domainRouteRule(mode: String, field: String, domains: JSONArray): JSONObject =
        (if (RouteRuleModes.normalize(mode) == RouteRuleModes.Direct) {
            directRouteRule()
        } else {
            proxyRouteRule()
        })
            .put(field, domains)

    /**
     * Enabled rules only, trimmed, non-blank and de-duplicated; letter case is kept.
     */
    private fun selectedAppPackages(settings: AppRoutingSettings): List<String> =
        settings.rules
            .filter { rule -> rule.enabled }
            .map { rule -> rule.packageName.trim() }
            .filter { packageName -> packageName.isNotBlank() }
            .distinct()

    /**
     * Keeps the order of values.
     */
    private fun stringArray(values: List<String>): JSONArray = JSONArray().apply {
        values.forEach { put(it) }
    }

    /**
     * Declares a local binary rule-set file under the given tag and path.
     */
    private fun localRuleSet(tag: String, path: String): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("type", "local")
            .put("format", "binary")
            .put("path", path)

    /**
     * CIDR ranges used by the split-tunneling direct rule.
     */
    private fun localIpCidrs(): JSONArray =
        JSONArray()
            .put("0.0.0.0/8")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("::1/128")
            .put("")
            .put("")
            .put("")

    /**
     * Domain suffixes used by the split-tunneling direct rule.
     */
    private fun localDomainSuffixes(): JSONArray =
        JSONArray()
            .put("local")
            .put("")
            .put("home.arpa")
            .put("localhost")
            .put("localdomain")

    private fun russianDomainSuffixes(): JSONArray =
        JSONArray()
            .put("")
            .put("")
            .put("")

    /**
     * Used both for the QUIC block rule and for routing to the video outbound.
     */
    private fun googleVideoDomainSuffixes(): JSONArray =
        JSONArray()
            .put("doubleclick.net")
            .put("google.com")
            .put("google.ru")
            .put("googleadservices.com")
            .put("googleapis.com")
            .put("googleusercontent.com")
            .put("googlesyndication.com")
            .put("googletagservices.com")
            .put("googlevideo.com")
            .put("gstatic.com")
            .put("")
            .put("")
            .put("")
            .put("")
            .put("youtube.com")
            .put("youtube-nocookie.com")
            .put("")
            .put("")
            .put("")

    /**
     * Package names that the video block and routing rules match against.
     */
    private fun youtubePackageNames(): JSONArray =
        JSONArray()
            .put("com.google.android.youtube")
            .put("com.google.android.apps.youtube.music")
            .put("com.google.android.youtube.tv")
            .put("com.google.android.apps.youtube.kids")

    private const val RealDnsServer = ""
    /**
     * Becomes the tag of the first DNS server and therefore the DNS final server.
     */
    private const val RealDnsTag = "yandex-dns"
    private const val EntryIp = ""
    private const val EntryDomain = ""
    private const val GeoIpRuRuleSet = ""

    /**
     * A null query gives an empty map. Keys and values are URL-decoded, a missing value becomes
     * "", and for duplicate keys associate keeps the last one.
     */
    private fun URI.queryParams(): Map<String, String> =
        rawQuery
            ?.split(*charArrayOf())
            ?.filter { it.isNotBlank() }
            ?.associate {
                val parts = it.split(*charArrayOf(), limit = 2)
                parts[0].decode() to parts.getOrElse(1) { "" }.decode()
            }
            .orEmpty()

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed percent
     * escape.
     */
    private fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
}
