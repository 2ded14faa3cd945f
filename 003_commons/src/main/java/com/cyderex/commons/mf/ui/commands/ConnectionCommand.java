/*
 * Base for connection-creation commands that hold the source and target edit parts set by the
 * caller and expose their model objects. Subclasses decide when a connection may start or complete
 * and how it is executed, undone and redone.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.GraphicalEditPart;

public abstract class ConnectionCommand extends AbstractMFCommand {

	private GraphicalEditPart source;
	private GraphicalEditPart target;

	public ConnectionCommand(String modelId) {
		super(modelId);
	}

	public void setSource(GraphicalEditPart source) {
		this.source = source;
	}

	public void setTarget(GraphicalEditPart target) {
		this.target = target;
	}

	protected final GraphicalEditPart getSource() {
		setSource(source);
		return source;
	}

	/**
	 * Returns null when no source is set or its model is not an IMFElement, so callers need only
	 * one null check. getTargetModel applies the same rule to the target but is not final.
	 */
	protected final IMFElement getSourceModel() {
		getSource();
		if (source == null) {
			return null;
		}
		return source.getModel() instanceof IMFElement ? (IMFElement) source
				.getModel() : null;
	}

	protected final GraphicalEditPart getTarget() {
		setTarget(target);
		return target;
	}

	protected IMFElement getTargetModel() {
		getTarget();
		if (target == null) {
			return null;
		}
		return target.getModel() instanceof IMFElement ? (IMFElement) target
				.getModel() : null;
	}

	public abstract boolean canStart();

	public abstract boolean canComplete();

	public abstract void execute();

	public abstract void undo();

	public abstract void redo();
}
