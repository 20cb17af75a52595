#!/usr/bin/env python3
"""The Android resource step of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
target/classes or target/test-classes), makes their resources readable by Debian's aapt (v1),
packages src/main/res with them into target/resources.ap_ (which Robolectric reads), writes the
R classes of the libraries to target/generated-sources/r, and checks that every id of the
committed R.java files that the resources define comes out unchanged.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
COMMITTED = {'com.prilelor.launcher': 'src/main/java/com/prilelor/launcher/R.java',
             'androidx.recyclerview': 'src/main/java/androidx/recyclerview/R.java'}
GEN = os.path.join(T, 'generated-sources/r')


def unpack(aar, classes_dir):
    """Unpacks one AAR; returns (res dir or None, package name if it has an R.txt)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs/*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        return None, None
    for f in glob.glob(os.path.join(res, '*/*.xml')):
        text = open(f, encoding='utf-8').read()
        if '/values' in f:
            text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r'<attr \1', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        open(f, 'w', encoding='utf-8').write(text)
    rtxt, package = os.path.join(out, 'R.txt'), None
    if os.path.exists(rtxt) and os.path.getsize(rtxt):
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
    return res, package


def committed_ids(path):
    """(type, name) -> id of a committed R.java, attr and styleable left out."""
    ids, kind = {}, None
    for line in open(os.path.join(ROOT, path), encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and kind not in ('attr', 'styleable'):
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def aapt(res_dirs, packages, out_apk, symbols):
    os.makedirs(GEN, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', GEN, '-F', out_apk,
           '--output-text-symbols', symbols, '--extra-packages', ':'.join(packages)]
    for d in res_dirs:
        cmd += ['-S', d]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('aapt failed:\n' + r.stdout + r.stderr)


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    res_dirs, packages = [os.path.join(ROOT, 'src/main/res')], []
    for aar in sorted(glob.glob(os.path.join(T, 'aars/main/*.aar'))):
        res, package = unpack(aar, classes)
        if res:
            res_dirs.append(res)
        if package:
            packages.append(package)
    for aar in sorted(glob.glob(os.path.join(T, 'aars/test/*.aar'))):
        unpack(aar, test_classes)

    # A first pass tells which committed names the resources define; public.xml then fixes
    # their ids and the second pass gives the resources file.
    shutil.rmtree(GEN, ignore_errors=True)
    probe = os.path.join(T, 'aapt-probe')
    os.makedirs(probe, exist_ok=True)
    aapt(res_dirs, packages, os.path.join(probe, 'probe.ap_'), probe)
    defined = set()
    for line in open(os.path.join(probe, 'R.txt')):
        kind, rtype, name = line.split()[:3]
        defined.add((rtype, name))
    wanted = {}
    for path in COMMITTED.values():
        wanted.update({k: v for k, v in committed_ids(path).items() if k in defined})
    public_res = os.path.join(T, 'public-res')
    os.makedirs(os.path.join(public_res, 'values'), exist_ok=True)
    with open(os.path.join(public_res, 'values/public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (rtype, name), rid in sorted(wanted.items(), key=lambda kv: kv[1]):
            real = name.replace('_', '.') if rtype == 'style' else name
            f.write(f'  <public type="{rtype}" name="{real}" id="0x{rid:08x}"/>\n')
            if rtype == 'id':  # aapt v1 checks public ids before it reads the layouts' @+id
                f.write(f'  <item type="id" name="{name}"/>\n')
        f.write('</resources>\n')
    shutil.rmtree(GEN, ignore_errors=True)
    aapt(res_dirs[:1] + [public_res] + res_dirs[1:], packages, os.path.join(T, 'resources.ap_'), T)

    # The committed R classes stay; the generated ones must agree with them, then go.
    for package, path in COMMITTED.items():
        gen = os.path.join(GEN, package.replace('.', '/'), 'R.java')
        got = committed_ids(os.path.relpath(gen, ROOT))
        bad = [f'{k[0]}/{k[1]}: 0x{v:08x} != 0x{got.get(k, 0):08x}'
               for k, v in committed_ids(path).items() if k in got and got[k] != v]
        if bad:
            sys.exit('ids differ from ' + path + ':\n' + '\n'.join(bad))
        os.remove(gen)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={os.path.join(T, "resources.ap_")}\n'
                'android_custom_package=com.prilelor.launcher\n')


main()
