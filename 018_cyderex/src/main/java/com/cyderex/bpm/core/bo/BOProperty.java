/*
 * Holds one business object property as its editor edits it, with every text field kept non-null
 * by its setter so that sameContent can call String.equals without null checks. Properties and
 * their case values can only be made inside this package, through BORoot.createBOProperty and
 * BORoot.createBOCaseValue. BORoot.getClone copies each property to the new root with copyFor, and
 * BORoot.equals compares properties field by field with sameContent. The case value list is
 * replaced as a whole by setBOCaseValues and handed out read-only.
 */
package com.cyderex.bpm.core.bo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A property of a business object: its name and type, the business object it refers to (a
 * property of type business object), its case values and whether several of them can be chosen.
 */
public final class BOProperty implements IBOElement {

	/**
	 * One of the values a property can take.
	 */
	public static final class BOCaseValue {
		/**
		 * The root that created this case value; sameContent does not compare it.
		 */
		private final BORoot root;
		private final String uuid;
		private final String value;

		BOCaseValue(BORoot root, String uuid, String value) {
			this.root = root;
			this.uuid = uuid;
			// Only the value is forced to "" here; the uuid may stay null, which is why
			// sameContent compares it with ObjectUtils.equals.
			this.value = StringUtils.defaultString(value);
		}

		public BORoot getBORoot() {
			return root;
		}

		public String getUUID() {
			return uuid;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Compares uuid and value only, so two case values made by different roots still match
		 * when their contents agree.
		 */
		boolean sameContent(BOCaseValue other) {
			return ObjectUtils.equals(uuid, other.uuid) && value.equals(other.value);
		}
	}

	private final BORoot root;
	private final String uuid;
	/**
	 * Text fields start as "" and the setters keep them non-null, which sameContent relies on.
	 */
	private String name = ""; //$NON-NLS-1$
	private String type = ""; //$NON-NLS-1$
	private String referencedItem = ""; //$NON-NLS-1$
	private boolean multipleSelectionPolicy;
	private String analystNote = ""; //$NON-NLS-1$
	private String projectDocumentation = ""; //$NON-NLS-1$
	/**
	 * Owned by this property: it is replaced by a copy and only handed out as a read-only view.
	 */
	private List<BOCaseValue> caseValues = new ArrayList<BOCaseValue>();

	BOProperty(BORoot root, String uuid) {
		this.root = root;
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.defaultString(name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = StringUtils.defaultString(type);
	}

	/**
	 * The uuid of the business object a property of type business object refers to.
	 */
	public String getReferencedItem() {
		return referencedItem;
	}

	public void setReferencedItem(String referencedItem) {
		this.referencedItem = StringUtils.defaultString(referencedItem);
	}

	public boolean isMultipleSelectionPolicy() {
		return multipleSelectionPolicy;
	}

	public void setMultipleSelectionPolicy(boolean multipleSelectionPolicy) {
		this.multipleSelectionPolicy = multipleSelectionPolicy;
	}

	public List<BOCaseValue> getBOCaseValues() {
		// The view wraps the list held right now, so a view taken before setBOCaseValues keeps
		// showing the old values.
		return Collections.unmodifiableList(caseValues);
	}

	public void setBOCaseValues(List<BOCaseValue> caseValues) {
		// Copied, so later changes to the caller's list do not reach this property.
		this.caseValues = new ArrayList<BOCaseValue>(caseValues);
	}

	/**
	 * Linear search in list order: the first case value with that uuid wins, and null means none
	 * matched.
	 */
	public BOCaseValue getBOCaseValue(String uuid) {
		for (BOCaseValue caseValue : caseValues) {
			if (caseValue.getUUID().equals(uuid)) {
				return caseValue;
			}
		}
		return null;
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

	/**
	 * The property's uuid.
	 */
	public String getLocation() {
		return uuid;
	}

	public BORoot getBORoot() {
		return root;
	}

	/**
	 * The copy gets its own list, but that list holds the same BOCaseValue instances, whose
	 * getBORoot still returns the root that created them. Those instances have only final fields,
	 * so sharing them cannot change either property.
	 */
	BOProperty copyFor(BORoot newRoot) {
		BOProperty copy = new BOProperty(newRoot, uuid);
		copy.name = name;
		copy.type = type;
		copy.referencedItem = referencedItem;
		copy.multipleSelectionPolicy = multipleSelectionPolicy;
		copy.analystNote = analystNote;
		copy.projectDocumentation = projectDocumentation;
		copy.caseValues = new ArrayList<BOCaseValue>(caseValues);
		return copy;
	}

	/**
	 * Order matters: the same case values in the order [A, B] against [B, A] give false. The root
	 * is not compared, so a property and its copyFor copy match.
	 */
	boolean sameContent(BOProperty other) {
		if (!ObjectUtils.equals(uuid, other.uuid) || !name.equals(other.name) || !type.equals(other.type)
				|| !referencedItem.equals(other.referencedItem) || multipleSelectionPolicy != other.multipleSelectionPolicy
				|| !analystNote.equals(other.analystNote) || !projectDocumentation.equals(other.projectDocumentation)
				|| caseValues.size() != other.caseValues.size()) {
			return false;
		}
		// The sizes were checked above, so the case values can be compared pairwise by index.
		for (int i = 0; i < caseValues.size(); i++) {
			if (!caseValues.get(i).sameContent(other.caseValues.get(i))) {
				return false;
			}
		}
		return true;
	}
}
