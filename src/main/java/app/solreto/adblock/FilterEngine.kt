package app.solreto.adblock

/**
 * Motor de filtrado estilo uBlock Origin para red + cosmética.
 *
 *  - Listas de hosts (0.0.0.0 host / ||dominio^).
 *  - Reglas de red con comodines *, ^ y ancladores ||, |.
 *  - Excepciones @@ (globales y por opciones de documento/elementos).
 *  - Opciones: third-party/first-party, domain=, $document, $doc,
 *    $elemhide/$ehide, $generichide/$ghide (desactivar cosmética genérica).
 *  - Cosmética ## / #@# de dominio, entidad (example.*) y genérica.
 */
class FilterEngine {

    var networkRuleCount = 0
        private set
    var cosmeticRuleCount = 0
        private set

    // --- Red ---
    private val blockedHosts = HashSet<String>()
    private val blockedHostsThirdParty = HashSet<String>() // ||host$third-party
    private val block = TokenIndex()
    private val allow = TokenIndex()

    // --- Cosmética ---
    private val documentAllowHosts = HashSet<String>() // @@...$doc
    private val genericHideOffHosts = HashSet<String>() // @@...$ghide
    private val elemHideOffHosts = HashSet<String>()    // @@...$elemhide/$doc
    private val genericHide = LinkedHashSet<String>()   // ## genéricas
    private val genericHideExceptions = HashSet<String>() // #@# genéricas
    private val domainHide = HashMap<String, MutableList<String>>()
    private val domainHideExceptions = HashMap<String, MutableSet<String>>()

