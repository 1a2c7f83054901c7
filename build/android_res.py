#!/usr/bin/env python3
"""Android resource steps for Debian's aapt v1 (see README).
libs <target> <m2 repo>: copy android-libs/libs.txt's artifacts (Maven's dependency:copy), unpack their classes into
  <target>/classes, fix each AAR's res for aapt v1.
app <root> <libs target> <out>: merged manifest, aapt (R sources, resources.ap_), R fix-ups, Robolectric's test_config."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

A, T = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = 0x01010647  # android:lStar in android-all 35; aapt v1 (API 29) lacks it


def unpack(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n):
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


def fix_res(src, dst):
    macros = {}
    for f in glob.glob(src + '/values*/*.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
    def demacro(t):
        while '@macro/' in t:
            t = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], t)
        return t
    def dedup(m):
        seen = set()
        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'\s*<attr name="([^"]+)"(?:[^>]*/>|[^>]*>.*?</attr>)', one, m.group(0), flags=re.S)
    for d in os.listdir(src):
        v = re.search(r'-v(\d+)$', d)
        if v and int(v.group(1)) >= 30:
            continue
        for f in os.listdir(os.path.join(src, d)):
            s, o = os.path.join(src, d, f), os.path.join(dst, d, f)
            os.makedirs(os.path.dirname(o), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copy(s, o)
                continue
            t = demacro(open(s, encoding='utf-8').read())
            t = re.sub(r'\s*android:lStar="[^"]*"', '', t)
            if d.startswith('values'):
                t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
                t = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'\s*<attr name="android:lStar"\s*/>|\s*<item name="android:lStar">[^<]*</item>', '', t)
                t = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), t)
                t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
                t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedup, t, flags=re.S)
            else:
                t = t.replace('"@id/', '"@+id/')
            open(o, 'w', encoding='utf-8').write(t)


def libs(target, repo):
    stamp, lst = target + '/libs.done', os.path.dirname(target) + '/libs.txt'
    if os.path.exists(stamp) and os.path.getmtime(stamp) > max(os.path.getmtime(lst), os.path.getmtime(__file__)):
        return  # already prepared
    items = ''.join('<artifactItem><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type></artifactItem>'
                    % tuple((l.split(':') + ['jar'])[:4]) for l in open(lst).read().split())
    os.makedirs(target, exist_ok=True)
    open(target + '/copy-pom.xml', 'w').write(
        '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><build><plugins>'
        '<plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>libs'
        '</outputDirectory><artifactItems>%s</artifactItems></configuration></plugin></plugins></build></project>' % items)
    for d in ('libs', 'classes', 'aar', 'res'):
        shutil.rmtree(target + '/' + d, ignore_errors=True)
    subprocess.run(['mvn', '-B', '-q', '-f', target + '/copy-pom.xml', '-Dmaven.repo.local=' + repo, 'dependency:copy'], check=True)
    classes = os.path.join(target, 'classes')
    for f in sorted(glob.glob(target + '/libs/*')):
        if f.endswith('.jar'):
            unpack(f, classes)
            continue
        name = os.path.basename(f)[:-4]
        a = os.path.join(target, 'aar', name)
        zipfile.ZipFile(f).extractall(a)
        for j in [a + '/classes.jar'] + glob.glob(a + '/libs/*.jar'):
            if os.path.exists(j):
                unpack(j, classes)
        r = os.path.join(target, 'res', name)
        if os.path.isdir(a + '/res'):
            fix_res(a + '/res', r)
            subprocess.run(['aapt', 'crunch', '-S', r, '-C', r + '.png'], check=True, stdout=subprocess.DEVNULL)
            if os.path.isdir(r + '.png'):  # compiled 9-patches: the app step runs --no-crunch
                shutil.copytree(r + '.png', r, dirs_exist_ok=True)
                shutil.rmtree(r + '.png')
    open(stamp, 'w').close()


def merge_manifest(src, aars, out):
    ET.register_namespace('android', A[1:-1])
    ET.register_namespace('tools', T[1:-1])
    root = ET.parse(src).getroot()
    pkg, appl = root.get('package'), root.find('application')
    def find(parent, c):
        return next((e for e in parent.findall(c.tag) if e.get(A + 'name') == c.get(A + 'name')), None)
    def clean(e):
        for p in list(e.iter()):
            for c in list(p):
                if c.get(T + 'node') == 'remove':
                    p.remove(c)
            for k in [k for k in p.attrib if k.startswith(T)]:
                del p.attrib[k]
        return e
    for a in aars:
        lib = ET.fromstring(open(a + '/AndroidManifest.xml', encoding='utf-8').read().replace('${applicationId}', pkg))
        for c in lib:
            if c.tag in ('uses-permission', 'permission') and find(root, c) is None and c.get(T + 'node') != 'remove':
                root.insert(list(root).index(appl), clean(c))
        for c in lib.findall('application/*'):
            if c.get(T + 'node') == 'remove':
                continue
            have = find(appl, c)
            if have is None:
                appl.append(clean(c))
            else:
                have.extend(clean(m) for m in c.findall('meta-data') if find(have, m) is None)
    ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
    return pkg


def fix_r(t, styleables):
    """aapt's R.java without comments, with android:lStar put back into the styleables that had it."""
    t = re.sub(r'/\*.*?\*/\n', '', t, flags=re.S)
    for s in styleables:
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)\}' % s, t)
        if not m:
            continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        i = sum(1 for x in ids if x < LSTAR)
        ids.insert(i, LSTAR)
        t = t[:m.start()] + m.group(1) + ', '.join('0x%08x' % x for x in ids) + '}' + t[m.end():]
        t = re.sub(r'(public static final int %s_\w+ = )(\d+);' % s,
                   lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= i)) + ';', t)
        t = t.replace(m.group(1), 'public static final int %s_android_lStar = %d;\n        %s' % (s, i, m.group(1)), 1)
    return t


