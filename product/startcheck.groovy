// Start check of the assembled IDE (run by the antrun step of pom.xml in the integration-test phase, inside Ant).
// Starts target/cyderex-ide twice on the display of the build (xvfb-run -a mvn ...), each time with a fresh workspace
// and its own configuration area, and fails on any bundle that doesn't resolve, on errors logged by this project's
// bundles and on a start that doesn't reach the workbench window in time. Skipped without a display.
//  1. target/startcheck: the user's start. The splash asks the start-up engine for the licence configuration
//     (Engine.getCurrentConfiguration prints "TestRunnerHelper.prepareActivationForTests:"); the licence stand-in
//     refuses, so the activation wizard shows: screenshot target/start-1-activation-wizard.png. Then Cancel is
//     clicked (xdotool) as a user does, and the workbench window opens: target/start-2-workbench.png. This start has the
//     test bundle (below) too, whose ProductTestRunner then runs the tests that need the running product (src/test:
//     LicenceRulesTest) and writes target/product-tests.txt; any failure fails the check. When a test's licence action
//     re-runs the activation wizard: screenshot target/start-4-licence-wizard.png.
//  2. target/startcheck-tests: the test start (system property tests.running=true, read by RunningMode.isTestsMode)
//     with the bundle com.cyderex.commons.application.tests made from src/test (its TestEnvironment activates
//     nothing). It goes behind the licence check, without the wizard, to the workbench window:
//     target/start-3-tests-workbench.png. Its error-log mail (LogFileCheckHelper) must reach a mail catcher here.
// Needs xdotool and ImageMagick's import on the display.
import aQute.bnd.osgi.Builder

def targetDir = new File(project.getProperty('product.target'))
if (!System.getenv('DISPLAY')) {
	project.log('start check skipped: no DISPLAY (run the build under xvfb-run -a)')
	return
}
def ide = new File(targetDir, 'cyderex-ide')
def launcher = new File(ide, 'plugins').listFiles().find { it.name ==~ /org\.eclipse\.equinox\.launcher_.*\.jar/ }
def java = new File(System.getProperty('java.home'), 'bin/java').path
def now = { System.currentTimeMillis() }
def run = { List<String> command ->
	def p = new ProcessBuilder(command.collect { it.toString() }).redirectErrorStream(true).start()
	String out = p.inputStream.text
	p.waitFor()
	return [p.exitValue(), out]
}
['xdotool', 'import'].each { tool ->
	try {
		run([tool, '-version'])
	} catch (IOException e) {
		throw new RuntimeException("start check: '${tool}' is missing (apt-get install xdotool imagemagick)")
	}
}
def waitUntil = { long millis, Closure condition ->
	long deadline = now() + millis
	def result = condition()
	while (!result && now() < deadline) {
		Thread.sleep(500)
		result = condition()
	}
	return result
}
// the id of a visible window whose name matches the regular expression
def window = { String regex ->
	def (rc, out) = run(['xdotool', 'search', '--onlyvisible', '--name', regex])
	return out.readLines().find { it.trim() ==~ /\d+/ }?.trim()
}
def screenshot = { String name ->
	def file = new File(targetDir, name)
	def (rc, out) = run(['import', '-window', 'root', file.path])
	if (rc != 0) throw new RuntimeException("start check: screenshot ${name} failed: ${out}")
	project.log("screenshot ${file}")
}
// the title of the workbench window is "<workspace folder> - CydeRex"; the splash is "CydeRex" (xdotool matches no "$")
String workbenchTitle = '^workspace - CydeRex'
String splashTitle = '^CydeRex'
String marker = 'TestRunnerHelper.prepareActivationForTests:'

