/*
 * Computes what a link carries by running the generator's Groovy templates and scripts inside the
 * IDE. For parameters, a model element is unwrapped to its DOM element and its unit type's Input
 * or Output template is evaluated. The template gets a WRCache holding the element retriever, the
 * unit plugin directories and the project root, a WebApp tag provider and the unit bound as
 * "unit". The XML the template writes is parsed and placed under a UnitParameters element. Link
 * codes come from the unit type's OK or KO scripts through runUnitScript, which LayoutHelper also
 * uses for layout scripts.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.WRCache;
import com.cyderex.generator.helpers.IElementRetriever;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.generator.webapp.WebAppGroovyTagProvider;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * What a link couples and offers, as the generator computes it: the input parameters of a unit
 * come from its type's Logic/Input.template, the output parameters from Logic/Output.template,
 * each evaluated with the unit bound as "unit"; the codes of OK and KO links from the unit type's
 * OKLinkCodes and KOLinkCodes scripts.
 * <p>
 * The parameters are answered inside an element: <code>InputParameters/InputParameter</code>,
 * <code>OutputParameters/OutputParameter</code> select them. A unit without type or template
 * gives an element without parameters.
 */
public final class LinkHelper {

	/**
	 * Only static methods; never instantiated.
	 */
	private LinkHelper() {
	}

	/** The input parameters of the link's target unit and the output parameters of its source unit. */
	public static Element getLinkInputOutput(IGenericLink link, String projectDir) throws Exception {
		// Input parameters are added before output parameters. A link with no target contributes
		// only its source unit's output parameters.
		Element inputOutput = DocumentHelper.createElement("LinkInputOutput");
		IMFElement target = link.getTargetElement();
		if (target != null) {
			addParameters(inputOutput, getUnitInputParameters(target, projectDir));
		}
		// The link's parent element is the unit it leaves, so its output parameters are those the
		// link can pass on.
		addParameters(inputOutput, getUnitOutputParameters(link.getParentElement(), projectDir));
		return inputOutput;
	}

	private static void addParameters(Element inputOutput, Element parameters) {
		// Copies the children of each UnitParameters element (the template's parsed root). The
		// copies have no parent, so adding them does not fail on an element that already belongs
		// to another tree.
		for (Object child : parameters.elements()) {
			inputOutput.add(((Element) child).createCopy());
		}
	}

	public static Element getUnitInputParameters(IMFElement unit, String projectDir) throws Exception {
		return evaluate(unit, true, projectDir);
	}

	public static Element getUnitOutputParameters(IMFElement unit, String projectDir) throws Exception {
		return evaluate(unit, false, projectDir);
	}

	/**
	 * The input parameters of a unit that is given as an XML element (e.g. a copy of the model's),
	 * its ids looked up by the retriever.
	 */
	public static Element getUnitInputParameters(Element unit, String unitId, IUnitType unitType,
			IElementRetriever elementRetriever, IProject[] referencedProjects, String projectDir) throws Exception {
		return evaluate(unit, unitType, true, elementRetriever, referencedProjects, projectDir);
	}

	public static Element getUnitOutputParameters(Element unit, String unitId, IUnitType unitType,
			IElementRetriever elementRetriever, IProject[] referencedProjects, String projectDir) throws Exception {
		return evaluate(unit, unitType, false, elementRetriever, referencedProjects, projectDir);
	}

	/**
	 * A unit that is not an MFElement, null included, gives a bare UnitParameters element with no
	 * parameters and no document.
	 */
	private static Element evaluate(IMFElement unit, boolean input, String projectDir) throws Exception {
		if (!(unit instanceof MFElement)) {
			return DocumentHelper.createElement("UnitParameters");
		}
		// The referenced projects widen the set of unit plugin directories searched for unit
		// types.
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(unit.getRootElement());
		return evaluate(((MFElement) unit).getDOMElement(), UnitHelper.getUnitType(unit), input,
				new WRElementRetriever(unit.getRootElement()), referencedProjects, projectDir);
	}

	private static Element evaluate(Element unit, IUnitType unitType, boolean input, IElementRetriever elementRetriever,
			IProject[] referencedProjects, String projectDir) throws Exception {
		// in a document of its own: the collector wizards find the parameters by //InputParameter or //OutputParameter
		Element parameters = DocumentHelper.createDocument().addElement("UnitParameters");
		// No unit type means no template. Otherwise input selects the type's Input template and
		// output its Output template.
		File templateFile = unitType == null ? null : input ? unitType.getInputTemplateFile() : unitType.getOutputTemplateFile();
		// A missing template file is not an error; the caller gets the empty parameters element.
		if (templateFile == null || !templateFile.isFile()) {
			return parameters;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// Joined with '|' into one string, e.g. directories /a and /b give "/a|/b"; the same
		// string goes into the WRCache and the template parameters.
		String unitPluginDirs = StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(referencedProjects), '|');
		// Null when the platform is not running or the bundle cannot be located.
		String webappPluginDir = getBundleDirectory("com.cyderex.generator.webapp");
		WRCache wr = new WRCache();
		wr.init("elementRetriever", elementRetriever);
		wr.init("unitPluginDirs", unitPluginDirs);
		// Only a unit element that belongs to a document gets "project" set to that document's
		// root; a detached element gets no project.
		if (unit.getDocument() != null) {
			wr.init("project", unit.getDocument().getRootElement());
		}
		params.put("wr", wr);
		params.put("unitPluginDirs", unitPluginDirs);
		params.put("webappPluginDir", webappPluginDir);
		params.put("projectDir", projectDir);
		WebAppGroovyTagProvider tagProvider = new WebAppGroovyTagProvider();
		tagProvider.init(params);
		// The compiled template is fetched from the shared registry by file, with the generator's
		// class loader and this call's tag provider.
		GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(templateFile, tagProvider, GroovyHelper.CLASS_LOADER);
		Map<String, Object> tempVars = new HashMap<String, Object>();
		tempVars.put("unit", unit);
		StringWriter writer = new StringWriter();
		// params become the template's global binding, while "unit" is passed as a temporary
		// variable for this evaluation only.
		template.evaluate(new Binding(params), tempVars, writer);
		// The template output must be one well-formed XML document; a parse failure propagates as
		// an exception. Its root is copied under UnitParameters, giving paths such as
		// UnitParameters/InputParameters/InputParameter.
		parameters.add(XMLUtils.parseXMLString(writer.toString(), null).getRootElement().createCopy());
		return parameters;
	}

