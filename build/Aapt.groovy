// Android resources for a pure-Maven build (run by gmavenplus in the app module, phase generate-sources).
//
// For every resolved dependency whose .jar has an .aar beside it in the local repository (see
// AarBridge.groovy), extract res/, R.txt and AndroidManifest.xml into target/aar/. Then run Debian's
// aapt once over the app's res/ plus every library res/ (as auto-added overlays), linked against
// Debian's framework-res.apk, producing:
//   target/generated-sources/aapt/**/R.java  R for the app package and for every AAR package
//                                            (--extra-packages), all with the same ids;
//   target/aapt/resources.ap_                the resource APK (resources.arsc + compiled XML);
//   target/aapt/AndroidManifest.xml          the app manifest plus the <activity> entries of the AARs;
//   target/test-classes/com/android/tools/test_config.properties  how Robolectric finds them.
import java.util.zip.ZipFile

File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File outDir = new File(target, 'aapt')
File genDir = new File(target, 'generated-sources/aapt')
File mainDir = new File(project.properties['android.main.dir'] ?: new File(project.basedir, 'src/main').path)
File appManifest = new File(mainDir, 'AndroidManifest.xml')
File appRes = new File(mainDir, 'res')
File appAssets = new File(mainDir, 'assets')
String aapt = project.properties['android.aapt'] ?: 'aapt'
String frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
String appPackage = project.properties['android.package']

// Attributes of the framework aapt links against (Debian's framework-res.apk is Android 10, API 29).
// AAR resources that use newer ones (androidx.core: android:lStar, API 31) get those uses removed.
File fwAttrsFile = new File(outDir, 'framework-attrs.txt')
if (!fwAttrsFile.isFile()) {
    def dump = [aapt, 'dump', 'resources', frameworkRes].execute()
    def names = new TreeSet()
    dump.inputStream.eachLine('UTF-8') { line -> def m = line =~ /android:attr\/(\w+):/; if (m.find()) names << m.group(1) }
    dump.waitFor()
    if (names.size() < 1000) throw new IllegalStateException("cannot list attributes of $frameworkRes")
    outDir.mkdirs()
    fwAttrsFile.text = names.join('\n')
}
Set fwAttrs = fwAttrsFile.readLines() as Set
def stripped = [] as SortedSet
def downlevel = { String xml ->
    xml = xml.replaceAll(/<id(\s+name="[^"]+")\s*\/>/, '<item type="id"$1/>') // aapt2-only short form
    xml = xml.replaceAll(/(?s)\s*<attr\s+name="android:(\w+)"\s*\/>|\s*<item\s+name="android:(\w+)"\s*>.*?<\/item>|\s+android:(\w+)="[^"]*"/) { all, a, b, c ->
        String n = a ?: b ?: c
        if (n in fwAttrs) return all
        stripped << n
        return ''
    }
    xml
}

def libs = [] // [package, resDir or null, manifest text]
project.artifacts.sort { it.groupId + ':' + it.artifactId }.each { art ->
    File f = art.file
    if (f == null || !f.name.endsWith('.jar')) return
    File aar = new File(f.parentFile, f.name[0..-5] + '.aar')
    if (!aar.isFile()) return
    File dir = new File(aarRoot, "${art.groupId}/${art.artifactId}-${art.baseVersion}")
    File stamp = new File(dir, '.extracted')
    if (!stamp.isFile()) {
        dir.deleteDir()
        new ZipFile(aar).withCloseable { zf ->
            zf.entries().findAll { !it.isDirectory() && (it.name.startsWith('res/') || it.name in ['AndroidManifest.xml', 'R.txt']) }.each { e ->
                File to = new File(dir, e.name)
                to.parentFile.mkdirs()
                if (e.name.startsWith('res/') && e.name.endsWith('.xml')) {
                    to.setText(downlevel(zf.getInputStream(e).getText('UTF-8')), 'UTF-8')
                } else {
                    to.withOutputStream { it << zf.getInputStream(e) }
                }
            }
        }
        dir.mkdirs()
        stamp.text = aar.path
    }
    String manifest = new File(dir, 'AndroidManifest.xml').with { it.isFile() ? it.text : '' }
    def m = manifest =~ /package\s*=\s*"([^"]+)"/
    if (!m.find()) return
    File res = new File(dir, 'res')
    libs << [m.group(1), res.isDirectory() && res.list().length > 0 ? res : null, manifest]
}

// Merged manifest: the app's, plus the <activity> elements that AARs declare (ui-test-manifest's
// ComponentActivity, used by createComposeRule()).
String merged = appManifest.text
def activities = libs.collectMany { lib -> (lib[2] =~ /(?s)<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>/).collect { it } }
        .findAll { act -> !merged.contains(((act =~ /android:name\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : '\u0000' }) + '"') }
if (activities) merged = merged.replaceFirst(/<\/application>/, java.util.regex.Matcher.quoteReplacement(activities.join('\n') + '\n</application>'))
outDir.mkdirs()
File mergedManifest = new File(outDir, 'AndroidManifest.xml')
mergedManifest.text = merged

genDir.deleteDir()
genDir.mkdirs()
File apk = new File(outDir, 'resources.ap_')
def extraPackages = libs.findAll { it[1] != null }.collect { it[0] }.unique() - [appPackage]
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', frameworkRes, '-J', genDir.path, '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libs.findAll { it[1] != null }.each { cmd += ['-S', it[1].path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
int rc = proc.waitFor()
if (rc != 0) {
    throw new IllegalStateException("aapt failed (exit $rc):\n${cmd.join(' ')}\n$err")
}
if (stripped) log.info("aapt: removed uses of framework attributes newer than ${frameworkRes}: ${stripped.join(', ')}")
log.info("aapt: ${libs.size()} AARs, ${extraPackages.size()} library R packages, apk ${apk.length()} bytes")
project.addCompileSourceRoot(genDir.path)

File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${mergedManifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
""" + (appAssets.isDirectory() ? "android_merged_assets=${appAssets.absolutePath}\n" : '')