def start = { String name, List<String> vmArgs, List<File> extraBundles ->
	def dir = new File(targetDir, name)
	dir.deleteDir()
	new File(dir, 'configuration').mkdirs()
	String ini = new File(ide, 'configuration/config.ini').text
	if (extraBundles) {
		ini = ini.replace('osgi.bundles=', 'osgi.bundles=' + extraBundles.collect { "reference:${it.toURI()}," }.join(''))
	}
	new File(dir, 'configuration/config.ini').text = ini
	// this machine has no printers: SWT asks GTK for none (the diagrams' Print actions enumerate them on each update,
	// the Grid view's on each selection, and GTK's enumeration holds the display thread while it waits on its backends)
	def command = [java, '-Dorg.eclipse.swt.internal.gtk.disablePrinting=true'] + vmArgs + ['-jar', launcher.path,
			'-showsplash', '-data', new File(dir, 'workspace').path,
			'-configuration', new File(dir, 'configuration').toURI().toString(), '-consoleLog']
	def log = new File(dir, 'console.log')
	def process = new ProcessBuilder(command.collect { it.toString() }).redirectErrorStream(true).redirectOutput(log).start()
	return [process, log]
}
def stop = { Process process ->
	process.descendants().each { it.destroyForcibly() }
	process.destroyForcibly()
	process.waitFor()
}
// Errors, whichever bundle logs them, of a workbench that can't make what opens after the start (a view or editor
// drawn blank, a new window, the exit), of a part of the start that fails, or of this project's code failing an event
// of the UI or of a diagram that lost its input (a graph editor given an element no diagram is rooted at)
def broken = [/Invalid thread access/, /Exception occurred while unrendering/, /Failed to execute item/, /Unable to process/,
		/No editor descriptor for id/, /"rendererFactory" is null/, /"context" is null/, /MissingResourceException/,
		/at com\.cyderex\.commons\.startup\.commons\.dialogs\.DialogUtils\.put/,
		/(?s)Unhandled event loop exception.*\tat com\.cyderex\./, /Edit part not registered/,
		/(?s)NullPointerException.*\tat com\.cyderex\.ide\.ui\.(actions\.AbstractGenerateAction\.getWebProject|grid\.views\.GridViewPage\.)/]
// problems in a console log and in the log file of its start's workspace: bundles that don't resolve, errors logged by
// com.cyderex bundles (except those that the `known` closure accepts: they are reported in the build log),
// and the errors of a broken workbench
def problemsOf = { File log, Closure known ->
	def problems = []
	def workspaceLog = new File(log.parentFile, 'workspace/.metadata/.log')
	String text = log.text + (workspaceLog.isFile() ? workspaceLog.text : '')
	text.eachLine { String line ->
		if (line.contains('Could not resolve module')) problems << line.trim()
	}
	text.split(/(?m)^(?=!ENTRY )/).each { String entry ->
		List<String> lines = entry.readLines()
		String problem = lines[0]?.trim() + ': ' + lines[1]?.trim()
		if (broken.any { entry =~ it }) {
			problems << problem
			return
		}
		if (!(lines[0] ==~ /!ENTRY com\.cyderex\.\S+ 4 .*/)) return
		if (known(entry)) {
			project.log("start check: known problem (see ${log}): ${problem}")
		} else {
			problems << problem
		}
	}
	return problems.unique()
}
def problems = []

// the test bundle com.cyderex.commons.application.tests from src/test (TestEnvironment, ProductTestRunner, the tests
// that need the running product, JUnit embedded); never shipped
def testClasses = new File(targetDir, 'test-classes')
def testsBundle = new File(targetDir, 'startcheck-bundles/com.cyderex.commons.application.tests.jar')
if (!new File(testClasses, 'com/cyderex/commons/application/tests/TestEnvironment.class').isFile()) {
	throw new RuntimeException("no ${testClasses}/com/cyderex/commons/application/tests/TestEnvironment.class (test-compile skipped?)")
}
testsBundle.parentFile.mkdirs()
def builder = new Builder()
builder.setProperty('Bundle-SymbolicName', 'com.cyderex.commons.application.tests;singleton:=true')
builder.setProperty('Bundle-Name', 'the test environment (product/src/test; only in the start check, never shipped)')
builder.setProperty('Bundle-Version', '1.0.0')
builder.setProperty('Private-Package', 'com.cyderex.commons.application.tests,com.cyderex.commons.application.tests.*,org.junit.*,junit.*,org.hamcrest.*')
builder.setProperty('Import-Package', '!org.junit.*,!junit.*,!org.hamcrest.*,!org.eclipse.jetty.*,*')
// and in container/ the jars of Jetty 9.4 and its JSP engine, the servlet container in which webapp.GeneratedApplication
// serves the web applications the tests generate (the test dependencies of pom.xml; not Jetty's orbit bundles of the IDE);
// the bundle imports no Jetty package: GeneratedApplication's classes that use Jetty run in that container's class loader
def container = project.getProperty('test.classpath').split(File.pathSeparator)
		.findAll { it ==~ /.*\/org\/(eclipse\/jetty\/(?!orbit\/)|mortbay\/jasper\/)[^:]*\.jar/ }.collect { "container/${new File(it).name}=${it}" }
