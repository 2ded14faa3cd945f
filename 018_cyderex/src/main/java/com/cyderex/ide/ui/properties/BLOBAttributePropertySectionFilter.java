/*
 * Shows the BLOB section only for IAttribute models whose @type equals the BLOB attribute type
 * name; other models are rejected.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;

public class BLOBAttributePropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		if (model instanceof IAttribute) {
			return ((IAttribute) model).valueOf("@type").equals(
					DataModelHelper.AttributeType.BLOB.getName());
		}
		return false;
	}
}