	/** The installed directory of a bundle, or null outside a running platform. */
	private static String getBundleDirectory(String bundleName) {
		// Outside a running platform, no bundle lookup is attempted.
		Bundle bundle = Platform.isRunning() ? Platform.getBundle(bundleName) : null;
		if (bundle == null) {
			return null;
		}
		try {
			// FileLocator.toFileURL yields a file: URL for the bundle root, so its path can be
			// made absolute; an IOException gives null instead of failing the evaluation.
			URL url = FileLocator.toFileURL(bundle.getEntry("/"));
			return new File(url.getFile()).getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	/** The codes a link leaving its unit may carry: KO codes for KO links, OK codes for the others. */
	public static String[] getCodes(IGenericLink link) {
		// Every link that is not a KO link takes the OK codes; no codes give an empty array, never
		// null.
		List<String> codes = getCodes(link.getParentElement(), !(link instanceof IKOLink));
		return codes.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/** The OK (ok true) or KO codes of an operation unit. */
	public static List<String> getCodes(IOperationUnit unit, boolean ok) {
		return getCodes((IMFElement) unit, ok);
	}

	/**
	 * The values the unit type's OKLinkCodes or KOLinkCodes script gives for the unit. A unit
	 * without type or script, or a script that fails, gives none.
	 */
	private static List<String> getCodes(IMFElement unit, boolean ok) {
		// A null unit gets no type, hence no script, and runUnitScript returns the empty list for
		// a blank script.
		IUnitType unitType = unit != null ? UnitHelper.getUnitType(unit) : null;
		String scriptText = unitType == null ? null : ok ? unitType.getOKLinkCodesScript() : unitType.getKOLinkCodesScript();
		// Catching Throwable turns any script failure, including errors, into an empty list.
		try {
			return runUnitScript(scriptText, unit);
		} catch (Throwable t) {
			return Collections.emptyList();
		}
	}

	/**
	 * Runs a script of a unit type with the unit bound as "unit" and reads its result as a list of
	 * values: a collection or array (elements give their id), or a text of values separated by
	 * commas or blanks. A blank script gives none.
	 */
	static List<String> runUnitScript(String scriptText, IMFElement unit) throws Exception {
		// These early returns hand back Collections.emptyList(), which rejects changes, while a
		// run script yields a new ArrayList.
		if (StringUtils.isBlank(scriptText) || !(unit instanceof MFElement)) {
			return Collections.emptyList();
		}
		// The script text is compiled through the shared registry and run with a fresh binding, so
		// runs do not share variables.
		Class<?> scriptClass = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, null).getScriptClass();
		Binding binding = new Binding();
		// Binds the underlying DOM element, not the model wrapper, matching what the templates
		// receive as "unit".
		binding.setVariable("unit", ((MFElement) unit).getDOMElement());
		Script script = InvokerHelper.createScript(scriptClass, binding);
		Object result = script.run();
		List<String> values = new ArrayList<String>();
		// Wraps an array as a list so arrays and collections share the branch below.
		if (result instanceof Object[]) {
			result = Arrays.asList((Object[]) result);
		}
		if (result instanceof Collection<?>) {
			for (Object value : (Collection<?>) result) {
				// An element contributes its id attribute, or "" when it has none; any other value
				// contributes its toString, and null contributes "".
				values.add(value instanceof Element ? ((Element) value).attributeValue("id", "") : ObjectUtils.toString(value));
			}
		} else if (result != null) {
			// Any run of commas, spaces, tabs or line breaks separates values, and empty values
			// are dropped. For example, "OK, KO\nERR" gives OK, KO and ERR.
			values.addAll(Arrays.asList(StringUtils.split(result.toString(), ", \t\r\n")));
		}
		return values;
	}

	/** Whether the codes of the link's unit are ids of model elements (the script's idRefs flag). */
	public static boolean useCodesAsIdReference(IGenericLink link) {
		// A unit with no resolvable type counts as not using id references.
		IUnitType unitType = UnitHelper.getUnitType(link.getParentElement());
		if (unitType == null) {
			return false;
		}
		return link instanceof IKOLink ? unitType.useKOLinkCodesAsIdRefs() : unitType.useOKLinkCodesAsIdRefs();
	}

	/** Whether the link's source and target lie in the same top-level page. */
	public static boolean isIntraPage(IGenericLink link) {
		// The two pages are compared by identity. When both are null, for example for a link
		// without target, the link is not intra-page.
		IMFElement sourcePage = WebModelHelper.getTopLevelAbstractPage(link.getParentElement());
		IMFElement targetPage = link.getTargetElement() != null ? WebModelHelper.getTopLevelAbstractPage(link.getTargetElement()) : null;
		return sourcePage != null && sourcePage == targetPage;
	}
}