builder.setProperty('-includeresource', ([new File(project.getProperty('product.dir'), 'src/test/resources/plugin.xml').path] + container).join(','))
builder.setProperty('-noextraheaders', 'true')
builder.setClasspath(([testClasses] + project.getProperty('test.classpath').split(File.pathSeparator)
		.findAll { it ==~ /.*(junit|hamcrest)[^\/]*\.jar/ }.collect { new File(it) }) as File[])
builder.build().write(testsBundle)
if (!builder.errors.isEmpty()) throw new RuntimeException("bnd failed for the tests bundle: ${builder.errors}")
builder.close()

// 1. the user's start: splash, activation wizard, Cancel, workbench window; then, behind the licence check, the
// test bundle's ProductTestRunner runs the tests that need the running product and writes target/product-tests.txt
def report = new File(targetDir, 'product-tests.txt')
report.delete()
new File(targetDir, 'start-4-licence-wizard.png').delete()
def (process, userLog) = start('startcheck', ["-Dcyderex.tests.report=${report}"], [testsBundle])
try {
	String splash = waitUntil(180000L) { userLog.text.contains(marker) && window(splashTitle) ? window(splashTitle) : null }
	if (!splash) {
		problems << "the splash handler did not reach the start-up engine with the splash shown within 180 s"
	} else {
		Thread.sleep(3000)
		screenshot('start-1-activation-wizard.png')
		// Cancel sits at the bottom right of the wizard, which fills the splash (600 x 380)
		def (rc, geometry) = run(['xdotool', 'getwindowgeometry', '--shell', splash])
		def size = geometry.readLines().findAll { it.contains('=') }.collectEntries { it.split('=', 2) as List }
		int x = (size.WIDTH as int) - 57, y = (size.HEIGHT as int) - 89
		String workbench = null
		for (int attempt = 0; attempt < 3 && !workbench; attempt++) {
			if (window(splashTitle)) run(['xdotool', 'mousemove', '--window', splash, x.toString(), y.toString(), 'click', '1'])
			workbench = waitUntil(60000L) { window(workbenchTitle) }
		}
		if (!workbench) {
			screenshot('start-2-workbench.png')
			problems << "after Cancel in the activation wizard, no workbench window within 180 s"
		} else {
			Thread.sleep(5000)
			screenshot('start-2-workbench.png')
			// HelpMenuActionsTest runs the licence action, which re-runs the activation wizard: its screenshot
			boolean wizard = false
			if (!waitUntil(900000L) {
				if (!wizard && window('^Platform Activation')) {
					Thread.sleep(1000)
					screenshot('start-4-licence-wizard.png')
					wizard = true
				}
				report.isFile()
			}) {
				problems << "the product's tests wrote no ${report} within 900 s"
				// what the product was doing: the test then running (ProductTestRunner logs each) and its threads
				String threads = run([new File(System.getProperty('java.home'), 'bin/jstack').path, process.pid().toString()])[1]
				new File(targetDir, 'startcheck/threads.txt').text = threads
				problems << "last test started: ${userLog.readLines().reverse().find { it.startsWith('product test: ') }}"
				problems << "the display thread and the tests' thread (all threads in ${targetDir}/startcheck/threads.txt):\n" +
						threads.split(/\n\n/).findAll { it.startsWith('"main"') || it.contains('ProductTestRunner') }.join('\n')
			} else {
				String result = report.text
				project.log("product tests: ${result}")
				if (!result.contains(', failures: 0')) problems << "product tests failed: ${result}"
			}
		}
	}
} finally {
	stop(process)
}
// Known: LicenceRulesTest.changedActivationFileIsRejected makes the start-up plug-in log that it can't read the file;
// BPMDocumentationTest's bulk documentation, behind the licence check, finds each process editor on its placeholder
// (no process to document) and logs that refusal; the generation tests (WebActionsTest, webapp.*) write the web model
// through WRSaveProcessor, whose control value check logs that there is no licence configuration ("Configuration must
// be not null!", then "Check failed"); a web diagram's context menu logs, as its code says, that the Team menu's compare
// actions can't be loaded (the bundle com.cyderex.ide.ui.compare with them is not in this product)
problems.addAll(problemsOf(userLog) { String entry -> entry.contains('cannot be verified: the licensing client is a stand-in') ||
		entry.contains('at com.cyderex.ide.ui.editors.AbstractWREditorContextMenuContributor.contributeToMenuWithTeam') ||
		(entry.contains('AssertionFailedException') && entry.contains('GenerateBPMDocRetargetBulkAction.run')) ||
		(entry.contains('Configuration must be not null!') && entry.contains('at com.cyderex.ide.ui.WRSaveProcessor.process')) ||
		entry.readLines()[1] == '!MESSAGE Check failed' })

