// Start check of the assembled IDE (run by the antrun step of pom.xml in the integration-test phase, inside Ant).
// Starts target/cyderex-ide with its splash on the display of the build (xvfb-run -a mvn ...), a fresh workspace and
// its own configuration area, and waits until the splash handler has asked the start-up engine for the licence
// configuration (Engine.getCurrentConfiguration prints "TestRunnerHelper.prepareActivationForTests:"): by then the
// branding bundle and com.cyderex.commons.startup (WRUIStartupPlugin) are active and the activation wizard shows.
// Fails on any bundle that doesn't resolve and on errors logged by this project's bundles. Skipped without a display.
def targetDir = new File(project.getProperty('product.target'))
if (!System.getenv('DISPLAY')) {
	project.log('start check skipped: no DISPLAY (run the build under xvfb-run -a)')
	return
}
def ide = new File(targetDir, 'cyderex-ide')
def it = new File(targetDir, 'startcheck')
it.deleteDir()
new File(it, 'configuration').mkdirs()
new File(it, 'configuration/config.ini').text = new File(ide, 'configuration/config.ini').text
def launcher = new File(ide, 'plugins').listFiles().find { it.name ==~ /org\.eclipse\.equinox\.launcher_.*\.jar/ }
def java = new File(System.getProperty('java.home'), 'bin/java').path
def command = [java, '-jar', launcher.path, '-showsplash', '-data', new File(it, 'workspace').path,
		'-configuration', new File(it, 'configuration').toURI().toString(), '-consoleLog']
def process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(it, 'console.log')).start()
def log = new File(it, 'console.log')
String marker = 'TestRunnerHelper.prepareActivationForTests:'
long deadline = System.currentTimeMillis() + 180000L
try {
	while (!log.text.contains(marker) && process.isAlive() && System.currentTimeMillis() < deadline) {
		Thread.sleep(500)
	}
	Thread.sleep(2000)
} finally {
	process.descendants().each { it.destroyForcibly() }
	process.destroyForcibly()
	process.waitFor()
}
def text = log.text
def problems = []
if (!text.contains(marker)) problems << "the splash handler did not reach the start-up engine within 180 s"
text.eachLine { String line ->
	if (line.contains('Could not resolve module')) problems << line.trim()
	if (line ==~ /!ENTRY com\.cyderex\.\S+ 4 .*/) problems << line.trim()
}
if (problems) {
	throw new RuntimeException("start check failed (see ${log}):\n  " + problems.join('\n  '))
}
project.log("start check passed: the splash and WRUIStartupPlugin's engine started, every bundle resolved (${log})")
