/*
 * Checks that the shared label provider for enumeration items shows an item's label attribute, or
 * its value when the label is empty. item builds an IEnumItem that answers only valueOf("@label")
 * and the Value property; every other method returns null.
 */
package com.cyderex.ide.components.ui.viewers;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelProperty;

public class ComponentsViewersTest {

	/** An enumeration item with the given label attribute and value. */
	private static IEnumItem item(final String label, final String value) {
		return new IEnumItem() {
			// Any XPath other than @label gives the empty string.
			public String valueOf(String xpathExpr) { return "@label".equals(xpathExpr) ? label : ""; }
			public String getStringValue(Class<? extends IModelProperty> prop) { return prop == IEnumItem.Value.class ? value : null; }
			public Class<? extends IModelElement> getPublicType() { return IEnumItem.class; }
			public IModelDocument getDocument() { return null; }
			public IModelElement getParentElement() { return null; }
			public IModelElement selectSingle(String xpathExpr) { return null; }
			public List<IModelElement> select(String xpathExpr) { return null; }
			public String getText() { return null; }
		};
	}

	@Test
	public void enumItemsAreLabelledByTheirLabelElseTheirValue() {
		assertEquals("Ascending", ComponentsViewers.LABEL_PROVIDER.getText(item("Ascending", "asc")));
		// An empty label falls back to the value desc.
		assertEquals("desc", ComponentsViewers.LABEL_PROVIDER.getText(item("", "desc")));
	}
}
