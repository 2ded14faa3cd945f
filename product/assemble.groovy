// Assembles the IDE (run by the antrun step of pom.xml, inside Ant: `project` is the Ant project).
//   target/deps   outside jars (repository layout), target/parts   the parts' jars
//   -> target/cyderex-ide/plugins/   every outside jar that is a bundle as it is, every other outside jar wrapped
//                                   into a library bundle, and one bundle per bundles/<bsn>.bnd (bnd picks the
//                                   packages it names from the parts' jars)
//   -> target/cyderex-ide/configuration/config.ini
import java.util.jar.JarFile
import aQute.bnd.osgi.Analyzer
import aQute.bnd.osgi.Builder
import aQute.bnd.osgi.Jar

def productDir = new File(project.getProperty('product.dir'))
def targetDir = new File(project.getProperty('product.target'))
def root = productDir.parentFile
def depsDir = new File(targetDir, 'deps')
def partsDir = new File(targetDir, 'parts')
def ide = new File(targetDir, 'cyderex-ide')
def plugins = new File(ide, 'plugins')
ide.deleteDir()
plugins.mkdirs()

def log = { String s -> project.log(s) }
def manifestOf = { File f ->
	def jf = new JarFile(f)
	try { return jf.manifest?.mainAttributes } finally { jf.close() }
}
def headerValue = { String v -> v == null ? null : v.split(';')[0].trim() }
def failures = []

// 1. outside jars. Central's copies of a few libraries lack the bundle id that Eclipse requires them by, or import
// packages (JSF, JSP, JDOM) that Eclipse's own builds of them import optionally: those are wrapped anew.
def wrapAs = [
	'jakarta.annotation:jakarta.annotation-api:1.3.5': 'javax.annotation',
	'javax.inject:javax.inject'                      : 'javax.inject',
	'org.apache.xmlgraphics:batik-css'               : 'org.apache.batik.css',
	'org.apache.xmlgraphics:batik-util'              : 'org.apache.batik.util',
	'org.apache.xmlgraphics:batik-i18n'              : 'org.apache.batik.i18n',
	'org.apache.xmlgraphics:batik-constants'         : 'org.apache.batik.constants',
	'org.apache.xmlgraphics:xmlgraphics-commons'     : 'org.apache.xmlgraphics',
	'commons-jxpath:commons-jxpath'                  : 'org.apache.commons.jxpath',
	'commons-chain:commons-chain'                    : 'org.apache.commons.chain',
	'org.apache.lucene:lucene-core'                  : 'org.apache.lucene.core',
	'org.apache.lucene:lucene-analysis-common'       : 'org.apache.lucene.analysis-common',
	'org.apache.lucene:lucene-analysis-smartcn'      : 'org.apache.lucene.analysis-smartcn',
]
// bundles that cannot resolve here and that nothing of the product needs (the root cuts their POMs' dependencies;
// slf4j 1.5 of Hibernate 3.5 wants a binding fragment, and Hibernate's wrapped bundle imports it optionally;
// javax.annotation-api 1.3.2 and jsr305 would export a second javax.annotation beside the one e4's injector uses, and then
// @PostConstruct of the classes wired to it is not seen)
def leaveOut = ['org.eclipse.team.cvs.core', 'org.eclipse.update.core', 'slf4j.api', 'javax.annotation-api', 'org.jsr-305'] as Set
def located = [:] // bsn -> file name in plugins
def jrePackages = ModuleLayer.boot().modules().collectMany { it.packages } as Set
depsDir.eachFileRecurse { File f ->
	if (!f.isFile() || !f.name.endsWith('.jar')) return
	// repository layout: .../<group path>/<artifactId>/<version>/<artifactId>-<version>.jar
	String version = f.parentFile.name
	String artifactId = f.parentFile.parentFile.name
	String group = depsDir.toPath().relativize(f.parentFile.parentFile.parentFile.toPath()).toString().replace(File.separatorChar, '.' as char)
	String wrapBsn = wrapAs["${group}:${artifactId}:${version}"] ?: wrapAs["${group}:${artifactId}"]
	def attrs = manifestOf(f)
	String bsn = headerValue(attrs?.getValue('Bundle-SymbolicName'))
	if (bsn != null && wrapBsn == null) {
		if (leaveOut.contains(bsn)) return
		String bundleVersion = attrs.getValue('Bundle-Version') ?: '0.0.0'
		def name = "${bsn}_${bundleVersion.trim()}.jar"
		new File(plugins, name).bytes = f.bytes
		located[bsn] = name
		return
	}
	String libBsn = wrapBsn ?: "${group}.${artifactId}".replaceAll('[^A-Za-z0-9_.-]', '_')
	String osgiVersion = aQute.bnd.version.MavenVersion.parseMavenString(version).getOSGiVersion().toString()
	def analyzer = new Analyzer()
	def jar = new Jar(f)
	// a library's own copies of the JRE's packages (saxon 6 carries JAXP 1.1) are left out, so that it links to the JRE's
	// as the bundles handed its classes do (else a saxon TransformerFactory is no javax.xml.transform.TransformerFactory there)
	jar.resources.keySet().findAll { it.endsWith('.class') && jrePackages.contains(it.substring(0, Math.max(0, it.lastIndexOf('/'))).replace('/', '.')) }.toList().each { jar.remove(it) }
	jar.manifest?.mainAttributes?.keySet()?.collect { it.toString() }?.findAll { it.startsWith('Bundle-') || it.endsWith('-Package') || it.startsWith('Require-') || it.startsWith('Provide-') }?.each { jar.manifest.mainAttributes.remove(new java.util.jar.Attributes.Name(it)) }
	analyzer.setJar(jar)
	analyzer.setProperty('Bundle-SymbolicName', libBsn)
	analyzer.setProperty('Bundle-Version', osgiVersion)
	analyzer.setProperty('Bundle-Name', "${artifactId} ${version} (wrapped library)")
	analyzer.setProperty('Export-Package', "*;-noimport:=true;-split-package:=merge-first;version=${osgiVersion}")
	analyzer.setProperty('Import-Package', '*;resolution:=optional')
	analyzer.setProperty('-nouses', 'true')
	jar.setManifest(analyzer.calcManifest())
	def name = "${libBsn}_${analyzer.getBundleVersion()}.jar"
	jar.write(new File(plugins, name))
	located[libBsn] = name
	analyzer.close()
}

