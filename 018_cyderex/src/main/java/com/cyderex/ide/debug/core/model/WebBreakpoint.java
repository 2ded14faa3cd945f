/*
 * Persists a web breakpoint as a workspace marker on the model file and rebuilds its meaning from
 * that marker on demand. Every getter reads the marker's attributes, so a breakpoint restored
 * through the no-argument constructor answers the same as a new one. The type and group names are
 * resolved against the current debug profile of WebDebugAdapter on each call. getWebDebugLocations
 * expands the group into one WebDebugLocation per step, and WebThread compares these with its top
 * frame to tell which breakpoints were hit.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * A breakpoint on a model element of a project's Model.wr, for one location type and step group:
 * the application stops at each step of the group on that element. It is kept as a marker on the
 * model file; the marker carries the element's location and graph editor paths under the names
 * the model editor's navigation reads, so going to the marker shows the element.
 */
public class WebBreakpoint extends Breakpoint {

	public static final String MARKER_TYPE = "com.cyderex.ide.debug.core.webBreakpointMarker";

	/**
	 * Names of the marker attributes this class writes; LOCATIONS holds the single location string
	 * given to the constructor and is read back by getLocation.
	 */
	public static final String TYPE = "TYPE";

	public static final String GROUP = "GROUP";

	public static final String LOCATIONS = "LOCATIONS";

	public static final String GRAPHEDITOR_PATH = "GRAPHEDITOR_PATH";

	public static final String GRAPHEDITOR_INPUT_PATH = "GRAPHEDITOR_INPUT_PATH";

	public static final String PREFERRED_TEXT = "PREFERRED_TEXT";

	/**
	 * For the breakpoint manager, which restores breakpoints from their markers.
	 */
	public WebBreakpoint() {
	}

	/**
	 * Creates the breakpoint's marker on the model file, enabled. The breakpoint is not yet
	 * registered with the breakpoint manager.
	 *
	 * @param preferredText the element's label, shown when the element can no longer be found
	 */
	public WebBreakpoint(final IFile modelFile, final String typeName, final String groupName, final String location,
			final String graphEditorPath, final String graphEditorInputPath, final String preferredText)
			throws CoreException {
		// The marker is created and filled inside one workspace runnable under the file's marker
		// rule, so all of its attributes are set in one workspace operation.
		run(getMarkerRule(modelFile), new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IMarker marker = modelFile.createMarker(MARKER_TYPE);
				// The marker is attached to the breakpoint before its attributes are set; every
				// getter of this class reads through it.
				setMarker(marker);
				marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
				marker.setAttribute(IBreakpoint.ENABLED, true);
				marker.setAttribute(IBreakpoint.PERSISTED, true);
				marker.setAttribute(TYPE, typeName);
				marker.setAttribute(GROUP, groupName);
				marker.setAttribute(LOCATIONS, location);
				marker.setAttribute(GRAPHEDITOR_PATH, graphEditorPath);
				marker.setAttribute(GRAPHEDITOR_INPUT_PATH, graphEditorInputPath);
				marker.setAttribute(PREFERRED_TEXT, preferredText);
				// The message is built from the same values, e.g. preferredText "Home", type "T"
				// and group "G" give "Web breakpoint: Home [T G]".
				marker.setAttribute(IMarker.MESSAGE, "Web breakpoint: " + preferredText + " [" + typeName + " " + groupName + "]");
			}
		});
	}

	public String getModelIdentifier() {
		return WebDebugElement.MODEL_IDENTIFIER;
	}

	public IFile getModelFile() {
		IMarker marker = getMarker();
		// Null before a marker is set, or when the marker sits on something other than a file.
		return marker != null && marker.getResource() instanceof IFile ? (IFile) marker.getResource() : null;
	}

	private String getAttribute(String name) {
		IMarker marker = getMarker();
		// Every attribute reads as null while there is no marker or while the attribute is unset.
		return marker != null ? marker.getAttribute(name, null) : null;
	}

	/**
	 * The XPath of the element in the model file.
	 */
	public String getLocation() {
		return getAttribute(LOCATIONS);
	}

	public String getGraphEditorPath() {
		return getAttribute(GRAPHEDITOR_PATH);
	}

	public String getPreferredText() {
		return getAttribute(PREFERRED_TEXT);
	}

	/**
	 * The breakpoint's location type in the debug profile; null if the profile has none of that
	 * name.
	 */
	public ILocationType getType() {
		String typeName = getAttribute(TYPE);
		for (ILocationType type : WebDebugAdapter.getProfile().getLocationTypes()) {
			// Names compare exactly; a null typeName (no marker) matches nothing, so null is
			// returned.
			if (type.name().equals(typeName))
				return type;
		}
		return null;
	}

	/**
	 * The breakpoint's step group among those of its type; null if there is none of that name.
	 */
	public ILocationStepGroup getGroup() {
		// A group is looked up only within the resolved type, so an unknown type yields no group
		// either.
		ILocationType type = getType();
		if (type == null)
			return null;
		String groupName = getAttribute(GROUP);
		for (ILocationStepGroup group : type.getStepGroups()) {
			if (group.name().equals(groupName))
				return group;
		}
		return null;
	}

	/**
	 * Identifies the breakpoint by type, group and location ("TYPE$GROUP$location").
	 */
	public String getId() {
		// Missing attributes appear as the text "null", e.g. "null$null$null" for a breakpoint
		// without a marker.
		return getAttribute(TYPE) + "$" + getAttribute(GROUP) + "$" + getLocation();
	}

	/**
	 * The locations the breakpoint stops at: one for each step of its group.
	 */
	public Set<WebDebugLocation> getWebDebugLocations() {
		ILocationType type = getType();
		ILocationStepGroup group = getGroup();
		// Only the group is checked: a non-null group implies a non-null type, since getGroup
		// resolves the type first.
		if (group == null)
			return Collections.emptySet();
		// LinkedHashSet keeps the steps in order and drops any WebDebugLocations that are equal.
		Set<WebDebugLocation> locations = new LinkedHashSet<WebDebugLocation>();
		IFile modelFile = getModelFile();
		String location = getLocation();
		for (IDistinctStep step : group.getSteps())
			locations.add(new WebDebugLocation(modelFile, location, type, group, step));
		return locations;
	}

	/**
	 * A marker as text, for traces: id, type, resource and attributes.
	 */
	public static String getMarkerToString(IMarker marker) {
		if (marker == null)
			return "null";
		// The marker id is read outside the try because getId throws no CoreException; the type
		// and attributes can throw, e.g. for a deleted marker, and then the exception's message
		// ends the text.
		StringBuilder sb = new StringBuilder("IMarker[id=").append(marker.getId());
		try {
			sb.append(" type=").append(marker.getType());
			sb.append(" resource=").append(marker.getResource());
			Map<String, Object> attributes = marker.getAttributes();
			// Copying into a TreeMap lists the attributes sorted by name, so two traces are easy
			// to compare.
			sb.append(" attributes=").append(attributes != null ? new TreeMap<String, Object>(attributes) : null);
		} catch (CoreException e) {
			sb.append(" ").append(e.getMessage());
		}
		return sb.append("]").toString();
	}
}
