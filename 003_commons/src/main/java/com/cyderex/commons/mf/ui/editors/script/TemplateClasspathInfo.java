package com.cyderex.commons.mf.ui.editors.script;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.SetUtils;

/**
 * The classpath info for the template editor
 */
public class TemplateClasspathInfo extends AbstractGroovyClasspathInfo {

	/**
	 * List of imports that are always implicit 
	 */
	private Set<String> IMPLIED_IMPORTS = new HashSet<String>();

	/**
	 * Create a new classpath info for the template editor
	 * @param editor
	 */
	public TemplateClasspathInfo(TemplateEditor editor) {
		super(editor);
		
		// initialize the set of fixed imports
		IMPLIED_IMPORTS.add("com.cyderex.model.FlowType");
		IMPLIED_IMPORTS.add("com.cyderex.model.LandmarkType");
		IMPLIED_IMPORTS.add("com.cyderex.model.layout.LayoutType");
		IMPLIED_IMPORTS.add("com.cyderex.model.layout.StylePageType");
		IMPLIED_IMPORTS.add("org.dom4j.*");
		IMPLIED_IMPORTS.add("java.io.*");
		IMPLIED_IMPORTS.add("java.lang.*");
		IMPLIED_IMPORTS.add("java.math.BigDecimal");
		IMPLIED_IMPORTS.add("java.math.BigInteger");
		IMPLIED_IMPORTS.add("java.net.*");
		IMPLIED_IMPORTS.add("java.util.*");
	}

	/**
	 * Returns the set of imports that is implicitly defined
	 * by the environment
	 * @return an unmodifiable view of the implied imports
	 */
	@Override
	public Set<String> getImpliedImports() {
		// Callers get a read-only view of the set and cannot change it through that view.
		return (Set<String>)SetUtils.unmodifiableSet(IMPLIED_IMPORTS);
	}
}