// 2. the project's bundles. First pass: what the classes import. Second pass: org.eclipse.* packages become
// Require-Bundle of the bundles holding them (a fragment counts as its host); a package that no jar of the
// assembly holds and the Java SE modules (java.*, whose exported packages the framework exports) lack is imported optionally,
// and named in the build log.
def partJars = (partsDir.listFiles() ?: []).findAll { it.name.endsWith('.jar') }.sort()
def outsideJars = []
depsDir.eachFileRecurse { if (it.isFile() && it.name.endsWith('.jar')) outsideJars << it }
def holders = [:].withDefault { [] as Set } // package -> bundle ids of the outside jars holding it
def provided = [] as Set
ModuleLayer.boot().modules().findAll { it.name.startsWith('java.') }.each { m ->
	provided.addAll(m.descriptor.exports().findAll { !it.isQualified() }*.source())
}
outsideJars.each { File f ->
	def jf = new JarFile(f)
	try {
		def attrs = jf.manifest?.mainAttributes
		String bsn = headerValue(attrs?.getValue('Fragment-Host')) ?: headerValue(attrs?.getValue('Bundle-SymbolicName'))
		jf.entries().each { e ->
			if (!e.name.endsWith('.class') || e.name.startsWith('META-INF/')) return
			int slash = e.name.lastIndexOf('/')
			if (slash < 0) return
			String pkg = e.name.substring(0, slash).replace('/', '.')
			provided << pkg
			if (bsn != null) holders[pkg] << bsn
		}
	} finally { jf.close() }
}
def bundlesDir = new File(productDir, 'bundles')
def descriptions = bundlesDir.listFiles().findAll { it.name.endsWith('.bnd') && it.name != 'common.bnd' }.sort()
def ownExports = [] as Set
def firstPass = [:]
descriptions.each { File bnd ->
	def builder = new Builder()
	builder.setProperties(bnd)
	builder.setProperty('root', root.absolutePath)
	builder.setProperty('parts', partsDir.absolutePath)
	builder.setProperty('project.version', project.getProperty('project.version'))
	builder.setClasspath((partJars + outsideJars) as File[])
	builder.build()
	firstPass[bnd] = builder.imports.keySet().collect { it.FQN }
	ownExports.addAll(builder.exports.keySet().collect { it.FQN })
	builder.close()
}
descriptions.each { File bnd ->
	def imports = firstPass[bnd]
	def required = new TreeSet()
	def optional = new TreeSet()
	imports.each { String pkg ->
		if (pkg.startsWith('org.eclipse.')) required.addAll(holders[pkg])
		else if (!provided.contains(pkg) && !ownExports.contains(pkg) && !pkg.startsWith('java.')) optional << pkg
	}
	def builder = new Builder()
	builder.setProperties(bnd)
	builder.setProperty('root', root.absolutePath)
	builder.setProperty('parts', partsDir.absolutePath)
	builder.setProperty('project.version', project.getProperty('project.version'))
	builder.setClasspath((partJars + outsideJars) as File[])
	// a fragment sees what its host sees, and imports only what its description says
	// a bundle left out of the assembly (leaveOut) is required optionally: the classes that use it fail when used
	def absent = required.findAll { !located.containsKey(it) }
	if (absent) log("${bnd.name}: ${absent} not in the assembly: required optionally")
	if (required && builder.getProperty('Fragment-Host') == null) builder.setProperty('Require-Bundle', required.collect { absent.contains(it) ? "${it};resolution:=optional" : it }.join(','))
	if (builder.getProperty('Fragment-Host') == null) builder.setProperty('Import-Package', (optional.collect { "${it};resolution:=optional" } + ['!org.eclipse.*', '*']).join(','))
	if (optional) log("${bnd.name}: no jar of the assembly holds ${optional}: imported optionally")
	def jar = builder.build()
	builder.warnings.each { log("${bnd.name}: warning: ${it}") }
	if (!builder.errors.isEmpty()) {
		builder.errors.each { log("${bnd.name}: ERROR: ${it}") }
		failures << bnd.name
	} else {
		String bsn = builder.getBsn()
		// a bundle whose code reads its own files as files (Eclipse-BundleShape: dir) is installed as a folder
		boolean folder = builder.getProperty('Eclipse-BundleShape') == 'dir'
		def name = "${bsn}_${builder.getVersion()}${folder ? '' : '.jar'}"
		if (folder) jar.expand(new File(plugins, name)) else jar.write(new File(plugins, name))
		located[bsn] = name
		log("bundle ${name}")
	}
	builder.close()
}
if (failures) {
	throw new RuntimeException("bnd failed for ${failures}")
}

