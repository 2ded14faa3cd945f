/*
 * Holds a business object's notes and its ordered properties. createBOProperty only makes a
 * property bound to this root; it joins the list through setPropertyList, which rejects properties
 * bound to any other root. getClone copies everything and rebinds the properties to the clone, and
 * equals compares the fields and then the properties in order, so a saved clone can be compared
 * with a working copy. getElement resolves a location string back to this root or to one of its
 * properties.
 */
package com.cyderex.bpm.core.bo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * The contents of a business object file (*.bo) as the business object editor edits them: its
 * uuid and its properties in order. The business object is named after its file. Two roots of the
 * same file are equal when their contents are (the editor's dirty check).
 */
public final class BORoot implements IBOElement {

	/**
	 * Kept through getClone and compared in equals, so two roots that differ only in version are
	 * not equal.
	 */
	private final String version;
	private final IFile file;
	/**
	 * May be null; equals compares it with ObjectUtils.equals.
	 */
	private String uuid;
	/**
	 * Kept non-null by the constructor and the setter, because equals calls analystNote.equals
	 * directly.
	 */
	private String analystNote;
	private String projectDocumentation = ""; //$NON-NLS-1$
	private List<BOProperty> propertyList = new ArrayList<BOProperty>();

	public BORoot(String version, IFile file, String uuid, String analystNote) {
		this.version = version;
		this.file = file;
		this.uuid = uuid;
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	/**
	 * The model version written in the file's processing instruction.
	 */
	public String getVersion() {
		return version;
	}

	public IFile getFile() {
		return file;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * The name of the file without its extension ("" without a file).
	 */
	public String getBOName() {
		// Example: "Order.bo" gives "Order", and "a.b.bo" gives "a.b". A name without a dot is
		// returned whole.
		return file != null ? StringUtils.substringBeforeLast(file.getName(), ".") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getAnalystNote() {
		return analystNote;
	}

	public void setAnalystNote(String analystNote) {
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	public String getProjectDocumentation() {
		return projectDocumentation;
	}

	public void setProjectDocumentation(String projectDocumentation) {
		this.projectDocumentation = StringUtils.defaultString(projectDocumentation);
	}

	public List<BOProperty> getPropertyList() {
		return Collections.unmodifiableList(propertyList);
	}

	/**
	 * The properties must have been created by this business object.
	 */
	public void setPropertyList(List<BOProperty> propertyList) throws BOException {
		// Every property is checked before the field is replaced, so a rejected list leaves the
		// current properties as they were.
		for (BOProperty property : propertyList) {
			if (property.getBORoot() != this) {
				throw new BOException("The property " + property.getName() + " is not of this business object", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Copied, so later changes to the caller's list do not reach this root.
		this.propertyList = new ArrayList<BOProperty>(propertyList);
	}

	/**
	 * A new property of this business object; it joins it through setPropertyList.
	 */
	public BOProperty createBOProperty(String uuid) {
		// The new property is not in the list yet, so getPropertyByUUID and getElement cannot find
		// it until setPropertyList adds it.
		return new BOProperty(this, uuid);
	}

	/**
	 * The case value is bound to this root; it reaches a property only through
	 * BOProperty.setBOCaseValues.
	 */
	public BOProperty.BOCaseValue createBOCaseValue(String uuid, String value) {
		return new BOProperty.BOCaseValue(this, uuid, value);
	}

	/**
	 * The first property in list order with that uuid wins; null means none matched.
	 */
	public BOProperty getPropertyByUUID(String uuid) {
		for (BOProperty property : propertyList) {
			if (property.getUUID().equals(uuid)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Names are compared exactly and case-sensitively; if names repeat, the first in list order
	 * wins.
	 */
	public BOProperty getPropertyByName(String name) {
		for (BOProperty property : propertyList) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * The location of the file's root.
	 */
	public String getLocation() {
		return "/"; //$NON-NLS-1$
	}

	public BORoot getBORoot() {
		return this;
	}

	/**
	 * The element at the location: the business object for the root location, else the property
	 * with that uuid.
	 */
	public IBOElement getElement(String location) {
		// Example: "/" gives this root, a property's uuid gives that property, and any other
		// string gives null.
		return getLocation().equals(location) ? this : getPropertyByUUID(location);
	}

	public BORoot getClone() {
		BORoot clone = new BORoot(version, file, uuid, analystNote);
		clone.projectDocumentation = projectDocumentation;
		for (BOProperty property : propertyList) {
			// copyFor binds each copy to the clone, so the clone's properties pass its own
			// setPropertyList check later.
			clone.propertyList.add(property.copyFor(clone));
		}
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BORoot)) {
			return false;
		}
		BORoot other = (BORoot) obj;
		// Compares the file, version, uuid and notes, then the properties in order with
		// sameContent. A size mismatch ends the comparison before the loop.
		if (!ObjectUtils.equals(file, other.file) || !ObjectUtils.equals(version, other.version)
				|| !ObjectUtils.equals(uuid, other.uuid) || !analystNote.equals(other.analystNote)
				|| !projectDocumentation.equals(other.projectDocumentation)
				|| propertyList.size() != other.propertyList.size()) {
			return false;
		}
		for (int i = 0; i < propertyList.size(); i++) {
			if (!propertyList.get(i).sameContent(other.propertyList.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Only the file is hashed, and equal roots always share a file, so editing the contents
		// never changes the hash.
		return file != null ? file.hashCode() : 0;
	}
}
