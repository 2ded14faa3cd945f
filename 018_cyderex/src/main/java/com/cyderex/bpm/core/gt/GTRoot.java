/*
 * Holds a global task's identity, comment and task attributes, keeping the attributes as a sorted
 * map from name to non-empty value. The named getters each read one fixed key and give "" when it
 * is absent. GTPersister fills the map on load and writes it out on save through the
 * package-private getValues. getClone makes an independent copy, and equals compares every field,
 * which lets a saved clone show whether the task was edited.
 */
package com.cyderex.bpm.core.gt;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * The contents of a global task file (*.gt) as the global task editor edits them: the task
 * attributes that the tasks referring to it take from it (code, execution, default name, policies,
 * processing and wait times) and its comment. Two roots of the same file are equal when their
 * contents are (the editor's dirty check).
 */
public final class GTRoot {

	private final String version;
	private final IFile file;
	private String uuid;
	/**
	 * Kept non-null by setComment, because equals calls comment.equals directly.
	 */
	private String comment = ""; //$NON-NLS-1$
	/**
	 * Never holds an empty value, so an absent attribute and an empty one are the same state for
	 * getValue and for equals. The sorted keys make equals independent of insertion order.
	 */
	private final Map<String, String> values = new TreeMap<String, String>();

	public GTRoot(String version, IFile file, String uuid) {
		this.version = version;
		this.file = file;
		this.uuid = uuid;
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = StringUtils.defaultString(comment);
	}

	/**
	 * The value of a task attribute ("" when it has none).
	 */
	public String getValue(String attribute) {
		// Example: with no "code" entry, getValue("code") gives "".
		return StringUtils.defaultString(values.get(attribute));
	}

	/**
	 * An empty value removes the attribute.
	 */
	public void setValue(String attribute, String value) {
		// isEmpty is true for null and "", so setValue("code", "") removes the entry, while a
		// single space is stored.
		if (StringUtils.isEmpty(value)) {
			values.remove(attribute);
		} else {
			values.put(attribute, value);
		}
	}

	/**
	 * The live map, not a copy; GTPersister writes out whatever it holds at that moment.
	 */
	Map<String, String> getValues() {
		return values;
	}

	public String getCode() {
		return getValue("code"); //$NON-NLS-1$
	}

	public String getExecution() {
		return getValue("execution"); //$NON-NLS-1$
	}

	public String getDefaultName() {
		return getValue("defaultName"); //$NON-NLS-1$
	}

	public boolean isNextActivityNote() {
		// Only the exact string "true" counts; "TRUE" or "yes" read as false.
		return "true".equals(getValue("nextActivityNote")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getDistributionPolicy() {
		return getValue("distributionPolicy"); //$NON-NLS-1$
	}

	public String getLeavePolicy() {
		return getValue("leavePolicy"); //$NON-NLS-1$
	}

	public String getProcessingTimeDays() {
		return getValue("processingTimeDays"); //$NON-NLS-1$
	}

	public String getProcessingTimeHours() {
		return getValue("processingTimeHours"); //$NON-NLS-1$
	}

	public String getProcessingTimeMinutes() {
		return getValue("processingTimeMinutes"); //$NON-NLS-1$
	}

	public String getProcessingTimeSeconds() {
		return getValue("processingTimeSeconds"); //$NON-NLS-1$
	}

	public String getWaitTimeDays() {
		return getValue("waitTimeDays"); //$NON-NLS-1$
	}

	public String getWaitTimeHours() {
		return getValue("waitTimeHours"); //$NON-NLS-1$
	}

	public String getWaitTimeMinutes() {
		return getValue("waitTimeMinutes"); //$NON-NLS-1$
	}

	public String getWaitTimeSeconds() {
		return getValue("waitTimeSeconds"); //$NON-NLS-1$
	}

	public GTRoot getClone() {
		GTRoot clone = new GTRoot(version, file, uuid);
		clone.comment = comment;
		// The clone has its own map, so later setValue calls on either root do not affect the
		// other.
		clone.values.putAll(values);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GTRoot)) {
			return false;
		}
		GTRoot other = (GTRoot) obj;
		// The version takes part too, so two roots whose values agree but whose versions differ
		// are not equal.
		return ObjectUtils.equals(file, other.file) && ObjectUtils.equals(version, other.version)
				&& ObjectUtils.equals(uuid, other.uuid) && comment.equals(other.comment) && values.equals(other.values);
	}

	@Override
	public int hashCode() {
		// Only the file is hashed, and equal roots always share a file, so edits never change the
		// hash.
		return file != null ? file.hashCode() : 0;
	}
}
