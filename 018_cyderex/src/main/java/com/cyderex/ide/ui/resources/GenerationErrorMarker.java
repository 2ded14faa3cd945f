/*
 * Creates and clears problem markers for generation errors. addTemplateError keeps one marker per
 * problem in a static cache, so reporting an equal problem again returns the cached marker instead
 * of creating a second one. A new marker gets the problem description and, when the problem has a
 * location, a line number and character range. clearErrors deletes generation-error markers
 * throughout the resource tree and empties the whole cache. Failures in either method are logged,
 * and addTemplateError then returns null.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.PositionDelta;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.groovy.EvaluateProblem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class GenerationErrorMarker {

	public static final String GENERATION_ERROR = "com.cyderex.ide.ui.generationError"; //$NON-NLS-1$

	public static final String TEMPLATE_GENERATION_ERROR = "com.cyderex.ide.ui.templateGenerationError"; //$NON-NLS-1$

	/**
	 * Keyed by problem equality and shared across all resources; clearErrors empties it
	 * completely, whichever resource it is called for.
	 */
	private static Map<EvaluateProblem, IMarker> templateErrors = new HashMap<EvaluateProblem, IMarker>();

	private GenerationErrorMarker() {
	}

	public static IMarker addTemplateError(IResource resource,
			EvaluateProblem problem) {
		try {
			IMarker marker = templateErrors.get(problem);
			if (marker == null) {
				marker = resource
						.createMarker(TEMPLATE_GENERATION_ERROR);
				marker.setAttribute(IMarker.MESSAGE, problem.getDescription());
				Span location = problem.getLocation();
				if (location != null) {
					positionMarker(marker, resource, location);
				}
			}
			templateErrors.put(problem, marker);
			return marker;
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e,
					"Error creating markers on " + resource.getFullPath().toString(), //$NON-NLS-1$
					"com.cyderex.ide.styles", IStatus.ERROR); //$NON-NLS-1$
			return null;
		}
	}

	public static void clearErrors(IResource resource) {
		try {
			resource.deleteMarkers(GENERATION_ERROR, true,
					IResource.DEPTH_INFINITE);
			templateErrors.clear();
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e,
					"Error clearing markers on " + resource.getFullPath().toString(), //$NON-NLS-1$
					"com.cyderex.ide.styles", IStatus.ERROR); //$NON-NLS-1$
		}
	}

	/**
	 * Sets line and character range of the marker, reading the file to
	 * compute offsets that the location does not provide.
	 */
	private static void positionMarker(IMarker marker, IResource resource,
			Span location) throws CoreException, IOException {
		// A negative count means the location does not carry that character offset.
		int charStart = location.getStart().getCount();
		int charEnd = location.getEnd().getCount();

		// Offsets are computed only for files; for other resources, negative values are stored
		// unchanged.
		if ((charStart < 0 || charEnd < 0) && resource instanceof IFile) {
			TrackingReader reader = null;
			try {
				reader = new TrackingReader(new InputStreamReader(
						((IFile) resource).getContents()));

				// The start is read first because the reader only moves forward, and the end is
				// then read from that point.
				if (charStart < 0) {
					reader.readToPosition(location.getStart());
					charStart = reader.getPosition().getCount();
				}
				if (charEnd < 0) {
					if (!location.isEntireLine()) {
						reader.readToPosition(location.getEnd());
					} else {
						// For an entire-line span, the reader stops at the end position shifted by
						// a PositionDelta rather than at the end itself.
						reader.readToPosition(location.getEnd().add(
								new PositionDelta(-1, 1, 0)));
					}
					charEnd = reader.getPosition().getCount();
				}
			} finally {
				// closeQuietly accepts a null reader and ignores close errors, so a failed open
				// does not hide the original exception.
				IOUtils.closeQuietly(reader);
			}
		}

		marker.setAttribute(IMarker.LINE_NUMBER, location.getLine() + 1);

		marker.setAttribute(IMarker.CHAR_START, charStart);
		marker.setAttribute(IMarker.CHAR_END, charEnd);
	}
}
