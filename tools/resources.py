#!/usr/bin/env python3
"""Builds the app's resources for Robolectric with Debian's aapt2 (run by Maven in generate-sources).

Unpacks each AAR that Maven copied to target/aars (its classes into target/classes, those of the
test-only AARs in target/test-aars into target/test-classes), compiles the libraries' and the app's
resources, and links them into one resource APK. The committed R.java keeps every id: the link takes
them as stable ids and is checked against them afterwards. The libraries' R classes are written from
each AAR's R.txt with the final ids, and Robolectric is pointed at the APK and the manifest.

Usage: python3 tools/resources.py FRAMEWORK_RES_APK
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP = "com.zenrovio.customer"
TARGET = "target"
RES = os.path.join(TARGET, "res")
GEN = os.path.join(TARGET, "generated-sources", "r")


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt2 failed: %s\n%s%s" % (" ".join(cmd[:3]), result.stdout, result.stderr))


def unpack_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.endswith("/") and not entry.startswith("META-INF/"):
                z.extract(entry, into)


def unpack(aar, classes):
    """Unpacks one AAR once; returns its folder."""
    name = os.path.basename(aar)[:-4]
    home = os.path.join(TARGET, "aar", name)
    stamp = os.path.join(classes, ".aar-" + name)
    if not os.path.isdir(home):
        with zipfile.ZipFile(aar) as z:
            z.extractall(home)
        # Resources qualified for API 30 and up don't link against the API 29 framework table.
        for folder in glob.glob(os.path.join(home, "res", "*-v3[0-9]*")):
            shutil.rmtree(folder)
    if not os.path.exists(stamp):
        os.makedirs(classes, exist_ok=True)
        for jar in [os.path.join(home, "classes.jar")] + glob.glob(os.path.join(home, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_classes(jar, classes)
        open(stamp, "w").close()
    return home


def symbols(path):
    """R.txt lines as {(type, name): (kind, value)}, in file order."""
    table = {}
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            table[(rtype, name)] = (kind, value)
    return table


def committed_ids():
    """The ids of the committed R.java, by (type, field name)."""
    ids, rtype = {}, None
    source = open(os.path.join("src", "main", "java", *APP.split("."), "R.java"), encoding="utf-8").read()
    for line in source.splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            rtype = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            ids[(rtype, m.group(1))] = int(m.group(2))
    return ids


def style_names():
    """R field names turn '.' into '_': the real style names come from res/values*."""
    names = {}
    for path in glob.glob(os.path.join("src", "main", "res", "values*", "*.xml")):
        for name in re.findall(r'<style\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
            names[name.replace(".", "_")] = name
    return names


def write_r(package, table):
    by_type = {}
    for (rtype, name), (kind, value) in table.items():
        if kind == "int[]":
            value = "{ " + value.strip("{} ") + " }" if value.strip("{} ") else "{}"
        by_type.setdefault(rtype, []).append("    public static %s %s = %s;" % (kind, name, value))
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        out.append("  public static final class %s {" % rtype)
        out.extend(by_type[rtype])
        out.append("  }")
    out.append("}")
    path = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")


def main():
    framework = sys.argv[1]
    os.makedirs(RES, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "test-aars", "*.aar"))):
        unpack(aar, os.path.join(TARGET, "test-classes"))

    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        home = unpack(aar, os.path.join(TARGET, "classes"))
        flats = os.path.join(home, "res.flata")
        if os.path.isdir(os.path.join(home, "res")) and not os.path.exists(flats):
            run("aapt2", "compile", "--dir", os.path.join(home, "res"), "-o", flats)
        if os.path.exists(flats):
            libraries.append(flats)

    app_flats = os.path.join(RES, "app.flata")
    run("aapt2", "compile", "--dir", os.path.join("src", "main", "res"), "-o", app_flats)

    ids = committed_ids()
    styles = style_names()
    stable = os.path.join(RES, "stable-ids.txt")
    with open(stable, "w") as f:
        for (rtype, name), value in sorted(ids.items()):
            real = styles.get(name, name) if rtype == "style" else name
            f.write("%s:%s/%s = 0x%08x\n" % (APP, rtype, real, value))

    linked = os.path.join(RES, "R.txt")
    apk = os.path.join(RES, "resources.apk")
    manifest = os.path.join("src", "main", "AndroidManifest.xml")
    run("aapt2", "link", "-I", framework, "--manifest", manifest, "--auto-add-overlay",
        "--stable-ids", stable, "--output-text-symbols", linked, *libraries,
        "-R", app_flats, "-o", apk)

    final = symbols(linked)
    wrong = ["%s/%s: R.java %d, linked %s" % (t, n, v, final[(t, n)][1])
             for (t, n), v in sorted(ids.items()) if (t, n) in final and int(final[(t, n)][1], 16) != v]
    if wrong:
        sys.exit("Resource ids moved from R.java:\n" + "\n".join(wrong))

    # Each library's R class: its own symbols with the final ids; names the link lacks are left out.
    packages = {}
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        home = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        own = symbols(os.path.join(home, "R.txt"))
        if not own:
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(home, "AndroidManifest.xml")).read()).group(1)
        table = packages.setdefault(package, {})
        for key in own:
            if key in final:
                table[key] = final[key]
    for package, table in packages.items():
        write_r(package, table)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        f.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        f.write("android_custom_package=%s\n" % APP)


if __name__ == "__main__":
    main()
