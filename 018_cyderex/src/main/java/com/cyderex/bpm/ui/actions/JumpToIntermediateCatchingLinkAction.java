/*
 * Navigates from a throwing link to its catching link. Both hooks call getCatchingLink, so
 * availability and the target XPath always agree on whether a target exists.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Goes from an intermediate throwing link to the catching link it names (its "catchLink").
 */
public class JumpToIntermediateCatchingLinkAction extends BPMGoToElementAction {

	public JumpToIntermediateCatchingLinkAction(IWorkbenchPart part) {
		super(part);
	}

	public JumpToIntermediateCatchingLinkAction(IWorkbenchPart part, IMFElement element) {
		super(part, element);
	}

	@Override
	protected boolean isAvailable(IMFElement model) {
		return getCatchingLink(model) != null;
	}

	@Override
	protected String computeTargetXPath(IMFElement model) {
		IMFElement catchingLink = getCatchingLink(model);
		return catchingLink != null ? catchingLink.getXPath() : null;
	}

	private static IMFElement getCatchingLink(IMFElement model) {
		// A non-throwing element has no catchLink to follow, and without a root element there is
		// nothing to look the id up in.
		if (!(model instanceof IIntermediateThrowingLink) || model.getRootElement() == null) {
			return null;
		}
		IMFElement target = model.getRootElement().getElementById(model.valueOf("@catchLink"));
		// An id that resolves to an element of another type counts as no target, so the action is
		// disabled rather than jumping to the wrong element.
		return target instanceof IIntermediateCatchingLink ? target : null;
	}
}
