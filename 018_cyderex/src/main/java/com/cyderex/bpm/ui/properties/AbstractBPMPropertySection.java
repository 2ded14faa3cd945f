/*
 * Base property section for BPM elements. It supplies the shared BPM description provider, a help
 * context id built from the concrete class name, and a command that writes an edited value as an
 * attribute. It also holds parallel value and label arrays for the distribution, save, leave and
 * rollback policy choices.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.gef.commands.Command;

public abstract class AbstractBPMPropertySection extends MFPropertySection {
	
    public static final String INSTANCE_NAME = "${activityName}";

	public static final String DEFAULT_DISTRIBUTION_POLICY_LABEL = "Allocate to First User in Lane";

	public static final String DEFAULT_SAVE_POLICY_LABEL = "None";

	public static final String DEFAULT_LEAVE_POLICY_LABEL = "Reset";

	public static final String DEFAULT_ROLLBACK_POLICY_LABEL = "None";

	/**
	 * Each VALUES array pairs index by index with its LABELS array, and index 0 is the empty
	 * choice. Both arrays must stay the same length and in the same order, for example
	 * "offerToAll" at index 2 with "Offer to All".
	 */
	public static final String[] DISTRIBUTION_POLICY_VALUES = new String[] { "", "default", "offerToAll", "previousGroup", "previousUser", "balanced", "custom" };

	public static final String[] DISTRIBUTION_POLICY_LABELS = new String[] { "", DEFAULT_DISTRIBUTION_POLICY_LABEL, "Offer to All", "Offer to Previous Role", "Allocate to Previous User", "Allocate to One (Balanced)", "Custom" };

	public static final String[] SAVE_POLICY_VALUES = new String[] { "", "none", "offerToAll", "offerToGroup", "reDistribute" };

	public static final String[] SAVE_POLICY_LABELS = new String[] { "", DEFAULT_SAVE_POLICY_LABEL, "Offer to All", "Offer to Role", "Reapply Distribution" };

	public static final String[] LEAVE_POLICY_VALUES = new String[] { "", "reset", "offerToAll", "offerToGroup", "none" };

	public static final String[] LEAVE_POLICY_LABELS = new String[] { "", DEFAULT_LEAVE_POLICY_LABEL, "Offer to All", "Offer to Role", "None" };

	public static final String[] ROLLBACK_POLICY_VALUES = new String[] { "", "none", "default", "custom" };

	public static final String[] ROLLBACK_POLICY_LABELS = new String[] { "", DEFAULT_ROLLBACK_POLICY_LABEL, "Default", "Custom" };

	@Override
	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return BPMPropertyDescriptionHelper.getDefault();
	}

	@Override
	protected String getHelpContextId(IMFElement model) {
		// A subclass named FooSection gets "com.cyderex.bpm.ui.FooSection", so renaming a subclass
		// changes its help id.
		return "com.cyderex.bpm.ui." + getClass().getSimpleName();
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// Only a single, non-null model yields a command. A multi-selection returns null. A null
		// value is written as the empty string.
		if (model != null && isSingleModel) {
			return new SetAttributeCommand(model, propertyId, ObjectUtils.toString(value, ""), model.getModelId(), getEditPartViewer());
		}
		return null;
	}

}
