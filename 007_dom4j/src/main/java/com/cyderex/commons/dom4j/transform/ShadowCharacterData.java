/*
 * Records the text a character-data node had before its first change, while every write goes
 * straight to the wrapped node. getText answers from that saved text until acceptChangedValue
 * clears it. A setText that restores the original text clears it as well. ShadowCDATA and
 * ShadowComment inherit this behaviour unchanged.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;

import org.dom4j.CharacterData;

abstract class ShadowCharacterData<T extends CharacterData> extends ShadowNode<T> implements CharacterData {

	/**
	 * @see ShadowNode
	 */
	protected ShadowCharacterData(final T characterData) {
		super(characterData);
	}

	/**
	 * Pre-change text in internal form; null means no text change is recorded.
	 */
	private String originalText = null;

	/**
	 * @see CharacterData#getText()
	 */
	@Override
	public String getText() {
		if (this.originalText != null) {
			// The value has been modified
			return toExternal(this.originalText);
		}
		return getNode().getText();
	}

	/**
	 * @see CharacterData#setText(String)
	 */
	@Override
	public void setText(final String text) {

		if (this.originalText != null) {
			if (Objects.equal(text, toExternal(this.originalText))) {
				this.originalText = null;
			}
		} else {
			final String currentText = getNode().getText();
			if (!Objects.equal(text, currentText)) {
				this.originalText = toInternal(currentText);
			}
		}

		getNode().setText(text);
	}

	/**
	 * @see CharacterData#appendText(String)
	 */
	@Override
	public void appendText(final String text) {

		// Only a non-empty append counts as a change, and only the first change is recorded, so an
		// append after setText keeps the earlier original. A null text fails on length() before
		// the wrapped node is touched.
		if (this.originalText == null && text.length() > 0) {
			this.originalText = toInternal(getNode().getText());
		}

		// Unlike setText, an append never clears the record, even if the new text happens to equal
		// the original.
		getNode().appendText(text);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see ShadowNode#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder(super.toString());
		if (this.originalText != null) {
			s.append(String.format("%n- original text was \"%s\"", toExternal(this.originalText)));
		}
		return s.toString();
	}

	/**
	 * @see AbstractShadowNode#hasChangedValue()
	 */
	@Override
	final boolean hasChangedValue() {
		if (this.originalText != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see AbstractShadowNode#acceptChangedValue()
	 */
	@Override
	final void acceptChangedValue() {
		this.originalText = null;
	}

	final void setOriginalText(String originalText) {
		this.originalText = toInternal(originalText);
	}

}
