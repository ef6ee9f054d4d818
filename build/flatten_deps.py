#!/usr/bin/env python3
"""Rewrites the flat:main / flat:test blocks of pom.xml with every artifact of the Android tree.

Maven can't resolve androidx's mixed aar/jar graph itself, so this walks the POMs from ROOTS
(fetched through Maven into ~/.m2) and lists each artifact once: highest version, typed aar
where it is one, with a `*` exclusion. KMP roots and org.jetbrains.compose are walked, not
listed; X-jvm is dropped where X-android exists; skiko is dropped. Rerun when versions change.
"""
import os, re, subprocess, tempfile, xml.etree.ElementTree as ET

MAIN = """androidx.activity:activity-compose:1.12.4 androidx.compose.ui:ui:1.12.1
androidx.compose.foundation:foundation:1.12.1 androidx.compose.animation:animation:1.12.1
androidx.compose.runtime:runtime:1.12.1 androidx.compose.material3:material3:1.4.0
androidx.compose.material:material-icons-extended:1.7.8 androidx.compose.material:material-ripple:1.12.1
androidx.navigation:navigation-compose:2.9.8 androidx.lifecycle:lifecycle-runtime-compose:2.10.0
androidx.lifecycle:lifecycle-viewmodel-compose:2.10.0 androidx.work:work-runtime-ktx:2.11.2
androidx.core:core-ktx:1.17.0 io.coil-kt.coil3:coil-compose-android:3.3.0
io.coil-kt.coil3:coil-network-okhttp-jvm:3.3.0 io.coil-kt.coil3:coil-network-core-android:3.3.0
com.squareup.okhttp3:okhttp:4.12.0 org.jsoup:jsoup:1.21.2 net.dankito.readability4j:readability4j:1.0.8
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2 org.jetbrains.kotlin:kotlin-stdlib:2.3.21""".split()
TEST = """androidx.compose.ui:ui-test-junit4:1.12.1 androidx.compose.ui:ui-test-manifest:1.12.1
androidx.test:core:1.7.0 androidx.test.ext:junit:1.3.0 androidx.work:work-testing:2.11.2
org.jetbrains.kotlinx:kotlinx-coroutines-test:1.10.2""".split()
M2, NS = os.path.expanduser("~/.m2/repository"), "{http://maven.apache.org/POM/4.0.0}"
DROP = r"org\.jetbrains\.(compose|androidx|skiko)"  # JetBrains' KMP wrappers of androidx; desktop Skia
EXCL = "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"

def path(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(gavs):  # one Maven run per batch of distinct g:a, POMs only
    todo = sorted({x for x in gavs if not os.path.exists(path(*x))})
    while todo:
        batch, seen = [], set()
        for x in todo:
            if x[:2] not in seen: seen.add(x[:2]); batch.append(x)
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>pom</type>{EXCL}</dependency>" for g, a, v in batch)
        with tempfile.TemporaryDirectory() as d:
            open(f"{d}/pom.xml", "w").write(f'<project xmlns="{NS[1:-1]}"><modelVersion>4.0.0</modelVersion><groupId>t</groupId>'
                                             f'<artifactId>t</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
            subprocess.run(["mvn", "-q", "-B", "-Dstyle.color=never", "-f", f"{d}/pom.xml", "dependency:resolve"], check=True)
        todo = [x for x in todo if x not in batch]

def vkey(v):
    return [(2, int(t)) if t.isdigit() else (0, t) for t in re.findall(r"\d+|[a-z]+", v.lower())] + [(1,)]

def read(g, a, v):  # -> packaging, [(g, a, v)] of compile/runtime deps, {(g, a): v} constraints
    root = ET.parse(path(g, a, v)).getroot()
    props = {"project.version": v, **{p.tag[len(NS):]: p.text for p in root.findall(f"{NS}properties/*")}}
    sub = lambda s: re.sub(r"\$\{(.+?)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    dm = {(sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId"))): sub(d.findtext(NS + "version"))
          for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency")}
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        f = lambda t: sub(d.findtext(NS + t)).strip()
        if f("scope") in ("test", "provided", "system") or f("optional") == "true": continue
        ver = (f("version") or dm.get((f("groupId"), f("artifactId")), "")).strip("[]")
        if not ver[:1].isdigit(): print(f"! no version: {f('groupId')}:{f('artifactId')} in {a}:{v}"); continue
        deps.append((f("groupId"), f("artifactId"), ver))
    return root.findtext(NS + "packaging") or "jar", deps, {k: w for k, w in dm.items() if w[:1].isdigit()}

def walk(roots, skip):  # each g:a at the highest version a walked POM names or constrains, until stable
    best = {}
    while True:
        seen, info, level, names = set(), {}, [tuple(r.split(":")) for r in roots], dict(best)
        while level:
            level = [(g, a, max(v, best.get((g, a), v), key=vkey)) for g, a, v in level]
            fetch(level)
            nxt = []
            for gav in level:
                names[gav[:2]] = max(gav[2], names.get(gav[:2], gav[2]), key=vkey)
                if gav[:2] in seen: continue
                seen.add(gav[:2])
                info[gav] = read(*gav)
                if gav[:2] not in skip: nxt += info[gav][1]
            level = nxt
        for gav in info:
            for k, w in info[gav][2].items():
                if k in seen: names[k] = max(w, names[k], key=vkey)
        if names == best: return {k: v for k, v in best.items() if k in seen}, info
        best = names

def flatten(roots):
    skip = set()
    while True:
        best, info = walk(roots, skip)
        new = {(g, a) for g, a in best if a.endswith("-jvm") and (g, a[:-4] + "-android") in best}
        if new <= skip: break
        skip |= new
    out = {}
    for (g, a), v in best.items():
        pack, deps, _ = info[g, a, v]
        kmp = any(d[:2] in ((g, a + "-android"), (g, a + "-jvm")) for d in deps)
        if kmp or (g, a) in skip or pack == "pom" or a == "kotlin-stdlib-common" or re.match(DROP, g):
            continue
        out[g, a] = (v, pack)
    return out

def entries(items, scope):
    return "".join(f"\n    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   + ("<type>aar</type>" if p == "aar" else "") + (f"<scope>{scope}</scope>" if scope else "")
                   + f"{EXCL}</dependency>" for (g, a), (v, p) in sorted(items.items())) + "\n    "

main = flatten(MAIN)
alltree = flatten(MAIN + TEST)
test = {k: alltree[k] for k in alltree if k not in main}
main = {k: alltree.get(k, main[k]) for k in main}
pom = open("pom.xml").read()
for name, items, scope in (("main", main, ""), ("test", test, "test")):
    pom = re.sub(f"(<!-- flat:{name} -->).*?(<!-- /flat:{name} -->)",
                 lambda m: m.group(1) + entries(items, scope) + m.group(2), pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(f"main: {len(main)}  test-only: {len(test)}  aar: {sum(p == 'aar' for v, p in alltree.values())}")
