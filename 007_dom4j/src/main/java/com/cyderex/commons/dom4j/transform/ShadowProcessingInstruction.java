/*
 * Wraps a dom4j processing instruction so that every write goes straight to the underlying node,
 * while the name and the values it had before the first change are kept aside. While such an
 * original is recorded, the getters report it instead of the node's current state, so readers see
 * the pre-change view until acceptChangedName or acceptChangedValue discards the record.
 * hasChangedName and hasChangedValue report whether a record exists, and the setOriginal methods
 * let the owner install one directly.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.dom4j.ProcessingInstruction;

/**
 * A shadow implementation of {@link ProcessingInstruction}.
 */
final class ShadowProcessingInstruction extends ShadowNode<ProcessingInstruction>
		implements ProcessingInstruction {

	/*
	 * NOTE The underlying processing instruction can be updated directly as its
	 * API differs from the API of nodes and all relevant modifiers are
	 * overridden in a proper way.
	 */

	private String originalName = null;
	/**
	 * Immutable snapshot of the node's values, taken just before the first value-changing call;
	 * null means no value change is pending.
	 */
	private Map<String, String> originalValues = null;

	/**
	 * Constructor. Creates a new shadow processing instruction for an existing
	 * processing instruction.
	 *
	 * @param pi
	 *          the existing processing instruction.
	 */
	ShadowProcessingInstruction(ProcessingInstruction pi) {
		super(pi);
	}

	@Override
	public String getName() {
		if (originalName != null) {
			return originalName;
		}
		return getNode().getName();
	}

	@Override
	public void setName(String name) {
		// Renaming back to the recorded original clears the record, so renaming a to b and then
		// back to a counts as unchanged. A rename to the current name records nothing, and a null
		// name throws from equals.
		if (originalName != null) {
			if (name.equals(originalName)) {
				originalName = null;
			}
		} else {
			String currentName = getNode().getName();
			if (!name.equals(currentName)) {
				originalName = currentName;
			}
		}
		getNode().setName(name);
	}

	@Override
	public String getTarget() {
		return getName();
	}

	@Override
	public void setTarget(String target) {
		setName(target);
	}

	@Override
	public String getText() {
		if (originalValues != null) {
			// The text is rebuilt from the snapshot rather than stored, so its spacing and quoting
			// may differ from the node's original text.
			return toValuesString(originalValues);
		}
		return getNode().getText();
	}

	@Override
	public void setText(String text) {
		if (originalValues == null) {
			// Only the first write takes a snapshot, so later writes keep the state from before
			// any change.
			Map<String, String> curentValues = ImmutableMap.copyOf(getNode()
					.getValues());
			originalValues = curentValues;
		}
		getNode().setText(text);
	}

	@Override
	public String getValue(String name) {
		if (originalValues != null) {
			return originalValues.get(name);
		}
		return getNode().getValue(name);
	}

	@Override
	public Map getValues() {
		if (originalValues != null) {
			return originalValues;
		}
		return getNode().getValues();
	}

	@Override
	public void setValue(String name, String value) {
		if (originalValues == null) {
			Map<String, String> curentValues = ImmutableMap.copyOf(getNode()
					.getValues());
			originalValues = curentValues;
		}
		getNode().setValue(name, value);
	}

	@Override
	public void setValues(Map data) {
		if (originalValues == null) {
			@SuppressWarnings("unchecked")
			Map<String, String> curentValues = ImmutableMap.copyOf(getNode()
					.getValues());
			originalValues = curentValues;
		}
		getNode().setValues(data);
	}

	@Override
	public boolean removeValue(String name) {
		if (originalValues == null) {
			Map<String, String> curentValues = ImmutableMap.copyOf(getNode()
					.getValues());
			originalValues = curentValues;
		}
		return getNode().removeValue(name);
	}

	private static String toValuesString(Map<String, String> values) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			s.append(name);
			s.append("=\"");
			s.append(value);
			s.append("\" ");
		}
		if (s.length() > 0) {
			// Drops the trailing space: for {a=1, b=2} the result is a="1" b="2", and an empty map
			// gives an empty string.
			s.setLength(s.length() - 1);
		}
		return s.toString();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(super.toString());
		if (originalName != null) {
			s.append(String.format("%n- original name was %s", originalName));
		}
		if (originalValues != null) {
			s.append(String.format("%n- original values were %s", originalValues));
		}
		return s.toString();
	}

	@Override
	final boolean hasChangedName() {
		if (originalName != null) {
			return true;
		}
		return false;
	}

	@Override
	final void acceptChangedName() {
		originalName = null;
	}

	final void setOriginalName(String originalName) {
		this.originalName = toInternal(originalName);
	}

	@Override
	final boolean hasChangedValue() {
		if (originalValues != null) {
			return true;
		}
		return false;
	}

	@Override
	final void acceptChangedValue() {
		originalValues = null;
	}

	/**
	 * Stored as given, without copying.
	 */
	final void setOriginalValues(Map<String, String> originalValues) {
		this.originalValues = originalValues;
	}

}
