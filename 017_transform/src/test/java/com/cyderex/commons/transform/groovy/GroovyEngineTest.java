/*
 * Runs the Groovy template engine end to end. Each test writes a template into a temporary folder,
 * has it compiled through one shared GroovyRegistry and class loader, and checks the evaluated
 * text or the reported problems with their template positions. Every evaluation binds the single
 * variable who to "you". The last test checks that XSLTRegistry caches compiled stylesheets and
 * recompiles when an included file changes.
 */
package com.cyderex.commons.transform.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.xslt.XSLTRegistry;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import groovy.lang.Binding;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine rules the generator and the invoker rest on: template parsing, tag expansion,
 * problems with their template positions, and the XSLT registry.
 */
public class GroovyEngineTest {

	/**
	 * Creates a new folder for each test and deletes it afterwards, so no template file carries
	 * over to another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final GroovyRegistry registry = new GroovyRegistry();
	private final GroovyClassLoader2 loader = new GroovyClassLoader2(getClass().getClassLoader());
	/**
	 * Supplies the ui:box tag from the definitions under src/test/resources/tags; tests that need
	 * no tag pass null instead.
	 */
	private final IGroovyTagProvider tags = new DirectoryGroovyTagProvider(new File("src/test/resources/tags"));

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private GroovyTemplate template(String text, IGroovyTagProvider tagProvider) throws Exception {
		// Names the file from the text's hash, so different templates in one test get different
		// files.
		return registry.getGroovyTemplate(write("t" + text.hashCode() + ".template", text), tagProvider, loader);
	}

