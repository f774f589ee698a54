#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and runs aapt.

Maven puts no AAR on a class path, so each AAR listed by dependency:build-classpath is unpacked here:
its classes.jar and libs/*.jar go into target/classes (main AARs) or target/test-classes (test AARs).
Then Debian's aapt makes R.java for the app and each library, and the resource apk that Robolectric reads.
An enum/flag attr that two AARs both define (support 28 beside androidx) stops aapt, so the later AARs'
repeats are turned into plain references.
"""
import os, re, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def listed(name):
    p = os.path.join(T, name)
    if not os.path.exists(p):
        return []
    text = open(p).read().strip()
    return [x for x in text.split(":") if x.endswith(".aar")]


def unpack(aars, kind, classes_dir):
    folders = []
    os.makedirs(classes_dir, exist_ok=True)
    for i, aar in enumerate(aars):
        d = os.path.join(T, "aars", kind, "%03d" % i)
        marker = os.path.join(d, ".from")
        if not (os.path.exists(marker) and open(marker).read() == aar):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            jars = [os.path.join(d, "classes.jar")]
            libs = os.path.join(d, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for j in jars:
                if os.path.exists(j):
                    with zipfile.ZipFile(j) as z:
                        for n in z.namelist():
                            if n.endswith(".class") or (not n.endswith("/") and not n.startswith("META-INF/")):
                                z.extract(n, classes_dir)
            open(marker, "w").write(aar)
        folders.append(d)
    return folders


def strip_repeats(text, seen):
    """Keeps the first definition of each attr; a later one becomes a plain reference (or goes, at top level)."""
    out, pos, depth_styleable = [], 0, False
    for m in re.finditer(r'<declare-styleable\b[^>]*>|</declare-styleable>|<attr\b([^>]*?)(/?)>', text):
        tag = m.group(0)
        if tag.startswith("<declare-styleable"):
            depth_styleable = True
            continue
        if tag.startswith("</declare-styleable"):
            depth_styleable = False
            continue
        rest, closed = m.group(1), m.group(2)
        g = re.search(r'name="([^"]+)"', rest)
        if not g:
            continue
        name = g.group(1)
        if ":" in name:
            continue
        has_body = not closed
        defines = "format=" in rest or has_body
        if not defines:
            continue
        if name not in seen:
            seen.add(name)
            continue
        end = m.end()
        if has_body:
            close = text.find("</attr>", end)
            end = close + len("</attr>")
        out.append(text[pos:m.start()])
        out.append('<attr name="%s"/>' % name if depth_styleable else "")
        pos = end
    out.append(text[pos:])
    return "".join(out)


def fixed_res(folders):
    seen = set()
    app_values = os.path.join(ROOT, "src/main/res/values")
    if os.path.isdir(app_values):
        for f in os.listdir(app_values):
            if f.endswith(".xml"):
                strip_repeats(open(os.path.join(app_values, f), encoding="utf-8").read(), seen)
    dirs = []
    for d in folders:
        res = os.path.join(d, "res")
        if not os.path.isdir(res):
            continue
        for sub in sorted(os.listdir(res)):
            if not sub.startswith("values"):
                continue
            for f in sorted(os.listdir(os.path.join(res, sub))):
                p = os.path.join(res, sub, f)
                text = open(p, encoding="utf-8").read()
                new = strip_repeats(text, seen)
                if new != text:
                    open(p, "w", encoding="utf-8").write(new)
        dirs.append(res)
    return dirs


def package_of(d):
    m = os.path.join(d, "AndroidManifest.xml")
    if os.path.exists(m):
        g = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
        if g:
            return g.group(1)
    return None


def main():
    main_dirs = unpack(listed("aar-main.txt"), "main", os.path.join(T, "classes"))
    unpack(listed("aar-test.txt"), "test", os.path.join(T, "test-classes"))
    res_dirs = fixed_res(main_dirs)
    packages = []
    for d in main_dirs:
        p = package_of(d)
        if p and p not in packages and p != "com.gartabex.android":
            packages.append(p)
    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    cmd += ["-J", gen, "-F", os.path.join(T, "resources.ap_")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)


main()
