/*
 * Marks an attribute whose value is a business object uuid. It also supplies the shared provider
 * that turns such a uuid into readable text.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.core.resources.IProject;

/**
 * An attribute that refers to a business object (or one of its properties) by uuid.
 */
public class ClipboardUUIDBOsRefsAttributeDescriptor extends AbstractClipboardUUIDRefsAttributeDescriptor {

	/**
	 * A single stateless provider shared by every instance. The referrer is not consulted, and the
	 * label comes from BOHelper, looked up within the current project.
	 */
	public static final IUUIDLabelProvider UUID_LABEL_PROVIDER = new IUUIDLabelProvider() {
		public String getUserFriendlyLabel(String uuid, IMFElement referrer, IProject currentProject) {
			return BOHelper.getUserFriendlyLabel(uuid, currentProject);
		}
	};

	public ClipboardUUIDBOsRefsAttributeDescriptor(String attributeName, String label) {
		super(attributeName, label);
	}
}
