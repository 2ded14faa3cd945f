/*
 * Reads contributions to the com.cyderex.bpm.ui.contributors extension point from the Eclipse
 * extension registry, keeps those whose element name matches a type and orders them by their
 * priority attribute. getBPMModelSavers uses this to instantiate the class attribute of each
 * BPMModelSaver element as an IBPMModelSaver.
 */
package com.cyderex.bpm.ui.contributors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ContributorsHandler {
		
	private static final String POINT_ID = "com.cyderex.bpm.ui.contributors";
	
	private static final String BPM_MODEL_SAVER = "BPMModelSaver";
	
	private static final Comparator<IConfigurationElement> EXTENSION_COMPARATOR = new Comparator<IConfigurationElement>() {
		@Override
		public int compare(IConfigurationElement o1, IConfigurationElement o2) {
			// Priorities are compared as text, ignoring case, not as numbers; a missing or empty
			// priority counts as "0".
			String p1 = StringUtils.defaultIfEmpty(o1.getAttribute("priority"), "0");
			String p2 = StringUtils.defaultIfEmpty(o2.getAttribute("priority"), "0");
			return p1.compareToIgnoreCase(p2);
		}
	};
				
	public static List<IBPMModelSaver> getBPMModelSavers() {
		List<IBPMModelSaver> modelSavers = new ArrayList<IBPMModelSaver>();
		for(IConfigurationElement element : getConfElements(BPM_MODEL_SAVER)) {
			try {
				modelSavers.add((IBPMModelSaver) element.createExecutableExtension("class"));
			} catch (CoreException e) {
				e.printStackTrace();
			}			
		}
		return modelSavers;
	}
	
	public static List<IConfigurationElement> getConfElements(String type) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();			
		IExtensionPoint extensionPoint = registry.getExtensionPoint(POINT_ID);
		List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();
		// A missing extension point, or one with no contributions, yields an empty list rather
		// than null.
		if (extensionPoint == null) {
			return elements;
		}		
		IConfigurationElement[] confElements = extensionPoint.getConfigurationElements();
		if (ArrayUtils.isEmpty(confElements)) {
			return elements;
		}
		for(IConfigurationElement elem : confElements) {
			if (type.equals(elem.getName())) {
				elements.add(elem);
			}
		}
		// Collections.sort is stable, so elements with equal priority keep their registry order.
		Collections.sort(elements, EXTENSION_COMPARATOR);
		return elements;
	}


}
