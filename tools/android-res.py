#!/usr/bin/env python3
"""Android resource step of the Maven build (pom.xml runs it in generate-sources).

1. Unpacks each AAR of the compile class path: classes.jar and libs/*.jar into target/classes,
   res/ into target/aars/<name>/res with the fixes aapt1 needs; test-only AARs' classes go into
   target/test-classes.
2. Pins every resource that src/main/.../R.java names and src/main/res defines to R.java's id
   (a public.xml in a copy of src/main/res under target/app-res).
3. Runs aapt1 into target/resources.ap_ and writes the library R classes under
   target/generated-sources/r; the app's own R from aapt is moved aside and must equal the given
   R.java for every shared name, else the build fails.
usage: android-res.py <target dir> <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
app_pkg = 'com.dalvaren.maoqiudaily'
given_r = os.path.join(base, 'src/main/java', *app_pkg.split('.'), 'R.java')


def class_path(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with z.open(entry) as jar, zipfile.ZipFile(jar) as classes:
                    classes.extractall(dest)


def fix_values(text):
    """aapt1 reads newer AAR values once <id> is an item, android: attrs lose format and no
    declare-styleable repeats an attr."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name.startswith('android:'):
                return re.sub(r'\s+format="[^"]*"', '', a.group(0))
            if a.group(0).endswith('/>'):
                if name in seen:
                    return ''
                seen.add(name)
            return a.group(0)
        return re.sub(r'<attr\s[^>]*>', attr, m.group(0))
    return re.sub(r'<declare-styleable[\s\S]*?</declare-styleable>', styleable, text)


def unpack_res(aar, dest):
    """Returns the AAR's package when it holds a manifest."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry.startswith('res/') and not entry.endswith('/'):
                z.extract(entry, dest)
        manifest = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in names else ''
    res = os.path.join(dest, 'res')
    declared, used = set(), set()
    for root, _, files in os.walk(res):
        for f in files:
            path = os.path.join(root, f)
            if not f.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as fh:
                text = fh.read()
            if os.path.basename(root).startswith('values'):
                text = fix_values(text)
                with open(path, 'w', encoding='utf-8') as fh:
                    fh.write(text)
                declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
            used.update(re.findall(r'"@id/([\w.]+)"', text))
    forward = sorted(used - declared)
    if forward:  # ids that the AAR's layouts use before declaring them
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_forward_ids.xml'), 'w') as fh:
            fh.write('<resources>\n%s</resources>\n' % ''.join(
                '    <item type="id" name="%s"/>\n' % n for n in forward))
    m = re.search(r'package="([^"]+)"', manifest)
    return m.group(1) if m and os.path.isdir(res) else None


def given_ids():
    """(type, name) -> id from the given R.java."""
    ids, kind = {}, None
    with open(given_r) as f:
        for line in f:
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
            m = re.search(r'static (?:final )?int (\w+) = (-?\w+);', line)
            if m and kind:
                ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def defined_res(res):
    """(type, R name) -> resource name as res spells it, for what src/main/res defines."""
    found, layout_ids = {}, set()
    tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
            'bool': 'bool', 'integer': 'integer', 'string-array': 'array', 'array': 'array',
            'integer-array': 'array', 'plurals': 'plurals'}
    for d in os.listdir(res):
        kind = d.split('-')[0]
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            with open(path, 'rb') as fh:
                text = fh.read().decode('utf-8', 'replace')
            if kind == 'values':
                for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                    if tag == 'item':
                        continue
                    if tag in tags:
                        found[(tags[tag], name.replace('.', '_'))] = name
                for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                    found[(t, name)] = name
            else:
                name = f.split('.')[0]
                found[(kind, name)] = name
            for name in re.findall(r'@\+id/(\w+)', text):
                if ('id', name) not in found:
                    layout_ids.add(name)
    for name in layout_ids:
        found.setdefault(('id', name), name)
    return found, layout_ids


def main():
    aars = os.path.join(target, 'aars')
    shutil.rmtree(aars, ignore_errors=True)
    compile_cp = class_path('classpath-compile.txt')
    test_only = [p for p in class_path('classpath-test.txt') if p not in compile_cp]
    packages, res_dirs = [], []
    for aar in (p for p in compile_cp if p.endswith('.aar')):
        unpack_classes(aar, os.path.join(target, 'classes'))
        dest = os.path.join(aars, os.path.basename(aar)[:-4])
        pkg = unpack_res(aar, dest)
        if pkg:
            res_dirs.append(os.path.join(dest, 'res'))
            if pkg != app_pkg and pkg not in packages:
                packages.append(pkg)
    for aar in (p for p in test_only if p.endswith('.aar')):
        unpack_classes(aar, os.path.join(target, 'test-classes'))

    app_res = os.path.join(target, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, 'src/main/res'), app_res)
    ids = given_ids()
    found, layout_ids = defined_res(app_res)
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    with open(os.path.join(app_res, 'values', 'public.xml'), 'w') as fh:
        fh.write('<resources>\n')
        for name in sorted(layout_ids):
            fh.write('    <item type="id" name="%s"/>\n' % name)
        for (kind, rname), value in sorted(ids.items()):
            if (kind, rname) in found:
                fh.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, found[(kind, rname)], value))
        fh.write('</resources>\n')

    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', framework, '--extra-packages', ':'.join(packages), '-m', '-J', gen,
            '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)

    app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
    shutil.move(app_r, os.path.join(target, 'aapt-app-R.java'))
    made, kind = {}, None
    with open(os.path.join(target, 'aapt-app-R.java')) as f:
        for line in f:
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
            m = re.search(r'static final int (\w+)=(0x[0-9a-f]+);', line)
            if m:
                made[(kind, m.group(1))] = int(m.group(2), 16)
    wrong = ['%s.%s: R.java 0x%08x, aapt 0x%08x' % (k[0], k[1], v, made[k])
             for k, v in sorted(ids.items()) if k in made and made[k] != v]
    if wrong:
        sys.exit('R.java ids differ from aapt\'s:\n' + '\n'.join(wrong))
    print('android-res: %d AARs, ids checked: %d shared names equal to R.java' %
          (len(res_dirs), sum(1 for k in ids if k in made)))


main()
