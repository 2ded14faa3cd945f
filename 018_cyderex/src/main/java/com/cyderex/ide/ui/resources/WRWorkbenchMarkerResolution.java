package com.cyderex.ide.ui.resources;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * Marker resolution that collects the commands of all the resolved markers
 * and executes them on a command stack.
 * 
 * @see IMarkerResolutionGenerator
 * @see WorkbenchMarkerResolution
 * @see IDocumentMarkerResolutionGenerator
 * @see AbstractProjectMarkerResolutionGenerator
 * @see WRMarkerResolutionGenerator
 */
public abstract class WRWorkbenchMarkerResolution extends
		WorkbenchMarkerResolution {

	public static final boolean DEBUG = false;

	private IMarker marker;
	private String label;
	private CompoundCommand compoundCommand;
	private CommandStack cmdStack;

	/**
	 * Constructor.
	 * 
	 * @param marker
	 * @param id
	 * @param index
	 * @param cmdStack
	 */
	public WRWorkbenchMarkerResolution(IMarker marker, String id, String index,
			CommandStack cmdStack) {
		this.cmdStack = cmdStack;
		this.marker = marker;
		try {
			// The label comes from the attribute "resolution.<index>.<id>.description". A missing
			// value or any read failure leaves an empty label.
			this.label = StringUtils.defaultString((String) marker
					.getAttribute(new StringBuilder("resolution.").append(index)
							.append('.').append(id).append('.')
							.append("description").toString()));
		} catch (Throwable e) {
			this.label = "";
		}
	}

	public final String getLabel() {
		return label;
	}

	public final String getDescription() {
		return getLabel();
	}

	public final Image getImage() {
		return null;
	}

	/**
	 * @param markers
	 * @return Markers
	 */
	public IMarker[] findOtherMarkers(IMarker[] markers) {
		List<IMarker> list = new ArrayList<IMarker>();

		// Markers sharing a non-empty "key" attribute can be fixed together. A missing or empty
		// key offers no other markers.
		String key = getMarkerKey(marker);

		if (!StringUtils.isEmpty(key) && markers != null) {
			for (IMarker mrk : markers) {
				if (key.equals(getMarkerKey(mrk))) {
					// Identity check keeps this resolution's own marker out of the list of others.
					if (marker != mrk) {
						list.add(mrk);
					}
				}
			}
		}

		return list.toArray(new IMarker[0]);
	}

	/**
	 * @param marker
	 * @return Marker's key or empty string
	 */
	private String getMarkerKey(IMarker marker) {
		try {
			return (String) marker.getAttribute("key");
		} catch (CoreException e) {
			return "";
		}
	}

	/**
	 * Override it if necessary.
	 * 
	 * @param markers
	 * @param monitor
	 */
	public void run(IMarker[] markers, IProgressMonitor monitor) {
		try {
			// The base run calls run(IMarker) for each marker, and those add their commands to
			// this compound. Everything is then executed as one entry on the stack, so one undo
			// reverts the batch.
			compoundCommand = new CompoundCommand();
			super.run(markers, monitor);
			if (compoundCommand.isEmpty()) {
				return;
			}
			// A single command goes onto the stack unwrapped, without a compound around it.
			if (compoundCommand.size() == 1) {
				cmdStack.execute((Command) compoundCommand.getCommands().get(0));
			} else {
				cmdStack.execute(compoundCommand);
			}
		} finally {
			// Cleared even on failure, so a stale compound is never reused by a later run.
			compoundCommand = null;
		}
	}

	/**
	 * You should not override this method; override method
	 * run(IMarker, CompoundCommand) instead.
	 * 
	 * @param marker
	 */
	public final void run(IMarker marker) {
		if (compoundCommand == null) {
			// Called alone: run it as a batch of one so its command is collected and executed.
			run(new IMarker[] { marker }, new NullProgressMonitor());
			return;
		}
		try {
			// Uses compoundCommand set by run(IMarker[], IProgressMonitor). One marker's
			// failure is logged and the other markers still run.
			run(marker, compoundCommand);
		} catch (final Throwable e) {
			WRUIStartupPlugin.logException(e, "Unable to apply resolutions",
					"com.cyderex.ide.ui");
		}
	}

	/**
	 * @param marker
	 * @param compoundCommand
	 * @throws Throwable
	 */
	protected abstract void run(IMarker marker, CompoundCommand compoundCommand)
			throws Throwable;

}
