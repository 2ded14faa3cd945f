/*
 * Marks an attribute whose value is a global task uuid. It also supplies the shared provider that
 * turns such a uuid into readable text.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.GTsResourceCache;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

/**
 * An attribute that refers to a global task by uuid.
 */
public class ClipboardUUIDGTsRefsAttributeDescriptor extends AbstractClipboardUUIDRefsAttributeDescriptor {

	/**
	 * Finds the uuid in the global task resource cache. The inherited fileLabel then labels the
	 * cached resource relative to the current project.
	 */
	public static final IUUIDLabelProvider UUID_LABEL_PROVIDER = new IUUIDLabelProvider() {
		public String getUserFriendlyLabel(String uuid, IMFElement referrer, IProject currentProject) {
			return fileLabel(GTsResourceCache.INSTANCE.getCachedResourceById(uuid, true), currentProject);
		}
	};

	public ClipboardUUIDGTsRefsAttributeDescriptor(String attributeName, String label) {
		super(attributeName, label);
	}
}