	/**
	 * Evaluates with who bound to "you" and returns everything written; an evaluation failure
	 * propagates as EvaluateException.
	 */
	private static String run(GroovyTemplate template) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("who", "you");
		StringWriter writer = new StringWriter();
		template.evaluate(vars, writer);
		return writer.toString();
	}

	private static void assertAt(Span span, int line, int column) {
		assertEquals(line, span.getStart().getLine());
		assertEquals(column, span.getStart().getColumn());
	}

	@Test
	public void sectionsExpressionsAndTheDelimitersDirective() throws Exception {
		// The if (false) section drops its "x", and the expression prints "you" in its place,
		// which gives "a you b".
		assertEquals("a you b", run(template("a <%= who %><% if (false) { %>x<% } %> b", null)));
		// The directive line switches the delimiters to [% %] and [%= %] and writes nothing
		// itself, so the old <%= x %> is then plain text.
		assertEquals("hi you <%= x %>",
				run(template("#?delimiters [%, %], [%=, %]\n[% if (who) { %]hi [%= who %] <%= x %>[% } %]", null)));
	}

	@Test
	public void tagsExpandAtParseTimeAroundTheirBodyAndKeepRuntimeExpressions() throws Exception {
		// In the expected output the first box shows its title and body, "[A:body]". The second
		// box has a title with a runtime expression, which evaluates to "you", and no body, so
		// nothing follows the colon.
		assertEquals("[A:body] [you:]",
				run(template("<ui:box title=\"A\">body</ui:box> <ui:box title=\"<%= who %>\"/>", tags)));
	}

	@Test
	public void tagProblemsAreKeptWithTheTemplate() throws Exception {
		// Parsing still returns a template; the three problems are the missing title and the bad
		// id on the first tag, then the unknown tag.
		List<GroovyProblem> problems = template("x\n<ui:box id=\"1a\">y</ui:box><ui:nope/>", tags).getProblems();
		assertEquals(3, problems.size());
		assertEquals("Missing required attribute title", problems.get(0).getDescription());
		assertEquals(GroovyProblem.Severity.WARNING, problems.get(0).getSeverity());
		assertEquals("Invalid value for attribute id", problems.get(1).getDescription());
		assertEquals("Unknown tag 'ui:nope'", problems.get(2).getDescription());
		assertEquals(GroovyProblem.Severity.ERROR, problems.get(2).getSeverity());
	}

	@Test
	public void compileErrorsPointAtTheTemplateLine() throws Exception {
		try {
			// The assignment has an empty right side and fails to compile, so getGroovyTemplate
			// throws TransformException and returns nothing.
			template("a\nb <% def x = ; %>\n", null);
			fail();
		} catch (TransformException e) {
			assertEquals(GroovyProblem.Severity.ERROR, e.getProblems().get(0).getSeverity());
			assertAt(e.getProblems().get(0).getLocation(), 1, 13);
		}
	}

	@Test
	public void evaluationErrorsPointAtTheTemplateLine() throws Exception {
		GroovyTemplate template = template("a\nb\n  <%= who.nothing() %>\n", null);
		try {
			run(template);
			fail();
		} catch (EvaluateException e) {
			assertTrue(e.getProblem().getDescription(), e.getProblem().getDescription().contains("nothing()"));
			assertEquals(2, e.getProblem().getLocation().getLine());
		}
	}

	@Test
	public void problemsNameTheTemplateFromItsBundleFolderOrTheFileSystemRoot() throws Exception {
		// A folder named like a bundle id; the reported path is relative to it, which gives
		// pages/a.template.
		new File(tmp.getRoot(), "com.cyderex.gen/pages").mkdirs();
		File inBundle = write("com.cyderex.gen/pages/a.template", "<%= who.nothing() %>");
		assertEquals("pages" + File.separator + "a.template", problemPath(inBundle));
		// above the temporary folder only the root (holding /bin) is a base: the path is the whole one, less the root
		File loose = write("b.template", "<%= who.nothing() %>");
		String path = problemPath(loose);
		assertTrue(path, loose.getCanonicalPath().endsWith(File.separator + path));
	}

	private String problemPath(File file) throws Exception {
		try {
			run(registry.getGroovyTemplate(file, null, loader));
			// Reached only if evaluation succeeds, and then the test fails.
			throw new AssertionError();
		} catch (EvaluateException e) {
			// Reads the template path from the message, between " in " and " ---"; the result is
			// null if either marker is missing.
			return StringUtils.substringBetween(e.getMessage(), " in ", " ---");
		}
	}

	@Test
	public void runnerGivesAnOutputTheTemplateDidNotSetAsNull() throws Exception {
		// No tag or library provider is given, and the runner gets an empty Binding.
		GroovyRunner runner = new GroovyRunner(new Binding(), Optional.<IGroovyTagProvider> absent(),
				Optional.<IGroovyLibraryProvider> absent(), registry, loader);
		// Declares an output named "missing" that the template never sets; the text is still
		// returned, and that output reads as null.
		GroovyRunner.Result result = runner.templateEvaluator(write("out.template", "a").toURI().toURL(),
				StandardCharsets.UTF_8).output("missing").evaluate();
		assertEquals("a", result.getText());
		assertNull(result.getOutput("missing"));
	}

	@Test
	public void xsltRegistryRecompilesWhenAnIncludedStylesheetChanges() throws Exception {
		String head = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
		File part = write("part.xsl", head + "<xsl:template match=\"/\">one</xsl:template></xsl:stylesheet>");
		File main = write("main.xsl", head + "<xsl:output method=\"text\"/><xsl:include href=\"part.xsl\"/></xsl:stylesheet>");
		XSLTRegistry xslt = new XSLTRegistry();
		Templates first = xslt.getTemplates(main, null);
		// A second request with no file change returns the same cached Templates instance.
		assertSame(first, xslt.getTemplates(main, null));
		write("part.xsl", head + "<xsl:template match=\"/\">two</xsl:template></xsl:stylesheet>");
		// Moves the time 5 seconds ahead so the change shows even where file times are coarse;
		// main.xsl itself does not change.
		part.setLastModified(part.lastModified() + 5000);
		// A change to the included file alone is enough to make the registry compile main.xsl into
		// a new instance.
		assertNotSame(first, xslt.getTemplates(main, null));
		StringWriter out = new StringWriter();
		xslt.getTransformer(main, null).transform(new StreamSource(new StringReader("<r/>")), new StreamResult(out));
		// The transformer uses the recompiled stylesheet, which prints "two"; trim removes
		// surrounding whitespace from the text output.
		assertEquals("two", out.toString().trim());
	}
}
