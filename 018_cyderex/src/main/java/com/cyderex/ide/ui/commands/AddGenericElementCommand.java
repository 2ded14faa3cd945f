/*
 * Adds a new child element of a given type under an element as an undoable command, gives it a
 * free id and a numbered name, attaches it and starts direct edit. Subclasses can change the name
 * through generateName and fill the element through fillNewElement before it is attached.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class AddGenericElementCommand extends AbstractMFCommand {

	private IMFElement element;

	private Class<? extends IMFElement> publicType;

	private IMFElement newElement;

	public AddGenericElementCommand(IMFElement element,
			Class<? extends IMFElement> publicType) {
		super(element);
		this.element = element;
		this.publicType = publicType;
	}

	/**
	 * Builds the qualified name, a space and the counter, e.g. "Page" with 3 gives "Page 3".
	 */
	protected String generateName(IMFElement newElement, int counter) {
		return new StringBuilder().append(
				newElement.getQName().getQualifiedName()).append(' ').append(
				counter).toString();
	}

	public final void execute() {
		newElement = createElement(publicType, getModelId());
		IMFElement ancestor = MFElementHelper
				.getClosestAncestorOrSelfWithId(element);
		// With no ancestor that carries an id, the id lookup gets an empty parent id.
		String parentId = ancestor != null ? ancestor.valueOf("@id") : "";
		Pair<String, Integer> id = element.getRootElement().getIdProvider()
				.getFirstFreeId(parentId, publicType, null, true);
		setAttribute(newElement, "id", id.first);
		setAttribute(newElement, "name", generateName(newElement, id
				.second));
		fillNewElement(newElement);
		addChild(newElement, element, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newElement));
		directEdit(newElement);
	}

	/**
	 * Hook called before the element is attached; empty by default.
	 */
	protected void fillNewElement(IMFElement newElement) {

	}

	public final void undo() {
		delete(newElement);
		endOperationSession();
		select(element);
	}

	public final void redo() {
		addChild(newElement, element, null);
		endOperationSession();
		select(newElement);
	}
}