def app(root, target, out):
    aars = sorted(glob.glob(target + '/aar/*'))
    pkgs, ress, styleables = [], [], set()
    for a in aars:
        rtxt = open(a + '/R.txt').read() if os.path.exists(a + '/R.txt') else ''
        styleables.update(re.findall(r'int styleable (\w+)_android_lStar ', rtxt))
        if rtxt.strip():
            pkgs.append(ET.parse(a + '/AndroidManifest.xml').getroot().get('package'))
        r = os.path.join(target, 'res', os.path.basename(a))
        if os.path.isdir(r):
            ress.append((-rtxt.count('\n'), r))  # a library's R.txt holds its dependencies' names: dependents first
    os.makedirs(out + '/public/values', exist_ok=True)
    drawables = re.findall(r'\b(\w+) = (0x7f08[0-9a-f]{4});',
                           open(root + '/src/main/java/com/google/android/material/R$drawable.java').read())
    open(out + '/public/values/public.xml', 'w').write('<resources>\n%s</resources>\n' % ''.join(
        '<public type="drawable" name="%s" id="%s"/>\n' % d for d in drawables))
    manifest = out + '/AndroidManifest.xml'
    pkg = merge_manifest(root + '/src/main/AndroidManifest.xml', aars, manifest)
    gen, apk = out + '/generated-sources/r', out + '/resources.ap_'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', manifest, '-I', FRAMEWORK, '-F', apk, '--auto-add-overlay',
           '--no-crunch', '--no-version-vectors', '-S', root + '/src/main/res', '-S', out + '/public']
    for _, r in sorted(ress):
        cmd += ['-S', r]
    subprocess.run(cmd, check=True)
    f = gen + '/' + pkg.replace('.', '/') + '/R.java'
    main = fix_r(open(f, encoding='utf-8').read(), styleables).replace('public static final class', 'public static class')
    types = re.findall(r'public static class (\w+) \{', main)
    for p in set(pkgs) - {pkg}:  # each library's R: its classes read the same fields through these subclasses
        os.makedirs(gen + '/' + p.replace('.', '/'), exist_ok=True)
        open(gen + '/' + p.replace('.', '/') + '/R.java', 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (p, ''.join(
            '    public static final class %s extends %s.R.%s {}\n' % (t, pkg, t) for t in types
            if not (t == 'drawable' and p == 'com.google.android.material'))))  # the first commit's R$drawable.java
    nav = re.search(r'class xml \{[^}]*int cr_nav_graph_main ?= ?(0x[0-9a-f]+);', main).group(1)  # aapt v1 has no navigation type
    open(f, 'w', encoding='utf-8').write(main.rstrip()[:-1] + '    public static final class navigation {\n'
                                         '        public static final int cr_nav_graph_main = %s;\n    }\n}\n' % nav)
    tc = out + '/test-classes/com/android/tools'
    os.makedirs(tc, exist_ok=True)
    open(tc + '/test_config.properties', 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.abspath(manifest), os.path.abspath(apk), pkg))


if __name__ == '__main__':
    libs(*sys.argv[2:4]) if sys.argv[1] == 'libs' else app(*sys.argv[2:5])
