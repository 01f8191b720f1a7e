#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path, so this unpacks each AndroidX AAR that Maven copied to
target/aars: the app's AARs into target/classes, the test AARs into target/test-classes. It links the
app's resources with the AARs' resources through Debian's aapt into target/resources.ap_, compiles
the generated R classes, and tells Robolectric where the resource table and manifest are, for the
Hub as built and for the catalog Hub.

Usage: android.py PACKAGE  (the package the app is built as; R stays in com.synoza.mytheseus.hub)
"""
import os, re, shutil, subprocess, sys, zipfile

APP_PACKAGE = 'com.synoza.mytheseus.hub'
CATALOG_PACKAGE = 'com.synoza.mytheseus.catalog.colissln47zjm'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
package = sys.argv[1] if len(sys.argv) > 1 else APP_PACKAGE
root = os.getcwd()
target = os.path.join(root, 'target')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
unpacked = os.path.join(target, 'aar')


def unpack(aar, into):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not re.match(r'META-INF/.*\.(SF|RSA|DSA)$', entry):
                        z.extract(entry, into)
    return out


def patched_res(name, res):
    """aapt1 (Android 10) rejects <id name=".."/> in values and framework attributes it lacks."""
    out = os.path.join(target, 'aar-res', name)
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    for folder in os.listdir(out):
        if not folder.startswith('values'):
            continue
        for file in os.listdir(os.path.join(out, folder)):
            path = os.path.join(out, folder, file)
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
            open(path, 'w', encoding='utf-8').write(text)
    return out


os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
main_dir, test_dir = os.path.join(target, 'aars', 'main'), os.path.join(target, 'aars', 'test')
main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
res_dirs, packages = [], []
for aar in main_aars:
    out = unpack(os.path.join(main_dir, aar), classes)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    found = re.search(r'package="([^"]+)"', manifest)
    if found and found.group(1) not in packages:
        packages.append(found.group(1))
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(patched_res(aar[:-4], res))
for aar in sorted(os.listdir(test_dir)) if os.path.isdir(test_dir) else []:
    if aar not in main_aars:
        unpack(os.path.join(test_dir, aar), test_classes)


def link(package, out, config_name):
    """Links the resources as PACKAGE into OUT and tells Robolectric where they are; returns R's dir."""
    os.makedirs(out, exist_ok=True)
    # The manifest Robolectric reads: the app's own, under the package being built.
    manifest = os.path.join(out, 'AndroidManifest.xml')
    text = open(os.path.join(root, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
    # Class names stay in the sources' package, as aapt's --rename-manifest-package keeps them.
    text = text.replace('android:name=".', f'android:name="{APP_PACKAGE}.')
    open(manifest, 'w', encoding='utf-8').write(text.replace(f'package="{APP_PACKAGE}"', f'package="{package}"'))
    generated = os.path.join(out, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(out, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-S', os.path.join(root, 'src/main/res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-J', generated, '-F', apk]
    if packages:
        command += ['--extra-packages', ':'.join(packages)]
    if package != APP_PACKAGE:
        command += ['--rename-manifest-package', package]
    subprocess.run(command, check=True)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, config_name), 'w') as properties:
        properties.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                         f'android_custom_package={APP_PACKAGE}\n')
    return generated


generated = link(package, target, 'test_config.properties')
# The catalog Hub too, for the tests that start the Hub under its package (CatalogHubRunner).
link(CATALOG_PACKAGE, os.path.join(target, 'catalog'), 'catalog_test_config.properties')
sources = [os.path.join(d, f) for d, _, files in os.walk(generated) for f in files if f.endswith('.java')]
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources, check=True)
