/*
 * Marks an attribute whose value is a signal uuid. It also supplies the shared provider that turns
 * such a uuid into readable text.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.SignalsResourceCache;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

/**
 * An attribute that refers to a signal by uuid.
 */
public class ClipboardUUIDSignalsRefsAttributeDescriptor extends AbstractClipboardUUIDRefsAttributeDescriptor {

	/**
	 * Finds the uuid in the signals resource cache. The inherited fileLabel then labels the cached
	 * resource relative to the current project.
	 */
	public static final IUUIDLabelProvider UUID_LABEL_PROVIDER = new IUUIDLabelProvider() {
		public String getUserFriendlyLabel(String uuid, IMFElement referrer, IProject currentProject) {
			return fileLabel(SignalsResourceCache.INSTANCE.getCachedResourceById(uuid, true), currentProject);
		}
	};

	public ClipboardUUIDSignalsRefsAttributeDescriptor(String attributeName, String label) {
		super(attributeName, label);
	}
}