// 2. the test start, behind the licence check
// The error-log mail of this start (LogFileCheckHelper, switched on by wr.user.feedback=true) goes to a mail catcher on
// this machine, which keeps the messages it receives.
def smtp = new ServerSocket(0, 5, InetAddress.getByName('127.0.0.1'))
def mails = Collections.synchronizedList([])
Thread.start {
	while (!smtp.closed) {
		try {
			Socket s = smtp.accept()
			try {
				def input = new BufferedReader(new InputStreamReader(s.inputStream, 'ISO-8859-1'))
				def out = new OutputStreamWriter(s.outputStream, 'ISO-8859-1')
				out.write('220 catcher\r\n')
				out.flush()
				StringBuilder mail = null
				for (String line = input.readLine(); line != null; line = input.readLine()) {
					if (mail != null && line != '.') {
						mail.append(line).append('\n')
						continue
					}
					String verb = mail != null ? '.' : line.tokenize(' ')[0]?.toUpperCase()
					if (verb == '.') mails << mail.toString()
					mail = verb == 'DATA' ? new StringBuilder() : null
					out.write(verb == 'DATA' ? '354 go on\r\n' : verb == 'QUIT' ? '221 bye\r\n' : '250 ok\r\n')
					out.flush()
					if (verb == 'QUIT') break
				}
			} finally {
				s.close()
			}
		} catch (IOException e) {
		}
	}
}
def errorLogMail = { mails.find { it.contains('Subject: CydeRex error log from') && it.contains('log-reports@mail.example') } }
def (testProcess, testLog) = start('startcheck-tests', ['-Dtests.running=true', '-Dwr.user.feedback=true',
		'-Dwr.user.feedback.smtp.host=127.0.0.1', "-Dwr.user.feedback.smtp.port=${smtp.localPort}",
		'-Dwr.user.feedback.smtp.user=cyderex@localhost'], [testsBundle])
try {
	String workbench = waitUntil(180000L) { window(workbenchTitle) }
	if (!testLog.text.contains('RunningMode.isTestsMode()=true')) problems << "the test start did not run in tests mode"
	if (!workbench) {
		screenshot('start-3-tests-workbench.png')
		problems << "the test start reached no workbench window within 180 s"
	} else {
		Thread.sleep(5000)
		screenshot('start-3-tests-workbench.png')
	}
	if (waitUntil(60000L) { errorLogMail() }) {
		new File(targetDir, 'startcheck-tests/error-log-mail.txt').text = errorLogMail()
	} else {
		problems << "no error-log mail of LogFileCheckHelper reached the mail catcher within 60 s (${mails.size()} mails)"
	}
} finally {
	stop(testProcess)
	smtp.close()
}
// Known: TestEnvironment activates nothing, so Engine.getCurrentConfiguration's precondition (a configuration
// after prepareActivationForTests) fails once in the splash handler, which logs it and goes on.
problems.addAll(problemsOf(testLog) { String entry ->
	entry.contains('java.lang.NullPointerException') && entry.contains('at com.cyderex.commons.startup.Engine.getCurrentConfiguration')
})

if (problems) {
	throw new RuntimeException("start check failed (see ${targetDir}/startcheck*/console.log):\n  " + problems.join('\n  '))
}
project.log("start check passed: every bundle resolved; the activation wizard, then after Cancel the workbench window and the product's tests, and the test start's workbench window (screenshots in ${targetDir})")
