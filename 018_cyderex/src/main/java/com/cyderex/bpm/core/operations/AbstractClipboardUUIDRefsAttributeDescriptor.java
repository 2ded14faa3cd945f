/*
 * Base for clipboard attribute descriptors whose value is a uuid. Subclasses get fixed general
 * attribute and property types from the constructor. They also get a label-provider interface that
 * turns a uuid into readable text, and fileLabel, which builds that text from a cached resource's
 * file.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.resources.IMFCachedResource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * An attribute that refers by uuid to a file of the workspace (a business object, a global task,
 * a signal): the uuid is copied as it is, and shown by the label of what it refers to.
 */
public abstract class AbstractClipboardUUIDRefsAttributeDescriptor extends ClipboardAttributeDescriptor {

	/**
	 * The label of what a uuid refers to; null when nothing has the uuid.
	 */
	public interface IUUIDLabelProvider {
		String getUserFriendlyLabel(String uuid, IMFElement referrer, IProject currentProject);
	}

	/**
	 * The name of the file of the cached resource without its extension, followed by its project
	 * in brackets when that is not the current project; null without a resource.
	 */
	protected static String fileLabel(IMFCachedResource<?> resource, IProject currentProject) {
		// A missing resource and a resource without a file both give null.
		IFile file = resource != null ? resource.getFile() : null;
		if (file == null) {
			return null;
		}
		// Only the last extension is dropped: for example, order.v2.bo becomes order.v2, and a
		// name without a dot stays whole.
		String label = StringUtils.substringBeforeLast(file.getName(), "."); //$NON-NLS-1$
		// A null current project never adds the suffix; a file in project P seen from another
		// project gives "order (P)".
		if (currentProject != null && !currentProject.equals(file.getProject())) {
			label = label + " (" + file.getProject().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return label;
	}

	protected AbstractClipboardUUIDRefsAttributeDescriptor(String attributeName, String label) {
		// Subclasses choose only the attribute name and the label.
		super(attributeName, label, ModelDocAttributeType.GENERAL, AbstractMFClipboardHandler.GENERAL_PROPERTY_TYPE);
	}
}
