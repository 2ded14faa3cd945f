/*
 * Non-resizable selection policy whose only selection handle is an MFMoveHandle. The handle's
 * border comes from a provider that subclasses can replace.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.borders.IMFBorder;

import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

public class MFNonResizableEditPolicy extends AbstractNonResizableEditPolicy {
	
	protected final List<AbstractHandle> createSelectionHandles() {
		GraphicalEditPart owner = (GraphicalEditPart)getHost();
		List<AbstractHandle> handles = Lists.newArrayList();
		handles.add(new MFMoveHandle(owner, getMFMoveHandleBorderProvider()));
		return handles;
	}
	
	protected MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider(){
		return new MFMoveHandle.MFMoveHandleBorderProvider() {
			public IMFBorder getMFBorder(final Double zoom){
				// The default provider ignores the zoom and always returns the shared selection
				// border.
				return DefaultGraphicalNodeEditPolicy.SELECTION_BORDER;
			}
		};
	}
	
	/**
	 * Builds a provider for grEditPart. With no border policy it falls back to the shared
	 * selection border. Otherwise it asks the policy for a selection border at the given zoom,
	 * using 1.0 when the zoom is null.
	 */
	public static final MFMoveHandle.MFMoveHandleBorderProvider getMFMoveHandleBorderProvider(final IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy, final GraphicalEditPart grEditPart){
		if(borderFigureProviderEditPolicy == null){
			return new MFMoveHandle.MFMoveHandleBorderProvider() {
				public IMFBorder getMFBorder(final Double zoom){
					return DefaultGraphicalNodeEditPolicy.SELECTION_BORDER;
				}
			};
		} 
		return new MFMoveHandle.MFMoveHandleBorderProvider() {
			public IMFBorder getMFBorder(final Double zoom){
				return borderFigureProviderEditPolicy.createSelectionBorder(grEditPart, zoom != null ? zoom.doubleValue() : 1.0);
			}
		};
	}
}
