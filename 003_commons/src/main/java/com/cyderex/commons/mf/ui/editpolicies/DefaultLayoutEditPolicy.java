/*
 * Serves as a GEF layout policy for hosts that take no layout edits: it yields null create,
 * delete-dependant and move-children commands, installs a NonMovableEditPolicy on each child, and
 * routes targeting through AbstractNonResizableEditPolicy's selectable-target helper. It also
 * holds a border figure provider policy that callers set and read back.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.internal.mf.ui.editpolicies.NonMovableEditPolicy;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * An empty layout edit policy that is used on elements without childrens.
 */
public class DefaultLayoutEditPolicy extends LayoutEditPolicy implements MFLayoutEditPolicy
{	
    /**
     * Stays null until the setter is called.
     */
    private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;

	/** 
	 * Filter out the not movable children.
	 */
	@Override
	public EditPart getTargetEditPart(Request request) 
	{
		// The superclass target and the request go to the shared static helper, and its result is
		// returned.
		return AbstractNonResizableEditPolicy.getSelectableTargetEditPart(
				super.getTargetEditPart(request), request);
	}
	
	@Override
	protected Command getCreateCommand(CreateRequest request)
	{
		// A null command makes GEF treat creation on this host as not executable.
		return null;
	}
	
	@Override
	protected EditPolicy createChildEditPolicy(EditPart child) 
	{
		return new NonMovableEditPolicy();
	}

	@Override
	protected Command getDeleteDependantCommand(Request request)
	{
		return null;
	}

	@Override
	protected Command getMoveChildrenCommand(Request request)	
	{
		return null;
	}

	@Override
	public CustomTargetPartProvider getCustomTargetPartProvider()
	{
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public final IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy()
	{
		return borderFigureProviderEditPolicy;
	}
	
	/** {@inheritDoc} */
	@Override
	public final void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy)
	{
		this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
	}	
}