    fun addList(text: String) {
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line[0] == '!' || line[0] == '[') continue
            try { addLine(line) } catch (_: Exception) { /* línea inválida: se ignora */ }
        }
    }

    private fun addLine(line: String) {
        // Archivo de hosts.
        if (line[0] == '0' || line[0] == '1' || line[0] == '#') {
            // Comentario de archivo de hosts.
            if (line[0] == '#' && !line.startsWith("##") && !line.startsWith("#@#")) return
            HOSTS_LINE.matchEntire(line)?.let {
                val host = it.groupValues[1].lowercase()
                if (host !in LOCAL_HOSTS) {
                    blockedHosts.add(host)
                    networkRuleCount++
                }
                return
            }
        }

        val sep = cosmeticSeparator(line)
        if (sep != null) {
            addCosmetic(line, sep.first, sep.second)
            return
        }
        addNetwork(line)
    }

    /** Separadores cosméticos (orden: desambiguación de prefijos). */
    private fun cosmeticSeparator(line: String): Pair<Int, String>? {
        if (line.indexOf('#') < 0) return null
        for (sep in listOf("#@#", "##", "#?#", "#@?#", "#$#", "#@$#", "#%#", "#@%#", "#$?#")) {
            val i = line.indexOf(sep)
            if (i >= 0) return i to sep
        }
        return null
    }

    private fun addCosmetic(line: String, idx: Int, sep: String) {
        if (sep != "##" && sep != "#@#") return // variantes avanzadas: fuera del selector nativo
        val domains = line.substring(0, idx)
        val selector = line.substring(idx + sep.length).trim()
        if (selector.isEmpty() || selector.startsWith("+js(")) return
        // Selectores con sintaxis de extensión: se omiten.
        if (UNSUPPORTED_SELECTOR.any { selector.contains(it) }) return
        val domainList = domains.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val included = domainList.filter { !it.startsWith("~") }
        val isException = sep == "#@#"
        when {
            domainList.isEmpty() -> {
                if (isException) genericHideExceptions.add(selector) else genericHide.add(selector)
            }
            included.isEmpty() -> return // solo exclusiones: se omite
            else -> for (d in included) {
                val key = d.removeSuffix(".*")
                if (isException) {
                    domainHideExceptions.getOrPut(key) { HashSet() }.add(selector)
                } else {
                    domainHide.getOrPut(key) { ArrayList() }.add(selector)
                }
            }
        }
        cosmeticRuleCount++
    }

    private fun addNetwork(rawLine: String) {
        var line = rawLine
        val isAllow = line.startsWith("@@")
        if (isAllow) line = line.substring(2)
        // Expresiones regulares crudas: troceamos por opciones pero no las traducimos.
        if (line.startsWith("/") && line.length > 2 && line.lastIndexOf('/') > 0 && !line.contains('$') &&
            line.endsWith("/")
        ) {
            return // /regex/ sin opciones: ignorada
        }

        val dollar = findOptionsSeparator(line)
        val pattern: String
        val optionsStr: String
        if (dollar >= 0) {
            pattern = line.substring(0, dollar)
            optionsStr = line.substring(dollar + 1)
        } else {
            pattern = line
            optionsStr = ""
        }
        if (pattern.startsWith("/") && pattern.endsWith("/") && pattern.length > 2) return // regex pura

        var thirdParty: Boolean? = null
        var matchCase = false
        var docAllow = false
        var elemHideOff = false
        var genericHideOff = false
        // $popup/$popunder o alguna opción de tipo (también negada).
        var popupAffected = false
        // Ningún tipo positivo ni $important/$all/$redirect/$rewrite.
        var popupOnly = true
        var includeDomains: List<String>? = null
        var excludeDomains: List<String>? = null

        if (optionsStr.isNotEmpty()) {
            for (token in optionsStr.split(',')) {
                val t = token.trim()
                val name = t.substringBefore('=').lowercase()
                when {
                    name == "third-party" || name == "3p" -> thirdParty = true
                    name == "~third-party" || name == "first-party" || name == "1p" || name == "~3p" || name == "strict1p" ->
                        thirdParty = false
                    name == "popup" || name == "popunder" -> popupAffected = true
                    name == "document" || name == "doc" -> if (isAllow) docAllow = true else return
                    name == "elemhide" || name == "ehide" -> if (isAllow) elemHideOff = true else return
                    name == "generichide" || name == "ghide" -> if (isAllow) genericHideOff = true else return
                    name == "match-case" -> matchCase = true
                    name == "domain" || name == "from" -> {
                        val list = t.substringAfter('=').split('|').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                        includeDomains = list.filter { !it.startsWith("~") }.map { it.removeSuffix(".*") }.takeIf { it.isNotEmpty() }
                        excludeDomains = list.filter { it.startsWith("~") }.map { it.substring(1).removeSuffix(".*") }.takeIf { it.isNotEmpty() }
                    }
                    name == "redirect" || name == "important" || name == "all" || name == "rewrite" -> popupOnly = false
                    name == "method" || name == "~method" -> { /* se ignora */ }
                    // Opciones no soportadas: omitir regla.
                    name == "inline-font" || name == "header" || name == "specifichide" || name == "webrtc" ||
                        name == "redirect-rule" || name == "inline-script" || name == "removeparam" ||
                        name == "genericblock" || name == "urlskip" || name == "queryprune" ||
                        name == "ipaddress" || name == "csp" || name == "sitekey" || name == "to" ||
                        name == "cname" || name == "empty" || name == "shide" || name == "urltransform" ||
                        name == "replace" || name == "uritransform" || name == "permissions" ||
                        name == "denyallow" || name == "badfilter" -> return
                    // Opciones de tipo; el resto de opciones desconocidas se ignoran.
                    name.removePrefix("~") in TYPE_OPTIONS -> {
                        popupAffected = true
                        if (!name.startsWith("~")) popupOnly = false
                    }
                }
            }
        }

        // --- El resto son reglas de petición. ---
        // $popup (o solo tipos negados) sin tipo de petición positivo: se omite.
        if (popupAffected && popupOnly && optionsStr.contains("popup")) return

        val hostOnly = HOST_ONLY.matchEntire(pattern)
        val hostFast = hostOnly?.groupValues?.get(1)?.lowercase()

        if (isAllow) {
            if (docAllow || elemHideOff || genericHideOff) {
                val targets = hostFast?.let { listOf(it) } ?: (includeDomains ?: emptyList())
                for (d in targets) {
                    if (docAllow) documentAllowHosts.add(d)
                    if (elemHideOff || docAllow) elemHideOffHosts.add(d)
                    if (genericHideOff) genericHideOffHosts.add(d)
                }
                return
            }
        } else {
            if (hostFast != null && includeDomains == null && excludeDomains == null) {
                if (thirdParty == true) blockedHostsThirdParty.add(hostFast)
                else if (thirdParty == null) blockedHosts.add(hostFast) else {
                    block.add(NetRule.from(pattern, false, thirdParty, includeDomains, excludeDomains) ?: return)
                    networkRuleCount++
                    return
                }
                networkRuleCount++
                return
            }
        }

        // Resto de reglas: índice por token.
        val broadDomain = includeDomains != null
        if (pattern.isNotEmpty() && pattern != "*" && pattern != "|" && pattern != "||" || broadDomain) {
            val rule = NetRule.from(pattern, matchCase, thirdParty, includeDomains, excludeDomains) ?: return
            (if (isAllow) allow else block).add(rule)
            networkRuleCount++
        }
    }

    /** Última $ (no en la posición 0) que parezca el inicio de las opciones. */
    private fun findOptionsSeparator(line: String): Int {
        var i = line.lastIndexOf('$')
        while (i > 0) {
            val after = line.substring(i + 1)
            // Las opciones empiezan por letra, '~', '1' o '3'.
            if (after.isEmpty()) return i
            if (after[0].isLetter() || after[0] == '~' || after[0] == '1' || after[0] == '3') return i
            i = line.lastIndexOf('$', i - 1)
        }
        return -1
    }

    // --- Consulta de red ---

    fun shouldBlock(url: String, pageUrl: String?): Boolean {
        val lower = url.lowercase()
        if (!lower.startsWith("http")) return false
        val host = hostOf(lower) ?: return false
        val pageHost = pageUrl?.lowercase()?.let { hostOf(it) }
        val thirdParty = pageHost != null && baseDomain(host) != baseDomain(pageHost)
        if (pageHost != null && matchesHostSet(pageHost, documentAllowHosts)) return false
        val ctx = MatchContext(url, lower, host, pageHost, thirdParty)
        val blocked = matchesHostSet(host, blockedHosts) ||
            (thirdParty && matchesHostSet(host, blockedHostsThirdParty)) ||
            block.match(ctx) != null
        if (!blocked) return false
        return allow.match(ctx) == null
    }

    // --- Consulta cosmética ---

    /** CSS compuesta para inyectar al abrir un artículo. */
    fun cosmeticCss(pageUrl: String): String {
        val specific = specificCss(pageUrl)
        // replacesGeneric: la CSS específica ya incluye (o anula) la genérica.
        return if (specific.replacesGeneric) specific.css else genericCss() + specific.css
    }

    fun genericCss(): String = toCss(genericHide.filter { it !in genericHideExceptions })

    data class SpecificCss(val css: String, val replacesGeneric: Boolean)

    fun specificCss(pageUrl: String): SpecificCss {
        val lower = pageUrl.lowercase()
        val host = hostOf(lower) ?: return SpecificCss("", false)
        if (matchesHostSet(host, elemHideOffHosts)) return SpecificCss("", true)

        val selectors = LinkedHashSet<String>()
        val exceptions = HashSet<String>()
        // host y sus sufijos.
        var h = host
        while (true) {
            domainHideExceptions[h]?.let(exceptions::addAll)
            domainHide[h]?.let(selectors::addAll)
            val dot = h.indexOf('.')
            if (dot < 0) break
            h = h.substring(dot + 1)
        }
        // Reglas de entidad (example.*), guardadas bajo «example».
        val entity = baseDomain(host).substringBefore('.')
        domainHide[entity]?.let(selectors::addAll)
        domainHideExceptions[entity]?.let(exceptions::addAll)

        val genericOff = matchesHostSet(host, genericHideOffHosts) || exceptions.any { it in genericHide }
        if (genericOff) {
            if (!matchesHostSet(host, genericHideOffHosts)) selectors.addAll(genericHide)
            selectors.removeAll(genericHideExceptions)
        }
        selectors.removeAll(exceptions)
        return SpecificCss(toCss(selectors), genericOff)
    }

    private fun toCss(selectors: Collection<String>): String {
        val sb = StringBuilder(selectors.size * 40)
        for (s in selectors) sb.append(s).append("{display:none!important}\n")
        return sb.toString()
    }

    // --- Núcleo ---

    data class MatchContext(
        val url: String,
        val lower: String,
        val host: String,
        val pageHost: String?,
        val thirdParty: Boolean
    ) {
        val tokens: List<String> by lazy { TokenIndex.tokenize(lower) }
    }

    /** Regla de red compilada. */
    class NetRule(
        private val literal: String?,
        regexSource: String?,
        private val matchCase: Boolean,
        private val thirdParty: Boolean?,
        private val include: List<String>?,
        private val exclude: List<String>?,
        val token: String?
    ) {
        private val regex: Regex? by lazy {
            regexSource?.let {
                if (matchCase) Regex(it) else Regex(it, RegexOption.IGNORE_CASE)
            }
        }

        fun matches(ctx: MatchContext): Boolean {
            if (thirdParty != null && thirdParty != ctx.thirdParty) return false
            if (include != null || exclude != null) {
                val page = ctx.pageHost ?: return false
                if (include != null && include.none { domainMatches(page, it) }) return false
                if (exclude != null && exclude.any { domainMatches(page, it) }) return false
            }
            return if (literal != null) {
                if (matchCase) ctx.url.contains(literal) else ctx.lower.contains(literal)
            } else {
                regex?.containsMatchIn(if (matchCase) ctx.url else ctx.lower) ?: false
            }
        }

        companion object {
            fun from(
                pattern: String,
                matchCase: Boolean,
                thirdParty: Boolean?,
                include: List<String>?,
                exclude: List<String>?
            ): NetRule? {
                val p = if (matchCase) pattern else pattern.lowercase()
                val token = TokenIndex.bestToken(p)
                return if (p.any { it == '*' || it == '^' || it == '|' }) {
                    NetRule(null, toRegex(p), matchCase, thirdParty, include, exclude, token)
                } else {
                    NetRule(p, null, matchCase, thirdParty, include, exclude, token)
                }
            }

            private fun toRegex(pattern: String): String {
                val sb = StringBuilder()
                var p = pattern
                if (p.startsWith("||")) {
                    sb.append("^[a-z][a-z0-9+.-]*://(?:[^/?#]+\\.)?")
                    p = p.substring(2)
                } else if (p.startsWith("|")) {
                    sb.append('^')
                    p = p.substring(1)
                }
                val endAnchor = p.endsWith("|")
                if (endAnchor) p = p.dropLast(1)
                for (c in p) when (c) {
                    '*' -> sb.append(".*")
                    '^' -> sb.append("(?:[^\\w.%-]|$)")
                    else -> if (c.isLetterOrDigit()) sb.append(c) else sb.append('\\').append(c)
                }
                if (endAnchor) sb.append('$')
                return sb.toString()
            }
        }
    }

    /** Índice de reglas por token. */
    class TokenIndex {
        private val byToken = HashMap<String, MutableList<NetRule>>()
        private val untokenized = ArrayList<NetRule>()

        fun add(rule: NetRule) {
            val t = rule.token
            if (t == null) untokenized += rule else byToken.getOrPut(t) { ArrayList(2) }.add(rule)
        }

        fun match(ctx: MatchContext): NetRule? {
            for (t in ctx.tokens) {
                byToken[t]?.let { list -> list.firstOrNull { it.matches(ctx) }?.let { return it } }
            }
            for (r in untokenized) if (r.matches(ctx)) return r
            return null
        }

        companion object {
            /**
             * Token probable por regla: el trozo alfanumérico más largo que no esté
             * adyacente a un comodín y no sea un término genérico («http», «www»…).
             * Las reglas sin token quedan en una lista de comprobación global.
             */
            fun bestToken(pattern: String): String? {
                val p = pattern.lowercase()
                val anchorStart = p.startsWith("|")
                val anchorEnd = p.endsWith("|") || p.endsWith("^")
                var best: String? = null
                var i = 0
                while (i < p.length) {
                    if (p[i].isWordChar()) {
                        val start = i
                        while (i < p.length && p[i].isWordChar()) i++
                        val run = p.substring(start, i)
                        val before = if (start == 0) null else p[start - 1]
                        val after = if (i >= p.length) null else p[i]
                        val solid = (before != null && before != '*' || before == null && anchorStart) &&
                            (after != null && after != '*' || after == null && anchorEnd)
                        if (solid && run.length >= 2 && run !in COMMON) {
                            if (best == null || run.length > best.length) best = run
                        }
                    } else i++
                }
                return best
            }

            fun tokenize(url: String): List<String> {
                // Trozos de [a-z0-9%] de al menos 2 caracteres.
                val out = ArrayList<String>(24)
                var start = -1
                for (i in url.indices) {
                    val c = url[i]
                    val word = c.isWordChar()
                    if (word) {
                        if (start < 0) start = i
                    } else if (start >= 0) {
                        if (i - start >= 2) out.add(url.substring(start, i))
                        start = -1
                    }
                }
                if (start >= 0 && url.length - start >= 2) out.add(url.substring(start))
                return out
            }

            private fun Char.isWordChar() = this in 'a'..'z' || this in '0'..'9' || this == '%'

            private val COMMON = setOf(
                "http", "https", "www", "com", "net", "org", "html", "js", "css", "",
                "", "static", "", "assets"
            )
        }
    }

    companion object {
        private val HOSTS_LINE = Regex("(?:0\\.0\\.0\\.0|127\\.0\\.0\\.1)\\s+([^\\s#]+)(?:\\s*#.*)?")
        private val HOST_ONLY = Regex("\\|\\|([a-z0-9_-]+(?:\\.[a-z0-9_-]+)*)\\^", RegexOption.IGNORE_CASE)
        private val LOCAL_HOSTS = setOf(
            "localhost", "localhost.localdomain", "local", "broadcasthost",
            "0.0.0.0", "ip6-localhost", "ip6-loopback"
        )
        private val TYPE_OPTIONS = setOf(
            "script", "image", "stylesheet", "css", "object", "xmlhttprequest", "xhr",
            "subdocument", "frame", "ping", "media", "font", "other",
            "websocket", "beacon", "object-subrequest"
        )
        private val UNSUPPORTED_SELECTOR = listOf(
            ":-abp-", ":has-text", ":xpath", ":upward", ":remove", ":style",
            ":matches-", ":min-text-length", ":watch-attr", ":others",
            ":contains", ":nth-ancestor", ":if(", ":if-not", ":matches-path", ":matches-attr"
        )
        private val TWO_LEVEL = setOf(
            "co.uk", "org.uk", "ac.uk", "gov.uk", "com.au", "net.au", "co.nz",
            "co.jp", "co.za", "co.in", "com.br", "com.ar", "com.mx", "com.tr"
        )

        fun hostOf(url: String): String? {
            val schemeEnd = url.indexOf("://")
            if (schemeEnd < 0) return null
            var end = url.length
            for (i in schemeEnd + 3 until url.length) {
                val c = url[i]
                if (c == '/' || c == '?' || c == '#') { end = i; break }
            }
            return url.substring(schemeEnd + 3, end).substringAfterLast('@').substringBefore(':').trimEnd('.').takeIf { it.isNotEmpty() }
        }

        fun baseDomain(host: String): String {
            val parts = host.split('.')
            if (parts.size <= 2) return host
            val last2 = parts.takeLast(2).joinToString(".")
            return if (last2 in TWO_LEVEL) parts.takeLast(3).joinToString(".") else last2
        }

        inline fun forEachSuffix(host: String, action: (String) -> Unit) {
            var h = host
            while (true) {
                action(h)
                val dot = h.indexOf('.')
                if (dot < 0) break
                h = h.substring(dot + 1)
            }
        }

        fun matchesHostSet(host: String, set: Set<String>): Boolean {
            if (set.isEmpty()) return false
            forEachSuffix(host) { if (it in set) return true }
            return false
        }

        /** host es domain, un subdominio suyo o, si domain no lleva punto, de esa entidad. */
        fun domainMatches(host: String, domain: String): Boolean =
            host == domain || host.endsWith(".$domain") || (domain.none { it == '.' } && baseDomain(host).substringBefore('.') == domain)
    }
}
