#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (BUILD-NOTES.md), run by exec-maven-plugin in generate-sources:
1. unpack each AAR that copy-dependencies put in target/aars: classes into target/classes (androidx.test ones into
   target/test-classes), res/ into target/aar-res with the aapt2-only syntax rewritten for Debian's aapt, assets/ into
   target/assets (where the app's own assets then go over them);
2. link the app's res and assets with the libraries' res by aapt into R.java (target/generated-sources/r) and target/app.ap_;
3. build the JNI library utilsjni with gcc into target/native;
4. make the local server's key store, the trust store and the hosts file for the app's JVM in target/net.
Arguments: the JDK home (for the JNI headers and keytool), the loopback address the server replacement listens on."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
java_home, address = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
HOSTS = ["app.example", "test.app.example", "maps.googleapis.com"]


def run(*cmd):
    subprocess.run(cmd, check=True)


def unpack_aars():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, "aar-res", name)
        classes = os.path.join(target, "test-classes" if name.startswith(("monitor-", "espresso-")) else "classes")
        os.makedirs(classes, exist_ok=True)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(z.open(entry)) as jar:
                        jar.extractall(classes, [n for n in jar.namelist() if not n.startswith("META-INF/")])
            manifest = z.read("AndroidManifest.xml").decode()
            z.extractall(os.path.join(target, "aar-assets"), [n for n in z.namelist() if n.startswith("assets/")])
            if not os.path.isdir(out):
                z.extractall(out, [n for n in z.namelist() if n.startswith("res/")])
                rewrite(os.path.join(out, "res"))
        if name.startswith(("monitor-", "espresso-")):
            continue
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
    return res_dirs, packages


def rewrite(res):
    """aapt2-only syntax of newer AARs, written the way aapt takes it."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith(("layout", "xml")):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def link(res_dirs, packages):
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "app.ap_"), "-S", os.path.join(base, "src/main/res")]
    assets = os.path.join(target, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(target, "aar-assets", "assets"), assets, dirs_exist_ok=True)
    if os.path.isdir(os.path.join(base, "src/main/assets")):
        shutil.copytree(os.path.join(base, "src/main/assets"), assets, dirs_exist_ok=True)
    cmd += ["-A", assets]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    run(*cmd)


def native():
    source = os.path.join(base, "src/main/c/utilsjni.c")
    out = os.path.join(target, "native")
    os.makedirs(out, exist_ok=True)
    if os.path.exists(source):
        run("gcc", "-shared", "-fPIC", "-O2", "-I" + os.path.join(java_home, "include"),
            "-I" + os.path.join(java_home, "include", "linux"), "-o", os.path.join(out, "libutilsjni.so"), source)


def net():
    out = os.path.join(target, "net")
    os.makedirs(out, exist_ok=True)
    keytool = os.path.join(java_home, "bin", "keytool")
    store, trust, cert = (os.path.join(out, n) for n in ("localserver.p12", "trust.p12", "localserver.cer"))
    if not os.path.exists(trust):
        san = ",".join(["dns:" + h for h in HOSTS] + ["ip:127.0.0.1"])
        run(keytool, "-genkeypair", "-alias", "localserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=app.example", "-ext", "SAN=" + san, "-keystore", store, "-storetype", "PKCS12",
            "-storepass", "changeit", "-noprompt")
        run(keytool, "-exportcert", "-alias", "localserver", "-keystore", store, "-storepass", "changeit", "-file", cert)
        run(keytool, "-importcert", "-alias", "localserver", "-file", cert, "-keystore", trust, "-storetype", "PKCS12",
            "-storepass", "changeit", "-noprompt")
    with open(os.path.join(out, "hosts"), "w") as f:
        f.write(address + " " + " ".join(HOSTS) + "\n127.0.0.1 localhost\n")


if __name__ == "__main__":
    link(*unpack_aars())
    native()
    net()
