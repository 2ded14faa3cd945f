/*
 * Checks the two HTML documentation modes against a two-role model, using page templates written
 * into a temporary bundle folder. mode() builds a generation mode from the model documentation
 * factory. Its Bundle proxy resolves template entries to those files, and its job evaluates each
 * template through the shared Groovy registry with the parameters that page() builds. Each test
 * loads the model, asks the mode for target file names, and calls generate once per element. The
 * single-file test must also call notifyEndGeneration before it reads the file, because the page
 * end is written only then.
 */
package com.cyderex.commons.application.tests.mf;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory.Kind;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.ui.modeldoc.modes.DefaultGenerationModeFactory;
import com.cyderex.commons.transform.groovy.GroovyHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/**
 * HTML modes: the model documentation written as HTML from the bundle's page templates, one
 * file per page (multi) or every page in one file (single), for a small roles model. Runs in the started
 * product (ProductTestRunner): the modes sign their pages with the product version (ProductUtils), which
 * only the running product has.
 */
public class HTMLGenerationModesTest {

	/**
	 * Registry key for the model factory and reader in load(), and the model id given to
	 * GenerationDocInfo.
	 */
	static final String MODEL_ID = "bpmroles";

	/**
	 * Two roles, n1 named "first" and n3 named "last"; the expected pages carry exactly these
	 * names in their h1.
	 */
	static final String XML = "<Roles id=\"m\"><Role id=\"n1\" name=\"first\"/><Role id=\"n3\" name=\"last\"/></Roles>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives every kind the same mode kind, with "style" and "index.html"; the tests expect the
	 * root and the single-file target to be index.html.
	 */
	static final class Kinds extends AbstractGenerationModeKindFactory {
		public IGenerationModeKind getGenerationModeKind(Kind kind) {
			return new AbstractGenerationModeKind(kind, "style", "index.html") { };
		}
		public List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings settings) { return null; }
	}

	/** The roles model as its initializer registered it in the running product. */
	private static IMFRootElement load() throws Exception {
		// The reader parses the UTF-8 bytes of XML and the factory binds the result to a root
		// element, whose getElementById is what page() uses to find n1 and n3.
		return MFRegistry.getModelFactory(MODEL_ID).bindDocument(
				MFPlugin.createReader(MODEL_ID).read(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
	}

	/** The documentation bundle: its template folder "doc" holds the three HTML page templates. */
	private IGenerationMode mode(Kind kind, File out) throws Exception {
		// newFolder creates bundle/doc/HTML; going up two parents yields the bundle folder, the
		// base that every getEntry path is resolved against.
		File templates = tmp.newFolder("bundle", "doc", "HTML").getParentFile().getParentFile();
		write(templates, "doc/HTML/PageStart.template", "<html><title><%= modelDocTitle %></title>");
		write(templates, "doc/HTML/PageBody.template", "<h1><%= element.valueOf('@name') %></h1>");
		write(templates, "doc/HTML/PageEnd.template", "</html>");
		// Only getEntry answers, with the file URL of the entry path under the bundle folder, e.g.
		// "doc/HTML/PageBody.template"; every other Bundle method returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getEntry") ? new File(templates, (String) args[0]).toURI().toURL() : null);
		GenerationDocInfo info = new GenerationDocInfo(MODEL_ID, "style", false);
		info.setTitle("Orders");
		// A workspace file handle; nothing at /orders/orders.model is created here.
		info.setProjectFile(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("/orders/orders.model")));
		// the documentation job runs the templates through the shared Groovy registry
		IGenerationMode.IGeneratorJob job = (file, params, writer, monitor, ticks, log) -> GroovyHelper.REGISTRY
				.getGroovyTemplate(file, null, GroovyHelper.CLASS_LOADER).evaluate(params, writer);
		return DefaultGenerationModeFactory.INSTANCE.getGenerationMode(kind, new Kinds(), info, out, job, bundle, "doc", new StringWriter());
	}

	private static void write(File dir, String path, String text) throws Exception {
		Files.write(new File(dir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, Object> page(IMFRootElement root, String id) {
		Map<String, Object> params = new HashMap<>();
		params.put("modelDocTitle", "Orders");
		params.put("element", root.getElementById(id));
		return params;
	}

	@Test
	public void multiModeWritesOnePageFilePerElementAndTheRootPageAsTheFileToOpen() throws Exception {
		IMFRootElement root = load();
		File out = tmp.newFolder("multi");
		IGenerationMode mode = mode(Kind.MULTI_HTML, out);
		// Multi mode maps the root name to the file to open and any other id to id + ".html", e.g.
		// "n1" to "n1.html".
		assertEquals("index.html", mode.computeTargetFileName("Roles"));
		assertEquals("n1.html", mode.computeTargetFileName("n1"));

		mode.generate(mode.computeTargetFileName("n1"), 3, page(root, "n1"), null);
		mode.generate(mode.computeTargetFileName("n3"), 3, page(root, "n3"), null);
		// Each page file is PageStart, PageBody and PageEnd in a row, e.g. for n1:
		// "<html><title>Orders</title>" + "<h1>first</h1>" + "</html>".
		assertEquals("<html><title>Orders</title><h1>first</h1></html>", read(new File(out, "n1.html")));
		assertEquals("<html><title>Orders</title><h1>last</h1></html>", read(new File(out, "n3.html")));
	}

	@Test
	public void singleModeWritesEveryPageIntoOneFileClosedAtTheEnd() throws Exception {
		IMFRootElement root = load();
		File out = tmp.newFolder("single");
		IGenerationMode mode = mode(Kind.SINGLE_HTML, out);
		// Single mode sends every element, here n3, to the same index.html.
		assertEquals("index.html", mode.computeTargetFileName("n3"));
		mode.generate(mode.computeTargetFileName("n1"), 1, page(root, "n1"), null);
		mode.generate(mode.computeTargetFileName("n3"), 1, page(root, "n3"), null);
		// The expected text has one start and one end around both bodies, so the closing "</html>"
		// is written here, after the last generate.
		mode.notifyEndGeneration(null, null, null);
		assertEquals("<html><title>Orders</title><h1>first</h1><h1>last</h1></html>", read(new File(out, "index.html")));
	}
}
