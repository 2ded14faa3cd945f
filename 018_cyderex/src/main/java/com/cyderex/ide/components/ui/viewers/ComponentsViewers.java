/*
 * Holds one shared label provider for validation model elements; the private constructor prevents
 * instances. Text comes from a container's normalized label or from XML attributes. Images use the
 * same choice that ComponentsUI makes.
 */
package com.cyderex.ide.components.ui.viewers;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import com.cyderex.ide.components.core.model.validation.IEnumItem;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.mf.core.IModelElement;

/**
 * Viewer parts for the elements of validation rules.
 */
public final class ComponentsViewers {

	/**
	 * Validation rules and sub-elements by their label, properties by their label attribute
	 * (else their name), enumeration items by their label (else their value).
	 */
	public static final ILabelProvider LABEL_PROVIDER = new LabelProvider() {

		@Override
		public String getText(Object element) {
			// Containers are tested before the general model element case because they are model
			// elements too. Their normalized label is used as returned, with no fallback to
			// attributes.
			if (element instanceof IValidationContainer) {
				return ((IValidationContainer) element).getNormalizedLabel();
			} else if (element instanceof IModelElement) {
				IModelElement modelElement = (IModelElement) element;
				String label = modelElement.valueOf("@label"); //$NON-NLS-1$
				if (StringUtils.isBlank(label)) {
					// When @label is blank, an enum item falls back to its Value property and any
					// other element to @name. Example: an item with value "1" and no label shows
					// "1". The fallback may itself be empty.
					label = element instanceof IEnumItem ? modelElement.getStringValue(IEnumItem.Value.class)
							: modelElement.valueOf("@name"); //$NON-NLS-1$
				}
				return label;
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			ValidationImage image = ComponentsUI.getValidationImage(element);
			return image != null ? image.get() : null;
		}
	};

	private ComponentsViewers() {
	}
}
