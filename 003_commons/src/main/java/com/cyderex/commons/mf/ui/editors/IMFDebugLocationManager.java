/*
 * Declares a debug location manager for graph editors. It supplies layer info sets, adds
 * context-menu entries at a location, tracks a selected web location, reports its breakpoint model
 * identifier, and maps breakpoints and bookmarks to edit parts. A nested interface tracks
 * executing web debug locations per file, and a nested value class wraps one layer info entry.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IMenuManager;

public interface IMFDebugLocationManager {


	public interface IMFExecutingDebugLocationManager {
		
		public Collection<String> getModelExecutingLocationsByFile(IFile file );
		
		/**
		 * Returns the web debug location with the given debugLocationId.
		 */
		public Object getWebDebugLocation(IFile fileResource, String debugModelId,
				String debugResourceName, String debugLocationId);

		/**
		 * Locations are passed as plain Objects, so callers and implementations must agree on
		 * their runtime types.
		 */
		public  void addExecutingWebDebugLocation(
				Object movedWebDebugLocation, Object webDebugLocation);

		public void removeExecutingWebDebugLocation(
				Object movedWebDebugLocation, Object webDebugLocation);
		
		
		public boolean isEmpty();
		
	}
	
	
	public MFDebugLocationLayer.MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet(final MFMultiEditor graphEditor);

	
	public  void contributeToMenu(final MFGraphEditor part, final IMenuManager manager , final Point loc);


	public void setSelectedWebLocation(Object selectedElement);


	public Object getSelectedWebLocation();


	public String getBreakpointModelIdentifier();


	public boolean isAvailableFor(MFGraphEditor modelServiceType);


	public boolean hasBookmarks(EditPart editPart);


	public Collection<EditPart> getEditPartsWithBookmarks(MFMultiEditor mease);


	public Collection<GraphicalEditPart> extractEditParts(IBreakpoint breakpoint,
			MFMultiEditor mease);

	
	/**
	 * Immutable holder for one layer info entry; hasInfo returns true exactly when that entry is
	 * non-null.
	 */
	public final static class MFDebugLocationFigureInfo {
		public MFDebugLocationFigureInfo(MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo) {
			super();
			this.debugLocationLayerInfo = debugLocationLayerInfo;
		}
		public final MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo;
		
		public final boolean hasInfo() {
			if(debugLocationLayerInfo!=null)return true;
			return false;
		}
		
	}
}
