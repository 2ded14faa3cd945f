package com.cyderex.commons.dom4j.transform;

import org.dom4j.Text;

/**
 * A managed text node.
 * 
 */
final class ManagedText extends ManagedCharacterData<Text> implements Text {

	/**
	 * Returns an instance of this class which wraps the specified text node.
	 * 
	 * @param text
	 *            The text node to wrap.
	 * @param handler
	 *            The change manager.
	 */
	ManagedText(Text text, ChangeManager handler) {
		// A text node adds nothing of its own; tracking comes from ManagedCharacterData.
		super(text, handler);
	}

}
