#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR of target/aar-files into target/aar/<name>: its classes.jar and libs/*.jar go into
   target/classes (so javac, kotlinc and surefire see them); its res/ is rewritten where Debian's aapt 1
   rejects it. The classes of the AARs that only the tests use go into target/test-classes.
2. Runs aapt over src/main/res (first, so it wins) and the libraries' res: the app's R (final ids) and the
   resource apk target/resources.ap_ that Robolectric loads.
3. Writes each library package's R from its AAR's R.txt names with the final values.
4. Writes com/android/tools/test_config.properties for Robolectric and target/cp.txt (a class path).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "fr.welmevio.solemwf"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT_NS = "http://schemas.android.com/aapt"

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aar")
generated = os.path.join(target, "generated-sources", "r")


def extract_jar(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            z.extract(name, into)


def rewrite(path, fix):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = fix(text)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
    return text


def fix_layout(text):
    return re.sub(r'android:lStar="[^"]*"', "", text.replace('"@id/', '"@+id/'))


def inline_attrs(path):
    """Moves each <aapt:attr> child into a drawable file of its own and points the attribute at it."""
    for prefix, uri in (("android", ANDROID_NS), ("aapt", AAPT_NS),
                        ("app", "http://schemas.android.com/apk/res-auto")):
        ET.register_namespace(prefix, uri)
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    count = 0
    for parent in list(tree.iter()):
        for attr in [c for c in parent if c.tag == "{%s}attr" % AAPT_NS]:
            name = attr.get("name")
            child = list(attr)[0]
            count += 1
            new_name = "%s_inline%d" % (base, count)
            new_path = os.path.join(os.path.dirname(path), new_name + ".xml")
            ET.ElementTree(child).write(new_path, encoding="utf-8", xml_declaration=True)
            inline_attrs(new_path)
            parent.remove(attr)
            key = name.replace("android:", "{%s}" % ANDROID_NS)
            parent.set(key, "@drawable/" + new_name)
    if count:
        tree.write(path, encoding="utf-8", xml_declaration=True)


def fix_res(res):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:  # aapt's framework is API 29
            shutil.rmtree(os.path.join(res, d))
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        rewrite(path, fix_values)
    for path in glob.glob(os.path.join(res, "layout*", "*.xml")):
        rewrite(path, fix_layout)
    for path in glob.glob(os.path.join(res, "drawable*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            if "aapt:attr" in f.read():
                inline_attrs(path)


def unpack_aars():
    libraries = []
    for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        into = os.path.join(unpacked, name)
        if not os.path.isdir(into):
            with zipfile.ZipFile(aar) as z:
                z.extractall(into)
            if os.path.isdir(os.path.join(into, "res")):
                fix_res(os.path.join(into, "res"))
        for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
            if os.path.isfile(jar):
                extract_jar(jar, classes)
        libraries.append(into)
    # AARs that only the tests use (Robolectric's androidx.test monitor): their classes go to test-classes
    for aar in glob.glob(os.path.join(target, "test-aar-files", "*.aar")):
        if not os.path.isfile(os.path.join(target, "aar-files", os.path.basename(aar))):
            with zipfile.ZipFile(aar) as z:
                extract_jar(z.open("classes.jar"), os.path.join(target, "test-classes"))
    return libraries


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(library, final):
    manifest = os.path.join(library, "AndroidManifest.xml")
    r_txt = os.path.join(library, "R.txt")
    if not (os.path.isfile(manifest) and os.path.isfile(r_txt)):
        return None
    package = ET.parse(manifest).getroot().get("package")
    if not package or package == APP_PACKAGE:
        return None
    return package, [key for key in read_symbols(r_txt) if key in final]


def emit_r(package, keys, final):
    by_type = {}
    for kind, name in keys:
        by_type.setdefault(kind, set()).add(name)
    out = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        out.append("    public static final class %s {" % kind)
        for name in sorted(by_type[kind]):
            java_type, value = final[(kind, name)]
            if java_type == "int[]":
                value = "new int[] " + value
            out.append("        public static final %s %s = %s;" % (java_type, name, value))
        out.append("    }")
    out.append("}")
    folder = os.path.join(generated, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")


def main():
    os.makedirs(classes, exist_ok=True)
    libraries = unpack_aars()
    if os.path.isdir(generated):
        shutil.rmtree(generated)
    os.makedirs(generated)
    symbols_dir = os.path.join(target, "r-txt")
    os.makedirs(symbols_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-J", generated, "-F", os.path.join(target, "resources.ap_"),
               "--custom-package", APP_PACKAGE, "--output-text-symbols", symbols_dir]
    for res in [os.path.join(root, "src", "main", "res")] + [os.path.join(l, "res") for l in libraries]:
        if os.path.isdir(res):
            command += ["-S", res]
    if os.path.isdir(os.path.join(root, "src", "main", "assets")):
        command += ["-A", os.path.join(root, "src", "main", "assets")]
    subprocess.run(command, check=True)

    final = read_symbols(os.path.join(symbols_dir, "R.txt"))
    packages = {}
    for library in libraries:
        found = write_library_r(library, final)
        if found:
            packages.setdefault(found[0], set()).update(found[1])
    for package, keys in packages.items():
        emit_r(package, keys, final)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    libs = os.path.join(target, "libs-cp.txt")
    if os.path.isfile(libs):
        with open(libs, encoding="utf-8") as f, open(os.path.join(target, "cp.txt"), "w") as out:
            out.write(classes + os.pathsep + f.read().strip())


if __name__ == "__main__":
    main()
