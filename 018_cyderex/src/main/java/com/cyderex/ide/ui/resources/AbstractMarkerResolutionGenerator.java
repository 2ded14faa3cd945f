/*
 * Base for marker resolution generators. The id and index set on a generator choose which marker
 * attributes apply, and getResolution wraps the generator in a workbench resolution whose run
 * calls back into runResolution. runResolution loads the attributes and elements for the marker,
 * runs the subclass's run and then clears both fields, so getValue and elems hold data only while
 * run executes. id and index must be set before getResolution, because they are passed into the
 * resolution when it is built.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

abstract class AbstractMarkerResolutionGenerator implements
		IWebProjectMarkerResolutionGenerator {

	private Map<String, String> attributes;
	/**
	 * Set for the duration of one run only; null at all other times.
	 */
	protected List<IWebMLElement> elems;
	private String id;
	private String index;

	@Override
	public final void setId(String id) {
		this.id = id;
	}

	@Override
	public final void setIndex(String index) {
		this.index = index;
	}

	@Override
	public final WRWorkbenchMarkerResolution getResolution(
			final IMarker inputMarker, final CommandStack cmdStack) {
		return new WRWorkbenchMarkerResolution(inputMarker, id, index, cmdStack) {

			@Override
			protected void run(IMarker marker, CompoundCommand compoundCommand)
					throws Throwable {
				AbstractMarkerResolutionGenerator.this.runResolution(marker,
						compoundCommand);
			}

		};
	}

	protected final EditPartViewer getEditPartViewer() {
		return null;
	}

	protected final MFGraphEditor getGraphEditor() {
		return null;
	}

	protected final String getValue(String key) {
		return getValue(key, null);
	}

	protected final String getValue(String key, String defaultValue) {
		// A null key and a missing key both fall through to the default, so getValue("x", "")
		// returns "" when no "x" attribute exists.
		String res = key != null ? attributes.get(key) : null;
		if (res == null) {
			return defaultValue;
		}
		return res;
	}

	private final void runResolution(IMarker marker, CompoundCommand compoundCommand) throws Throwable {
		attributes = WRMarkerResolutionGenerator.extractAttributes(marker, id, index);
		elems = WRMarkerResolutionGenerator.retrieveElements(marker);
		try {
			run(marker, compoundCommand);
		} finally {
			attributes = null;
			elems = null;
		}
	}

	protected abstract void run(IMarker marker, CompoundCommand compoundCommand) throws Throwable;

}
