/*
 * Five ModelDocAttributeType constants, each made of an id and a display label; the private
 * constructor prevents instances. BPMDocPropertyFactory picks clipboard descriptors by comparing
 * their getDocAttributeType with the requested type by identity, so only these single instances
 * can match.
 */
package com.cyderex.bpm.core.modeldoc;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * The groups of properties of the process elements that the model documentation can show or
 * hide, besides the framework's general and appearance properties.
 */
public final class BPMDocAttributeType {

	public static final ModelDocAttributeType CONDITION = new ModelDocAttributeType("CONDITION", "Condition"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final ModelDocAttributeType DURATION_PROCESSING = new ModelDocAttributeType("DURATION_PROCESSING", //$NON-NLS-1$
			"Processing Time"); //$NON-NLS-1$

	public static final ModelDocAttributeType DURATION_WAIT = new ModelDocAttributeType("DURATION_WAIT", "Wait Time"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final ModelDocAttributeType NOTIFICATION = new ModelDocAttributeType("NOTIFICATION", "Notification"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final ModelDocAttributeType PUBLISH = new ModelDocAttributeType("PUBLISH", "Publish"); //$NON-NLS-1$ //$NON-NLS-2$

	private BPMDocAttributeType() {
	}
}
