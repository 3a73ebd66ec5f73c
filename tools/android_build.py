#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources (see pom.xml).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars/{main,test}: its classes.jar
   and libs/*.jar go into target/classes or target/test-classes.
2. Copies the AARs' res, rewritten where Debian's aapt 10 can't read them, and compiles them with
   src/main/res and src/main/AndroidManifest.xml into target/resources.ap_ and the app's R.java.
3. Writes a slim R for each library package (the fields of its AAR's R.txt, with the app's ids)
   and one for each of the app's own extra R packages (the fields of src/main/res).
4. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from xml.etree import ElementTree

BASE = os.path.abspath(sys.argv[1])
TARGET = os.path.join(BASE, "target")
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.jaltevio.main"
# R packages that the app's own files import besides APP_PACKAGE; each gets the app's resources.
OWN_R_PACKAGES = ["podcast", "routing", "updates", "discover", "com.jaltevio.discover", "auth",
                  "app.auth", "resources", "ef"]
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT_NS = "http://schemas.android.com/aapt"


def unpack_aars(kind, classes_dir, skip=()):
    folder = os.path.join(TARGET, "aars", kind)
    unpacked = []
    if not os.path.isdir(folder):
        return unpacked
    os.makedirs(classes_dir, exist_ok=True)
    for aar in sorted(os.listdir(folder)):
        if not aar.endswith(".aar") or aar[:-4] in skip:
            continue
        dest = os.path.join(TARGET, "aar-unpacked", aar[:-4])
        stamp = os.path.join(dest, ".unpacked-" + kind)
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        members = [m for m in z.namelist()
                                   if not m.startswith("META-INF/") or m.endswith(".kotlin_module")]
                        z.extractall(classes_dir, members)
            open(stamp, "w").close()
        unpacked.append(dest)
    return unpacked


# ---- rewriting the AARs' res for aapt 10 ----

def qualifier_api(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def collect_macros(res_dirs):
    """material's <macro name="m_x">@style/...</macro>: uses of @macro/m_x get the value.
    Percent dimens become fractions: their uses are collected under '@dimen/'."""
    macros = {}
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros["@macro/" + name] = value.strip()
                    for name in re.findall(r'<dimen name="([^"]+)">[-0-9.]+%</dimen>', text):
                        macros["@dimen/" + name] = "@fraction/" + name
    return macros


def rewrite_values(text):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
    return text


def split_inline_aapt_attrs(path, text, out_dir, counter):
    """Moves each <aapt:attr name="..."> child into a drawable file of its own."""
    if "aapt:attr" not in text:
        return text
    ElementTree.register_namespace("android", ANDROID_NS)
    ElementTree.register_namespace("aapt", AAPT_NS)
    root = ElementTree.fromstring(text)
    base = os.path.splitext(os.path.basename(path))[0]

    def walk(elem):
        for child in list(elem):
            if child.tag == "{%s}attr" % AAPT_NS:
                attr_name = child.get("name")
                inner = list(child)[0]
                walk(inner)
                counter[0] += 1
                name = "%s__inline_%d" % (base, counter[0])
                folder = os.path.join(out_dir, "drawable")
                os.makedirs(folder, exist_ok=True)
                with open(os.path.join(folder, name + ".xml"), "w", encoding="utf-8") as f:
                    f.write(ElementTree.tostring(inner, encoding="unicode"))
                prefix, local = attr_name.split(":")
                ns = ANDROID_NS if prefix == "android" else None
                key = "{%s}%s" % (ns, local) if ns else local
                elem.set(key, "@drawable/" + name)
                elem.remove(child)
            else:
                walk(child)
    walk(root)
    return ElementTree.tostring(root, encoding="unicode")


def aar_res_pair(aar_dir, index):
    res = os.path.join(aar_dir, "res")
    if not os.path.isdir(res):
        return None
    out = os.path.join(TARGET, "aar-res", "%02d" % index)
    return res, out


def prepare_library_res(unpacked):
    pairs = [p for p in (aar_res_pair(d, i) for i, d in enumerate(unpacked)) if p]
    macros = collect_macros([res for res, _ in pairs])
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    out_dirs = []
    for res, out in pairs:
        counter = [0]
        for folder in sorted(os.listdir(res)):
            if qualifier_api(folder) >= 30:
                continue
            src_folder = os.path.join(res, folder)
            dst_folder = os.path.join(out, folder)
            os.makedirs(dst_folder, exist_ok=True)
            for f in os.listdir(src_folder):
                src = os.path.join(src_folder, f)
                dst = os.path.join(dst_folder, f)
                if not f.endswith(".xml"):
                    shutil.copyfile(src, dst)
                    continue
                text = open(src, encoding="utf-8").read()
                for name, value in macros.items():
                    text = text.replace(name + "<", value + "<").replace(name + '"', value + '"')
                if folder.startswith("values"):
                    text = rewrite_values(text)
                else:
                    text = re.sub(r'"@id/', '"@+id/', text)
                    text = split_inline_aapt_attrs(src, text, out, counter)
                with open(dst, "w", encoding="utf-8") as w:
                    w.write(text)
        out_dirs.append(out)
    return out_dirs


def run_aapt(lib_res_dirs):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols = os.path.join(TARGET, "r-symbols")
    os.makedirs(symbols, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK_RES, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "--output-text-symbols", symbols, "-S", os.path.join(BASE, "src", "main", "res")]
    for d in lib_res_dirs:
        cmd += ["-S", d]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    return gen, os.path.join(symbols, "R.txt")


# ---- R classes ----

def read_symbols(path):
    """(type, name) -> (java type, value) from an R.txt."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(gen, package, entries):
    by_type = {}
    for (res_type, name), (java_type, value) in sorted(entries.items()):
        by_type.setdefault(res_type, []).append((java_type, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type, fields in sorted(by_type.items()):
        lines.append("  public static final class %s {" % res_type)
        for java_type, name, value in fields:
            lines.append("    public static final %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def library_r_classes(gen, app_symbols, unpacked):
    packages = {}
    for aar_dir in unpacked:
        r_txt = os.path.join(aar_dir, "R.txt")
        manifest = os.path.join(aar_dir, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or not os.path.exists(manifest):
            continue
        package = ElementTree.parse(manifest).getroot().get("package")
        if not package or package == APP_PACKAGE:
            continue
        fields = packages.setdefault(package, {})
        for key in read_symbols(r_txt):
            if key in app_symbols:
                fields[key] = app_symbols[key]
    for package, fields in packages.items():
        if fields:
            write_r(gen, package, fields)


def own_resource_keys():
    res = os.path.join(BASE, "src", "main", "res")
    keys, styleables = set(), set()
    value_types = {"string-array": "array", "integer-array": "array", "array": "array",
                   "declare-styleable": "styleable"}
    for folder in os.listdir(res) if os.path.isdir(res) else []:
        res_type = folder.split("-")[0]
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            text = open(path, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
            for name in re.findall(r'@\+id/([A-Za-z0-9_.]+)', text):
                keys.add(("id", name))
            if res_type != "values":
                keys.add((res_type, f.split(".")[0]))
                continue
            for elem in ElementTree.fromstring(text):
                name = elem.get("name")
                if not name or elem.tag in ("public", "eat-comment"):
                    continue
                kind = elem.get("type") if elem.tag == "item" else value_types.get(elem.tag, elem.tag)
                if kind == "styleable":
                    styleables.add(name)
                    for attr in elem.findall("attr"):
                        if not attr.get("name").startswith("android:"):
                            keys.add(("attr", attr.get("name")))
                else:
                    keys.add((kind, name.replace(".", "_")))
    return keys, styleables


def own_r_classes(gen, app_symbols):
    keys, styleables = own_resource_keys()
    fields = {k: v for k, v in app_symbols.items()
              if k in keys or (k[0] == "styleable" and
                               any(k[1] == s or k[1].startswith(s + "_") for s in styleables))}
    for package in OWN_R_PACKAGES:
        write_r(gen, package, fields)


def test_config():
    folder = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


def main():
    main_aars = unpack_aars("main", os.path.join(TARGET, "classes"))
    unpack_aars("test", os.path.join(TARGET, "test-classes"),
                {os.path.basename(d) for d in main_aars})
    gen, r_txt = run_aapt(prepare_library_res(main_aars))
    app_symbols = read_symbols(r_txt)
    library_r_classes(gen, app_symbols, main_aars)
    own_r_classes(gen, app_symbols)
    test_config()


if __name__ == "__main__":
    main()
