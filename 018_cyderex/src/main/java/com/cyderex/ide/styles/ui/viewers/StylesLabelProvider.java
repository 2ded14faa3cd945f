/*
 * Gives explorer labels and icons. Styles show their name. Layouts and pages show their name with
 * the style prefix removed, so s/Main shows as Main. Other elements fall back to LabelProvider's
 * text. Icons are chosen by the kind of element, and for pages by their type.
 */
package com.cyderex.ide.styles.ui.viewers;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;

/**
 * Labels of the style model: a style by its name, a layout or page by its path in the style, a
 * group by its kind.
 */
public class StylesLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof IStyleProject) {
			return ((IStyleProject) element).getName();
		} else if (element instanceof IElementLayout) {
			// Removes everything up to and including the first '/', which is the style name.
			return StringUtils.substringAfter(((IElementLayout) element).getName(), "/"); //$NON-NLS-1$
		} else if (element instanceof IStylePage) {
			return StringUtils.substringAfter(((IStylePage) element).getName(), "/"); //$NON-NLS-1$
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof IStyleProject) {
			return StylesImages.get((IStyleProject) element);
		} else if (element instanceof IElementLayout) {
			return StylesImages.getByLayoutType(((IElementLayout) element).getType());
		} else if (element instanceof IStylePage) {
			// Error pages get the error icon; every other page type gets the login-page icon.
			return StylesImages.get(((IStylePage) element).getType() == IStylePage.Type.ERROR ? StylesImages.Key.ERROR_PAGE
					: StylesImages.Key.LOGIN_PAGE);
		} else if (element instanceof IStyleUnitType) {
			// Checked before IStyleGroupNode, so a unit-type node gets the unit-layout icon.
			return StylesImages.get(StylesImages.Key.UNIT_LAYOUT);
		} else if (element instanceof IStyleGroupNode) {
			return StylesImages.get(StylesImages.Key.ELEMENT_LAYOUT_NODE);
		}
		return super.getImage(element);
	}
}
