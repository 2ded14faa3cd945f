/*
 * Adds a named link sequence to a page as an undoable editor command; execute creates and attaches
 * the element, undo deletes it and redo re-attaches it, each ending the operation session.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddLinkSequenceCommand extends AbstractMFCommand {

	private IGenericPage page;
	private ILinkSequence newSeq;
	private String name;

	public AddLinkSequenceCommand(IGenericPage page, String name) {
		super(page);
		this.page = page;
		this.name = name;
	}

	public final void execute() {
		newSeq = (ILinkSequence) createElement(ILinkSequence.class, getModelId());
		// The free id is drawn inside the page's id scope; only the id half of the pair is used,
		// since the name comes from the caller.
		Pair<String, Integer> id = page.getRootElement().getIdProvider().getFirstFreeId(page.valueOf("@id"), ILinkSequence.class, null, true);
		setAttribute(newSeq, "id", id.first);
		setAttribute(newSeq, "name", name);
		addChild(newSeq, page, null);
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newSeq));
		endOperationSession();
	}

	public final void undo() {
		delete(newSeq);
		endOperationSession();
	}

	public final void redo() {
		addChild(newSeq, page, null);
		endOperationSession();
	}

	public final ILinkSequence getNewSequence() {
		return newSeq;
	}
}
