/*
 * Wraps each XPDL element constructor so that any Throwable is logged through the wizard logger
 * and null is returned; callers must expect null. Built activities are remembered by id so that
 * getParentAssociatedXPDLActivity can find the activity an intermediate event is attached to.
 * Activities must therefore be created before the attached events are resolved.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Builds the XPDL elements of one document. An element that cannot be built is logged and given
 * as null, so the reading goes on with the others.
 */
public final class XPDLElementFactory {

	private final XPDLWizardHelper.XPDLWizardLogger logger;

	/**
	 * Filled only by createXPDLActivity; an id seen twice keeps the later activity.
	 */
	private final Map<String, XPDLActivity> activitiesById = new HashMap<String, XPDLActivity>();

	public XPDLElementFactory(final XPDLWizardHelper.XPDLWizardLogger logger) {
		this.logger = logger;
	}

	/**
	 * Gives an empty string, not null, when the Id attribute is missing.
	 */
	public static String readId(final Element element) {
		return element.valueOf("@Id");
	}

	public XPDLPool createXPDLPool(final Element element, final XPDLProject project) {
		try {
			return new XPDLPool(element, project);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	public XPDLLane createXPDLLane(final Element element, final XPDLPool pool, final Rectangle laneBounds) {
		try {
			return new XPDLLane(element, pool, laneBounds);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	/** The lane of a pool that declares none: it takes all the activities of the pool's process. */
	public XPDLLane createFakeXPDLLane(final XPDLPool pool) {
		try {
			return new XPDLLane(pool);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	public XPDLActivity createXPDLActivity(final Element element, final IXPDLActivitySets xActivitySets,
			final Point coordinates, final Point offset) {
		try {
			final XPDLActivity activity = new XPDLActivity(element, xActivitySets, coordinates, offset);
			// Registered only after the constructor succeeds, so an activity that failed to build
			// is never found as an event target.
			activitiesById.put(activity.getId(), activity);
			return activity;
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	public XPDLArtifact createXPDLArtifact(final Element element, final IXPDLActivitySets xActivitySets,
			final Point coordinates, final String value) {
		try {
			return new XPDLArtifact(element, xActivitySets, coordinates, value);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	public XPDLTransition createXPDLTransition(final Element element, final IXPDLElement xElement) {
		try {
			return new XPDLTransition(element, xElement);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	public XPDLMessageFlow createXPDLMessageFlow(final Element element, final XPDLProject project) {
		try {
			return new XPDLMessageFlow(element, project);
		} catch (Throwable t) {
			logger.logError(t);
			return null;
		}
	}

	/**
	 * The activity an intermediate event is attached to (the event's Target attribute in XPDL
	 * 2.x), or null when the event is not attached. A Target that names no read activity is
	 * logged and gives null.
	 */
	public XPDLActivity getParentAssociatedXPDLActivity(final XPDLActivity xActivity) {
		// The activity's element is looked up again by id in its project; without one there is
		// nothing to read.
		final Element element = xActivity.getProject().getElementById(xActivity.getId());
		if (element == null) {
			return null;
		}
		final String target = element.valueOf("XPDL_NS:Event/XPDL_NS:IntermediateEvent/@Target");
		// Blank also covers a missing attribute, since valueOf then gives an empty string.
		if (StringUtils.isBlank(target)) {
			return null;
		}
		// Only activities created through this factory instance are found; a Target naming any
		// other id gives null and a warning.
		final XPDLActivity parent = activitiesById.get(target);
		if (parent == null) {
			logger.logWarning("Target activity '" + target + "' not found for event '" + xActivity.getId() + "'",
					XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_XPDL_PARENT_NODE);
		}
		return parent;
	}
}
