#!/usr/bin/env python3
"""Puts the AndroidX and Material AARs on the class path and compiles the resources with aapt.

Run by Maven in generate-sources, from the project's root, after maven-dependency-plugin has
written target/aar/main.txt and target/aar/test.txt (the AARs in resolution order). It
  - unzips each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or
    target/test-classes (AARs that only the tests use),
  - rewrites each AAR's res/ (written for aapt2) into a form that aapt v1 reads,
  - runs aapt: target/android/resources.ap_ and the libraries' R classes in
    target/generated-sources/r; the app's own R.java stays the hand-written one, and the build
    fails if an id that it pins came out different,
  - writes com/android/tools/test_config.properties for Robolectric.
Usage: android_resources.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

framework = sys.argv[1]
target = "target"
android = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources", "r")


def aar_list(name):
    text = open(os.path.join(target, "aar", name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unzip_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in jars:
            path = z.extract(jar, os.path.join(android, "jars", os.path.basename(aar)))
            with zipfile.ZipFile(path) as j:
                j.extractall(into, [n for n in j.namelist() if n != "META-INF/MANIFEST.MF"])


def aapt1(text, layout):
    """The rewrites that aapt v1 needs in resources written for aapt2."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack_res(aar):
    """Unpacks one AAR's res/; gives (res dir or None, its package)."""
    out = os.path.join(android, "aars", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        z.extractall(out, [n for n in names if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        return None, package
    for folder in os.listdir(res):
        api = re.search(r"-v(\d+)$", folder)
        if api and int(api.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
            continue
        for name in os.listdir(os.path.join(res, folder)):
            if name.endswith(".xml"):
                path = os.path.join(res, folder, name)
                text = open(path, encoding="utf-8").read()
                fixed = aapt1(text, folder.startswith("layout"))
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
    return res, package


def app_ids():
    """(type, name) -> id of the hand-written R.java."""
    source = open("src/main/java/com/allalia/mobile/R.java").read()
    ids = {}
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", source, re.S):
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            ids[(kind, name)] = int(value)
    return ids


def main():
    main_aars = aar_list("main.txt")
    test_aars = [a for a in aar_list("test.txt") if a not in main_aars]
    for aar in main_aars:
        unzip_classes(aar, os.path.join(target, "classes"))
    for aar in test_aars:
        unzip_classes(aar, os.path.join(target, "test-classes"))

    res_dirs, packages = [], []
    for aar in main_aars:
        res, package = unpack_res(aar)
        if res:
            res_dirs.append(res)
        r_txt = os.path.join(android, "aars", os.path.basename(aar)[:-4], "R.txt")
        if res or (os.path.exists(r_txt) and os.path.getsize(r_txt) > 0):
            packages.append(package)

    # aapt with API-29 resources rejects foregroundServiceType="specialUse"; the source keeps it.
    manifest_dir = os.path.join(android, "manifest")
    os.makedirs(manifest_dir, exist_ok=True)
    manifest = open("src/main/AndroidManifest.xml").read().replace('android:foregroundServiceType="specialUse"', "")
    open(os.path.join(manifest_dir, "AndroidManifest.xml"), "w").write(manifest)

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(android, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(manifest_dir, "AndroidManifest.xml"), "-I", framework,
               "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-F", apk, "-J", gen, "--extra-packages", ":".join(packages),
                "--output-text-symbols", android]
    subprocess.run(command, check=True)

    # The app's R.java is the hand-written one; aapt's copy only checks that no pinned id drifted.
    os.remove(os.path.join(gen, "com", "allalia", "mobile", "R.java"))
    built = {}
    for line in open(os.path.join(android, "R.txt")):
        parts = line.split()
        if len(parts) == 4 and parts[0] == "int":
            built[(parts[1], parts[2])] = int(parts[3], 16)
    drifted = [f"{kind}.{name}" for (kind, name), value in app_ids().items()
               if (kind, name) in built and built[(kind, name)] != value]
    if drifted:
        sys.exit("Resource ids differ from R.java: " + ", ".join(drifted))

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_resource_apk={os.path.abspath(apk)}\n")
        out.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n")
        out.write("android_custom_package=com.allalia.mobile\n")


main()
