/*
 * Base for commands that move one model element, which must not be null and also sets the root
 * element; subclasses supply execute, undo and redo.
 */
package com.cyderex.commons.mf.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;

public abstract class AbstractMFMoveCommand extends AbstractMFCommand {
	protected final IMFElement modelElem;

	public AbstractMFMoveCommand(IMFElement modelElem) {
		super(modelElem);
		this.modelElem = Preconditions.checkNotNull(modelElem);
	}

	@Override
	public abstract void execute();

	@Override
	public abstract void undo();

	@Override
	public abstract void redo();
}
