/*
 * Wraps a dom4j Attribute and remembers the QName and value it had before its first effective
 * change, while every setter still writes through to the wrapped attribute. Each getter answers
 * from the remembered original while one is held, so readers see the attribute as it was, not as
 * it now is. Setting a name, namespace or value back to the original drops the record, so
 * hasChangedName and hasChangedValue report only net changes. acceptChangedName and
 * acceptChangedValue also drop the record, after which getters show the wrapped attribute's
 * current state. getData and setData are not supported.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;

import org.dom4j.Attribute;
import org.dom4j.Namespace;
import org.dom4j.QName;

final class ShadowAttribute extends ShadowNode<Attribute> implements Attribute {

	/**
	 * QName held before the first effective rename or namespace change; null means neither has
	 * changed. setName and setNamespace share this one field.
	 */
	private QName originalQName = null;

	/**
	 * Value held before the first effective value change, stored through toInternal and read back
	 * through toExternal; null means no value change is recorded.
	 */
	private String originalValue = null;

	ShadowAttribute(final Attribute attribute) {
		super(attribute);
	}

	/**
	 * @see Attribute#getName()
	 */
	@Override
	public String getName() {
		// Reads the original while a change is recorded: after setName("b") on an attribute named
		// "a", this still returns "a" until acceptChangedName.
		if (this.originalQName != null) {
			return this.originalQName.getName();
		}
		return getNode().getName();
	}

	/**
	 * @see Attribute#setName(String)
	 */
	@Override
	public void setName(final String name) {
		// A change is already recorded, so only check for a return to the original. Renaming "a"
		// to "b" and back to "a" clears the record, but only if the namespace also matches the
		// original again.
		if (this.originalQName != null) {
			if (this.originalQName.getName().equals(name)
					&& this.originalQName.getNamespace().equals(getNode().getNamespace())) {
				this.originalQName = null;
			}
		} else {
			// No change is recorded yet, so record the current QName only if the name really
			// differs; setName with the current name records nothing.
			final QName currentQName = getNode().getQName();
			if (!currentQName.getName().equals(name)) {
				this.originalQName = currentQName;
			}
		}
		// Reached in every branch, so the wrapped attribute always carries the newest name.
		getNode().setName(name);
	}

	/**
	 * {@inheritDoc} This method returns the same value of
	 * {@link #getValue()}.
	 *
	 * @see Attribute#getText()
	 */
	@Override
	public String getText() {
		// Through getValue this also returns the original value while a value change is recorded.
		return getValue();
	}

	/**
	 * {@inheritDoc} This method sets the same value of
	 * {@link #setValue(String)}.
	 *
	 * @see Attribute#setText(String)
	 */
	@Override
	public void setText(final String text) {
		setValue(text);
	}

	/**
	 * @see Attribute#getQName()
	 */
	@Override
	public QName getQName() {
		if (this.originalQName != null) {
			return this.originalQName;
		}
		return getNode().getQName();
	}

	/**
	 * @see Attribute#getNamespace()
	 */
	@Override
	public Namespace getNamespace() {
		if (this.originalQName != null) {
			return this.originalQName.getNamespace();
		}
		return getNode().getNamespace();
	}

	/**
	 * @see Attribute#setNamespace(Namespace)
	 */
	@Override
	public void setNamespace(final Namespace namespace) {
		// Mirrors setName for the namespace half of the QName; the record clears only when both
		// namespace and name match the original again.
		if (this.originalQName != null) {
			if (this.originalQName.getNamespace().equals(namespace)
					&& this.originalQName.getName().equals(getNode().getName())) {
				this.originalQName = null;
			}
		} else {
			final QName currentQName = getNode().getQName();
			if (!currentQName.getNamespace().equals(namespace)) {
				this.originalQName = currentQName;
			}
		}
		getNode().setNamespace(namespace);
	}

	/**
	 * @see Attribute#getNamespacePrefix()
	 */
	@Override
	public String getNamespacePrefix() {
		if (this.originalQName != null) {
			return this.originalQName.getNamespacePrefix();
		}
		return getNode().getNamespacePrefix();
	}

	/**
	 * @see Attribute#getNamespaceURI()
	 */
	@Override
	public String getNamespaceURI() {
		if (this.originalQName != null) {
			return this.originalQName.getNamespaceURI();
		}
		return getNode().getNamespaceURI();
	}

	/**
	 * @see Attribute#getQualifiedName()
	 */
	@Override
	public String getQualifiedName() {
		if (this.originalQName != null) {
			return this.originalQName.getQualifiedName();
		}
		return getNode().getQualifiedName();
	}

	/**
	 * @see Attribute#getValue()
	 */
	@Override
	public String getValue() {
		if (this.originalValue != null) {
			// The original was stored through toInternal, so it is converted back through
			// toExternal before the caller sees it.
			return toExternal(this.originalValue);
		}
		return getNode().getValue();
	}

	/**
	 * @see Attribute#setValue(String)
	 */
	@Override
	public void setValue(final String value) {
		if (this.originalValue != null) {
			// Objects.equal accepts null on either side, so a null value is compared without
			// throwing.
			if (Objects.equal(value, toExternal(this.originalValue))) {
				this.originalValue = null;
			}
		} else {
			final String currentValue = getNode().getValue();
			if (!Objects.equal(value, currentValue)) {
				// The pre-change value is stored in internal form, the same form setOriginalValue
				// uses.
				this.originalValue = toInternal(currentValue);
			}
		}
		getNode().setValue(value);
	}

	/**
	 * @see Attribute#getData()
	 */
	@Override
	public Object getData() {
		// Throws for every call; no data object is exposed through the shadow.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Attribute#setData(Object)
	 */
	@Override
	public void setData(final Object data) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see ShadowNode#toString()
	 */
	@Override
	public String toString() {
		// Adds one line per recorded change to the parent's description, the value shown in
		// external form.
		final StringBuilder s = new StringBuilder(super.toString());
		if (this.originalQName != null) {
			s.append(String.format("%n- original QName was %s", this.originalQName));
		}
		if (this.originalValue != null) {
			s.append(String.format("%n- original value was \"%s\"", toExternal(this.originalValue)));
		}
		return s.toString();
	}

	/**
	 * @see AbstractShadowNode#hasChangedName()
	 */
	@Override
	final boolean hasChangedName() {
		if (this.originalQName != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see AbstractShadowNode#acceptChangedName()
	 */
	@Override
	final void acceptChangedName() {
		// Forgets the original name, so from now on the getters report the wrapped attribute's
		// current QName.
		this.originalQName = null;
	}

	/**
	 * Sets the record directly, with no comparison against the current QName; passing null clears
	 * it.
	 */
	final void setOriginalQName(QName originalQName) {
		this.originalQName = originalQName;
	}

	/**
	 * @see AbstractShadowNode#hasChangedValue()
	 */
	@Override
	final boolean hasChangedValue() {
		if (this.originalValue != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see AbstractShadowNode#acceptChangedValue()
	 */
	@Override
	final void acceptChangedValue() {
		this.originalValue = null;
	}

	final void setOriginalValue(String originalValue) {
		// Stored through toInternal, the same as setValue stores it, so getValue and toString can
		// read it back uniformly.
		this.originalValue = toInternal(originalValue);
	}

}
