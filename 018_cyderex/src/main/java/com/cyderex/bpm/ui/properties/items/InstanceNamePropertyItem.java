package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Property item for the instance name that renders the element's default
 * label when the attribute value is empty.
 */
public class InstanceNamePropertyItem extends CompositeMessagePropertyItem {

	public InstanceNamePropertyItem(int cols) {
		super("defaultName", "Instance Name",
				"com.cyderex.bpm.ui.InstanceNameDialog", cols);
	}

	/**
	 * Only an exactly empty value is replaced by the default label; a null model keeps the empty
	 * value.
	 */
	@Override
	protected String getValueToRender(List<IMFElement> models, IMFElement model,
			Object data) {
		String value = super.getValueToRender(models, model, data);
		if ("".equals(value) && model != null) {
			value = BPMElementLabelProvider.INSTANCE.getText(model);
		}
		return value;
	}

}
