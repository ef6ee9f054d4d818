/*
 * Checks FilterEngine by loading newline-joined filter lists through addList and then asking
 * shouldBlock about request URLs, sometimes along with the URL of the page that made the request.
 * The tests cover hosts-file lines, ||host^ anchors, | anchors and * wildcards, party and $domain
 * options, @@ exceptions, and options whose rules are dropped. They also check cosmetic ## rules,
 * read back through genericCss and specificCss. The networkRuleCount and cosmeticRuleCount
 * counters confirm how many lines were kept rather than skipped.
 */
package app.solreto.adblock

import org.junit.Assert.assertEquals
import org.junit.Test

class FilterEngineTest {
    /**
     * Each call builds a fresh engine, so rules from one assertion group never leak into another.
     */
    private fun engine(vararg lines: String) = FilterEngine().apply { addList(lines.joinToString("\n")) }

    /** Asserts which [urls] (optionally "url <- page") are blocked: "+url" blocked, "-url" not. */
    private fun FilterEngine.check(vararg urls: String) {
        for (u in urls) {
            val (url, page) = u.substring(1).split(" <- ").let { it[0] to it.getOrNull(1) }
            // The whole spec string is the assertion message, so a failure names the exact case;
            // the expected value is true only when the spec starts with +.
            assertEquals(u, u[0] == '+', shouldBlock(url, page))
        }
    }

    @Test
    fun hostsLines() {
        val e = engine(
            "# 0.0.0.0 commented.com", "127.0.0.1 localhost", "127.0.0.1 localhost.localdomain",
            "0.0.0.0 0.0.0.0", "0.0.0.0 ads.a.com", "127.0.0.1 t.b.com # tracker", "0.0.0.0\tc.com\t#x",
        )
        // A hosts rule matches its host and every subdomain whatever the scheme or port, but not
        // the parent domain a.com.
        e.check(
            "+https://ads.a.com/x", "+http://sub.ads.a.com:8080/", "+https://t.b.com/", "+https://c.com/",
            "-https://a.com/", "-https://commented.com/", "-http://localhost/", "-http://0.0.0.0/",
        )
        assertEquals(3, e.networkRuleCount)
    }

    @Test
    fun hostAnchorAndSeparator() {
        // ^ after the host needs a label boundary before the host and a separator after it. So
        // bada.com misses, and a.com.evil.net misses because a dot does not count as a separator.
        engine("||a.com^").check("+https://a.com/x", "+https://w.a.com/", "-https://bada.com/", "-https://a.com.evil.net/")
        // Not host-only, so these go through the regex translation.
        engine("||c.net/ads^", "||h.org^\$domain=p.it").check(
            "+https://c.net/ads", "+https://w.c.net/ads?x=1", "+https://c.net/ads/1", "-https://c.net/adsx",
            "-https://c.net/ads.js", "-https://c.net/ads-1", "-https://c.net/ads_1", "-https://xc.net/ads",
            "+https://h.org/ <- https://p.it/", "+https://w.h.org/ <- https://p.it/", "-https://bh.org/ <- https://p.it/",
            "-https://h.org.x.com/ <- https://p.it/", "-https://h.org/ <- https://q.it/",
        )
    }

    @Test
    fun anchorsAndWildcards() {
        engine("|https://ads.", ".swf|", "/banner/*/ad_", "&ad_type=", "/ad.js*", "/pixel.gif?").check(
            "+https://ads.x.com/", "-http://x.com/?u=https://ads.y", "+https://x.com/a.swf", "-https://x.com/a.swf?x",
            "+https://x.com/banner/300/ad_1.gif", "-https://x.com/banner/ad_1.gif", "+https://x.com/p?a=1&ad_type=b",
            "+https://x.com/ad.js?v=1", "-https://x.com/ad-js", "+https://x.com/pixel.gif?id=1",
        )
    }

    @Test
    fun partyAndDomainOptions() {
        engine("||t.com^\$third-party", "||u.com^\$1p", "||s.co.uk^\$third-party").check(
            "+https://cdn.t.com/ <- https://news.it/", "-https://cdn.t.com/ <- https://www.t.com/", "-https://t.com/",
            "+https://u.com/a <- https://www.u.com/", "-https://u.com/a <- https://news.it/",
            "+https://s.co.uk/ <- https://other.co.uk/", "-https://ads.s.co.uk/ <- https://www.s.co.uk/",
        )
        engine("/ads/x.js\$domain=a.com|~b.a.com|site.*", "/ads/y.js\$domain=~a.org").check(
            "+https://z.com/ads/x.js <- https://a.com/", "+https://z.com/ads/x.js <- https://www.a.com/",
            "+https://z.com/ads/x.js <- https://www.site.de/", "-https://z.com/ads/x.js <- https://c.b.a.com/",
            "-https://z.com/ads/x.js <- https://z.com/", "-https://z.com/ads/x.js",
            "+https://z.com/ads/y.js <- https://x.com/", "-https://z.com/ads/y.js <- https://w.a.org/",
        )
    }

