#!/usr/bin/env python3
"""generate-sources step: unpacks the copied AARs' classes (main ones into target/classes, test-only
ones into target/test-classes), filters their res/ for aapt 1, and has aapt write R.java for the app
and every library plus the resources apk Robolectric loads (com/android/tools/test_config.properties)."""
import glob, io, os, re, shutil, subprocess, zipfile

T = "target"
APK, RES, GEN = f"{T}/resources.apk", f"{T}/aar/res", f"{T}/generated-sources/r"
MANIFEST, ASSETS = "src/main/AndroidManifest.xml", "src/main/assets"
UNUSABLE = r"android:(lStar|fontProviderSystemFontFamily)"  # attributes the API 29 framework lacks
aars = sorted(glob.glob(f"{T}/aar/all/*.aar"))
main = {os.path.basename(p) for p in glob.glob(f"{T}/aar/main/*.aar")}

def newest(*paths):  # latest change under the inputs (files and folders), to skip an up-to-date run
    ts = [0]
    for p in filter(os.path.exists, paths):
        ts.append(os.path.getmtime(p))
        for r, ds, fs in os.walk(p): ts += [os.path.getmtime(os.path.join(r, x)) for x in ds + fs]
    return max(ts)

def unjar(data, dest):  # services files of several jars are merged, not overwritten
    with zipfile.ZipFile(io.BytesIO(data)) as j:
        for n in j.namelist():
            out = os.path.join(dest, n)
            if n.endswith("/") or n.endswith("module-info.class"): continue
            os.makedirs(os.path.dirname(out), exist_ok=True)
            new = j.read(n)
            if n.startswith("META-INF/services/") and os.path.exists(out):
                old = open(out, "rb").read()
                new = old + b"\n" + b"\n".join(l for l in new.splitlines() if l.strip() and l not in old.splitlines())
            open(out, "wb").write(new)

def filtered(name, data):  # library res -> what aapt 1 and framework-res (API 29) accept
    v = re.search(r"-v(\d+)[-/]", name)
    if v and int(v.group(1)) >= 30: return None
    if not name.endswith(".xml"): return data
    x = data.decode("utf-8")
    x = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', x)
    x = re.sub(rf'<attr name="{UNUSABLE}"\s*/>|<item name="{UNUSABLE}">[^<]*</item>|\s{UNUSABLE}="[^"]*"', "", x)
    return x.encode("utf-8")

if os.path.exists(APK) and os.path.getmtime(APK) > newest(f"{T}/aar/all", "src/main/res", MANIFEST, ASSETS, __file__):
    raise SystemExit(0)
shutil.rmtree(RES, ignore_errors=True); shutil.rmtree(GEN, ignore_errors=True)
packages, res_dirs = [], []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n):
                unjar(z.read(n), f"{T}/classes" if name + ".aar" in main else f"{T}/test-classes")
            elif n.startswith("res/") and not n.endswith("/"):
                data = filtered(n, z.read(n))
                if data is None: continue
                out = f"{RES}/{name}/{n}"
                os.makedirs(os.path.dirname(out), exist_ok=True)
                open(out, "wb").write(data)
            elif n == "AndroidManifest.xml":
                pkg = re.search(r'package="([^"]+)"', z.read(n).decode()).group(1)
                if pkg not in packages: packages.append(pkg)
    if os.path.isdir(f"{RES}/{name}/res"): res_dirs += ["-S", f"{RES}/{name}/res"]
os.makedirs(GEN, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res", *res_dirs,
                *(["-A", ASSETS] if os.path.isdir(ASSETS) else []), "--extra-packages", ":".join(packages),
                "--custom-package", "app.solreto", "-J", GEN, "-F", APK], check=True)
os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
    f.write(f"android_resource_apk={os.path.abspath(APK)}\nandroid_custom_package=app.solreto\n")
