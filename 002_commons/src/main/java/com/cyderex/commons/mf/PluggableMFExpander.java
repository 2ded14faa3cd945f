/*
 * Routes attribute expansion for model elements to plug-in expanders. The constructor loads every
 * contribution to the mfExpanders extension point whose modelId matches the root's model id,
 * initializes each one with the project and root, and indexes it by its qName attribute.
 * attributeList and attribute then delegate to the expander registered under the element's
 * qualified name.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.dom4j.IExpandableElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class PluggableMFExpander implements IMFExpander {

	private static final String EXTENSION_POINT_NAME = "com.cyderex.commons.mf.model.mfExpanders"; //$NON-NLS-1$
	private static final String CONF_ELEMENT_NAME = "MFExpander"; //$NON-NLS-1$

	private final Map<String, IMFExpander> expanders = new HashMap<String, IMFExpander>();

	public PluggableMFExpander(IProject project, IMFRootElement root) throws CoreException {
		List<IConfigurationElement> extensions = MFPlugin.getMFContributorsByName(EXTENSION_POINT_NAME,
				CONF_ELEMENT_NAME);

		for (IConfigurationElement extension : extensions) {
			if (root.getModelId().equals(extension.getAttribute("modelId"))) { //$NON-NLS-1$
				IMFExpander expander = (IMFExpander) extension.createExecutableExtension("class"); //$NON-NLS-1$
				expander.init(project, root);
				// A later contribution with the same qName replaces an earlier one; a
				// CoreException from creating the class propagates out of the constructor.
				expanders.put(extension.getAttribute("qName"), expander); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Constructor must be used to initialize this instance
	 */
	@Override
	public void init(IProject project, IMFRootElement root) {
		throw new UnsupportedOperationException("Use constructor");
	}

	@Override
	public List<?> attributeList(IExpandableElement element) {
		IMFExpander expander = expanders.get(element.getQualifiedName());
		// Null means no expander is registered for this element's tag; attribute below behaves the
		// same way.
		return expander != null ? expander.attributeList(element) : null;
	}

	@Override
	public Attribute attribute(IExpandableElement element, QName attribute) {
		IMFExpander expander = expanders.get(element.getQualifiedName());
		return expander != null ? expander.attribute(element, attribute) : null;
	}

}