    @Test
    fun exceptions() {
        // @@ exceptions beat blocks, hosts-file blocks included, and a $domain on an exception
        // limits it to that page. @@...$document unblocks every request made from a page on that
        // host, while the similar host safe.com is still filtered.
        engine(
            "||ads.e.com^", "@@||ads.e.com/ok/", "0.0.0.0 h.e.com", "@@||h.e.com/allowed",
            "||g.net^", "@@||g.net/f\$domain=p.it", "@@||safe.org^\$document",
        ).check(
            "+https://ads.e.com/bad.js", "-https://ads.e.com/ok/x.js", "+https://h.e.com/x", "-https://h.e.com/allowed.js",
            "+https://g.net/f <- https://q.it/", "-https://g.net/f <- https://p.it/",
            "-https://ads.e.com/bad.js <- https://www.safe.org/", "+https://ads.e.com/bad.js <- https://safe.com/",
        )
    }

    @Test
    fun skippedNetworkRules() {
        // $popup, $csp, $redirect-rule and $removeparam rules, /regex/ rules with or without
        // options, the $document block rule, the ! comment and the bracketed header all add
        // nothing. Only the $script rule and the $redirect rule are kept, and both block.
        val e = engine(
            "||pop.com^\$popup", "||csp.com^\$csp=script-src 'none'", "||rr.com^\$redirect-rule=noop.js",
            "||rp.com^\$removeparam=utm", "/ads[0-9]+/", "/ads[0-9]+/\$script", "||doc.com^\$document",
            "||kept.com^\$script", "||rd.com^\$redirect=noop.js", "! ||comment.com^", "[Adblock Plus 2.0]",
        )
        e.check(
            "-https://pop.com/", "-https://csp.com/", "-https://rr.com/", "-https://rp.com/", "-https://x.com/ads123",
            "-https://doc.com/", "-https://comment.com/", "+https://kept.com/a.js", "+https://rd.com/a.js",
        )
        assertEquals(2, e.networkRuleCount)
    }

    @Test
    fun cosmetic() {
        // ## hides and #@# unhides; a domain list or site.* before the marker scopes a rule, and
        // @@ with $generichide or $elemhide turns off generic or all hiding for a site. None of
        // the :has-text, +js, #?#, :-abp-has or #$# lines reaches any stylesheet.
        val e = engine(
            "##.ad", "###top-ad", "##div[id^=\"gpt\"]", "##.gone", "#@#.gone", "s.com##.s-ad", "x.s.com#@#.s-ad",
            "a.com,b.com##.m", "site.*##.e-ad", "c.com#@#.ad", "@@||g.com^\$generichide", "g.com##.g-ad",
            "@@||eh.com^\$elemhide", "eh.com##.eh-ad", "##.x:has-text(Ad)", "s.com##+js(nobab)",
            "s.com#?#.y", "s.com##.y:-abp-has(.z)", "s.com#\$#body{}", "~s.com##.n",
            "shop.*##.p1", "shop.*##.p2", "shop.*#@#.p1", "shop.*#@#.ad",
        )
        // Stripping the shared declaration leaves bare selectors. .gone is missing because its
        // global #@# cancels it.
        val generic = e.genericCss().lines().filter { it.isNotEmpty() }.map { it.removeSuffix("{display:none!important}") }
        assertEquals(listOf(".ad", "#top-ad", "div[id^=\"gpt\"]"), generic)
        // Returns the selectors before each { together with the replacesGeneric flag.
        fun css(url: String) = e.specificCss(url).let { it.css.lines().filter { l -> l.isNotEmpty() }.map { l -> l.substringBefore('{') } to it.replacesGeneric }
        assertEquals(listOf(".s-ad") to false, css("https://www.s.com/p"))
        assertEquals(emptyList<String>() to false, css("https://x.s.com/"))
        assertEquals(emptyList<String>() to false, css("https://bads.com/"))
        assertEquals(listOf(".m") to false, css("https://b.com/"))
        assertEquals(listOf(".e-ad") to false, css("https://www.site.it/"))
        assertEquals(emptyList<String>() to false, css("https://site.other.com/"))
        // When a site unhides a generic selector, its result carries the remaining generic
        // selectors itself and replacesGeneric is true. So c.com loses .ad but keeps #top-ad and
        // the gpt selector.
        assertEquals(listOf("#top-ad", "div[id^=\"gpt\"]") to true, css("https://c.com/"))
        // $generichide leaves only the site's own rules, and $elemhide on the next line leaves
        // nothing; both set replacesGeneric.
        assertEquals(listOf(".g-ad") to true, css("https://w.g.com/"))
        assertEquals(emptyList<String>() to true, css("https://eh.com/"))
        // For shop.*, #@#.p1 cancels .p1 and #@#.ad cancels generic .ad, so the site's selectors
        // come first, followed by the generic ones that survive.
        assertEquals(listOf(".p2", "#top-ad", "div[id^=\"gpt\"]") to true, css("https://www.shop.it/"))
        assertEquals(16, e.cosmeticRuleCount)
    }
}
