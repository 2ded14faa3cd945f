/*
 * Answers the generator's lookup interface from the IDE side. getById maps an id to the DOM node
 * behind the in-memory model element. The style and unit lookups resolve folders in the Eclipse
 * workspace on every call: a style goes to the one project named after it, and a unit goes to the
 * first open project whose Units folder holds a Unit.xml for it. The only state kept is the root
 * element, so reset has nothing to clear.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.generator.helpers.IElementRetriever;

import java.io.File;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The generator's element lookups answered inside the IDE: elements from the model in memory,
 * style folders from the style projects of the workspace (a style is named after its project)
 * and unit folders from the Units folders of the open projects, as the generator finds them in
 * its unit paths.
 */
public class WRElementRetriever implements IElementRetriever {

	private final IMFRootElement rootElement;

	public WRElementRetriever(IMFRootElement rootElement) {
		this.rootElement = rootElement;
	}

	public Element getById(String id) {
		IMFElement elem = rootElement != null ? rootElement.getElementById(id) : null;
		// Only MFElement instances expose a DOM element, so any other IMFElement implementation, a
		// missing id or a null root gives null.
		return elem instanceof MFElement ? ((MFElement) elem).getDOMElement() : null;
	}

	public File getStyleDirectory(String styleName) {
		// no style before the "/" of a layout path (a path "" when no style gives one): no folder, as the generator answers
		if (!Path.ROOT.isValidSegment(styleName)) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(styleName);
		IPath location = project.isOpen() ? project.getLocation() : null;
		return location != null ? location.toFile() : null;
	}

	public File getUnitDirectory(String unitName) {
		// Projects are scanned in the order getProjects returns them, so when two open projects
		// hold the same unit the first one found wins.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IPath location = project.isOpen() ? project.getLocation() : null;
			if (location != null) {
				File unitDir = new File(location.toFile(), "Units/" + unitName);
				if (new File(unitDir, "Unit.xml").isFile()) {
					return unitDir;
				}
			}
		}
		return null;
	}

	public void reset() {
		// nothing is cached
	}
}
