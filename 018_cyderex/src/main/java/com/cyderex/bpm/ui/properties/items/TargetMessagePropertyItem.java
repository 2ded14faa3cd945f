/*
 * Refers to a message through the "targetId" attribute with the MESSAGE selection type. A
 * validator and a refresh rule treat the attribute as overridden once the element has MessageFlow
 * children.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.helpers.BPMSelectionHelper;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * The TargetMessagePropertyItem class.
 */
public class TargetMessagePropertyItem extends BPMElementRefPropertyItem {

	/**
	 * Creates a {@link TargetMessagePropertyItem}.
	 * 
	 * @param externalEditorsCount
	 */
	public TargetMessagePropertyItem(final int externalEditorsCount) {
		super("targetId", "Target", BPMSelectionHelper.SelectionType.MESSAGE, "com.cyderex.bpm.ui.CatchingMessageSelectionDialog", externalEditorsCount);
		addCustomValidator(new BPMElementRefPropertyItem.Validator() {
			public String validate(IMFElement model, Object value) {
				// Returns a warning only for a non-blank string value while at least one
				// MessageFlow child exists; null means the value is valid.
				if ((model != null &&value instanceof String && StringUtils.isNotBlank((String)value) && !model.selectElements("MessageFlow").isEmpty())) {
					return "Target value ignored: target is already specified by Message Flow";
				}
				return null;
			}
		});
	}

	@Override
	protected Image getBrowseLinkDisableImage() {
		return BPMImages.get(BPMImages.Key.GENERIC_EVENT_MESSAGE_DIS);
	}

	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		super.refresh(models, model, commonParent, data);
		if (model!= null && !model.selectElements("MessageFlow").isEmpty()) {
			// Runs after super.refresh so that this read-only state overrides whatever the
			// superclass set.
			setEditable(false);
		}
	}

}