// 3. config.ini: the framework is named (PDE's running platform resolves the bundles' relative paths against its folder)
// but not listed, nor is the launcher; a few bundles start early, the rest start lazily; the framework extension (PDE's
// resolver state, Platform.getPlatformAdmin) is on the framework's class path from the start
def startLevels = [
	'org.eclipse.equinox.common'  : '@2:start',
	'org.apache.felix.scr'        : '@2:start',
	'org.eclipse.equinox.event'   : '@2:start',
	'org.eclipse.core.runtime'    : '@start',
]
def notListed = ['org.eclipse.osgi', 'org.eclipse.equinox.launcher'] as Set
def entries = located.keySet().sort().findAll { !notListed.contains(it) && !it.startsWith('org.eclipse.equinox.launcher.') }.collect {
	"reference:file:${located[it]}${startLevels[it] ?: ''}"
}
def config = new File(ide, 'configuration/config.ini')
config.parentFile.mkdirs()
config.text = """# Equinox configuration of the IDE (written by product/assemble.groovy)
eclipse.product=com.cyderex.ide.branding.product
eclipse.application=org.eclipse.ui.ide.workbench
osgi.splashPath=platform:/base/plugins/com.cyderex.ide.branding
osgi.framework=file:plugins/${located['org.eclipse.osgi']}
osgi.framework.extensions=reference:file:${located['org.eclipse.osgi.compatibility.state']}
osgi.bundles.defaultStartLevel=4
osgi.bundles=${entries.join(',\\\n  ')}
"""
log("${entries.size()} bundles in ${plugins}")

// 4. a start script: the Java launcher (it shows the splash through its native part) with the arguments given, run again on the restart exit code
def launcherJar = located['org.eclipse.equinox.launcher']
def script = new File(ide, 'cyderex')
script.text = """#!/bin/sh
# Starts the IDE: cyderex -data <workspace folder> [-consoleLog] [other Eclipse arguments]; again when it ends with
# the platform's restart exit code (23: File > Restart, Help > Reset License Activation)
while :; do java -jar "\$(dirname "\$0")/plugins/${launcherJar}" -showsplash "\$@"; rc=\$?; [ \$rc -eq 23 ] || exit \$rc; done
"""
script.setExecutable(true, false)
