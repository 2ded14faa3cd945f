/*
 * Base for WebML id-reference items: single-selection dialogs with WebML labels, and a text field
 * rewritten after each refresh to show the referenced ids as static text. An optional
 * IPropertyValidator is run during refresh. Its message becomes the item's error status, and the
 * text turns to the error color until a later refresh passes validation.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;

public abstract class WebMLIdRefPropertyItem extends IdRefsPropertyItem {

	/**
	 * Null by default; with no validator, refresh leaves the error status and text color as they
	 * were.
	 */
	private IPropertyValidator validator;

	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, boolean isMultiSelectionDialogAvailable,
			int externalEditorCount) {
		super(attrName, labelText, descriptionDialog,
				isMultiSelectionDialogAvailable, externalEditorCount);
	}

	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, int btnsCount, int externalEditorCount,
			String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
		super(attrName, labelText, descriptionDialog, btnsCount,
				externalEditorCount, jumperBtnToolTip, jumperBtnImg,
				jumperBtnDisImg);
	}

	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, int btnsCount, int externalEditorCount) {
		super(attrName, labelText, descriptionDialog,
				btnsCount, externalEditorCount);
	}

	@Override
	protected String getHelpContextId() {
		// Built from the runtime class name, so each subclass gets its own help id.
		return "com.cyderex.ide.ui."+getClass().getSimpleName()+"Dialog";
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// Runs the base refresh before overwriting the text with the static id-ref rendering.
		super.refresh(models, model, commonParent, data);
		((Text) ctrl).setText(WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, getAttributeName()));
		if (validator != null) {
			// The validator receives the raw attribute value read through "@" plus the attribute
			// name, not the displayed text.
			String error = validator.validate(models, model, model.valueOf("@" + getAttributeName()));
			// A null, empty or whitespace-only message counts as valid and resets the status and
			// color to black.
			if (!StringUtils.isBlank(error)) {
				setErrorStatus(error);
				ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
			} else {
				setErrorStatus(null);
				ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			}
		}
	}

	@Override
	protected final IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean enableMultiSelection) {
		// Supplies no element list.
		return null;
	}

	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}

	/**
	 * Takes effect on the next refresh; passing null turns validation off without clearing an
	 * error already shown.
	 */
	public void setPropertyValidator(IPropertyValidator validator) {
		this.validator = validator;
	}

	@Override
	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
