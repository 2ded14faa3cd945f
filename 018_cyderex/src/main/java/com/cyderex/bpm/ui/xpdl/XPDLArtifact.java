/*
 * Holds one XPDL artifact read from its XML element: id, name, documentation and description. It
 * also keeps a position, a caller-supplied value, and links to its containing activity set and
 * that set's project.
 */
package com.cyderex.bpm.ui.xpdl;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;

public class XPDLArtifact implements IXPDLElement {

	private final XPDLProject project;
	private final String id;
	private final String name;
	private final String documentation;
	private final String description;
	private final Point coordinates;
	private final IXPDLActivitySets xActivitySets;
	private final String value;

	public XPDLArtifact(final Element element, final IXPDLActivitySets xActivitySets, final Point coordinates, final String value) {
		// xActivitySets must be non-null; the project is taken from it, not passed separately.
		this.project = xActivitySets.getProject();
		this.xActivitySets = xActivitySets;

		this.id = XPDLElementFactory.readId(element);
		this.name = element.valueOf("@Name");
		this.documentation = element.valueOf("string(XPDL_NS:Documentation)");
		this.description = element.valueOf("string(XPDL_NS:Description)");

		this.coordinates = coordinates;
		// A null value is stored as an empty string, so getValue never returns null.
		this.value = StringUtils.defaultString(value);
	}
	
	public XPDLProject getProject() {
		return this.project;
	}

	public String getId() {
		// Null fields read back as empty strings here and in the next two getters.
		return StringUtils.defaultString(this.id);
	}

	public String getName() {
		return StringUtils.defaultString(this.name);
	}

	public String getDocumentation() {
		return StringUtils.defaultString(this.documentation);
	}

	public String getDescription() {
		return StringUtils.defaultString(this.description);
	}

	public IXPDLActivitySets getXPDLActivitySets() {
		return this.xActivitySets;
	}

	public Point getCoordinates() {
		return this.coordinates;
	}
	
	public String getValue() {
		return this.value;
	}

}
