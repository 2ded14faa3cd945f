package com.cyderex.bpm.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract base for BPM go-to-element actions. It only passes both constructor forms through to
 * GoToMFElementAction.
 */
public abstract class BPMGoToElementAction extends GoToMFElementAction {

	/**
	 * Instantiates a new BPM go to element action.
	 * 
	 * @param part
	 *            the part
	 * @param element
	 *            the element
	 */
	public BPMGoToElementAction(IWorkbenchPart part, IMFElement element) {
		super(part, element);
	}

	/**
	 * Instantiates a new BPM go to element action.
	 * 
	 * @param part
	 *            the part
	 */
	public BPMGoToElementAction(IWorkbenchPart part) {
		super(part);
	}

}
