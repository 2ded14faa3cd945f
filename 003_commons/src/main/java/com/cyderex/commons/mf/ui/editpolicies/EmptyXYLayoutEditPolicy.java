package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.mf.IMFElement;

import java.util.HashMap;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;

/**
 * An empty layout edit policy that is used on elements without direct childrens.
 */
public final class EmptyXYLayoutEditPolicy extends DefaultXYLayoutEditPolicy
{
	public EmptyXYLayoutEditPolicy()
	{
		// The empty config map makes getNodeConfig always return null, so no move command is ever
		// created.
		super(new HashMap<>());
	}
	
	/**
	 * @param child the child edit part.
	 * @return null
	 */
	@Override
	protected EditPolicy createChildEditPolicy(EditPart child)
	{
		// No child edit policy is installed.
		return null;
	}

	@Override
	protected boolean isGraphicalCommentElement(IMFElement childModel)
	{
		// With false, no child is ever treated as a graphical comment.
		return false;
	}
}
