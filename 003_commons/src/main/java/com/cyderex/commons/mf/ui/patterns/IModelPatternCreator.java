/*
 * Contract for a named pattern that builds model elements, either on a whole root element or on a
 * selected element within caller-supplied undoable operations.
 */
package com.cyderex.commons.mf.ui.patterns;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.draw2d.geometry.Point;

public interface IModelPatternCreator {

	public String getId();
	
	public String getTitle();

	public String getDescription();
	
	public void create(@Nonnull IMFRootElement rootElement);

	public void create(@Nonnull IMFElement selectedElement,
			@Nonnull RedoUndoOperations operations, @Nullable Point location,
			@Nullable MFUpdater updater);

}
