/*
 * Base for pattern creators that fixes title, description and id, and routes both create entry
 * points into one doCreate. Creating on a root element uses a fresh undo stack, the subclass's
 * default location, and no updater or debug info; creating on a selection passes the caller's
 * operations, location and updater plus the current debug info.
 */
package com.cyderex.commons.mf.ui.patterns;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.geometry.Point;

public abstract class AbstractModelPatternCreator implements
		IModelPatternCreator {

	private final String fTitle;

	private final String fDescription;

	public AbstractModelPatternCreator(String title, String description) {
		super();
		this.fTitle = title;
		this.fDescription = description;
		// A null or empty title or description aborts construction with IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(title));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(description));
	}

	@Override
	public String getId() {
		// The id defaults to the title, so two creators with the same title share an id unless a
		// subclass overrides this.
		return getTitle();
	}

	@Override
	public final String getTitle() {
		return fTitle;
	}

	@Override
	public final String getDescription() {
		return fDescription;
	}

	@Override
	public final void create(@Nonnull IMFRootElement rootElement) {
		// Subclasses must return a non-null default location, or this throws NullPointerException.
		doCreate(rootElement, new RedoUndoOperations(), Preconditions
				.checkNotNull(getDefaultLocation()), null, null);
	}

	protected abstract Point getDefaultLocation();

	@Override
	public final void create(@Nonnull IMFElement selectedElement,
			@Nonnull RedoUndoOperations operations, @Nonnull Point location,
			@Nonnull MFUpdater updater) {
		// Every argument except the element must be non-null here, or NullPointerException is
		// thrown.
		Preconditions.checkNotNull(operations);
		Preconditions.checkNotNull(updater);
		Preconditions.checkNotNull(location);

		doCreate(selectedElement, operations, location, updater,
				MFUpdaterDebugInfo.get());
	}

	protected abstract void doCreate(IMFElement selectedElement,
			RedoUndoOperations operations, Point location, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo);
}
