/*
 * A property sheet item for an attribute that holds another element's id. refresh first lets the
 * superclass refresh. It then reads the attribute through an XPath on the model, resolves the id,
 * and writes the referenced element's label into the text control. Last, it runs the custom
 * validators to set the error status and the text colour. The text, the selection dialog and the
 * framework all take their labels from BPMElementLabelProvider. Subclasses that offer candidates
 * override getAvailableElements.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.BPMElementRefPropertyItem;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;

/**
 * Id reference property item of the BPM property sheet: the attribute holds the id of another
 * element of the same model, whose label the text field shows. The jump link opens the action of
 * {@link #getActionClass()}; custom validators check the attribute value on every refresh.
 */
public abstract class BPMIdRefPropertyItem extends IdRefsPropertyItem {

	/**
	 * Run in insertion order; the first non-blank message is shown as the item's error.
	 */
	private final List<BPMElementRefPropertyItem.Validator> customValidators = new ArrayList<BPMElementRefPropertyItem.Validator>();

	public BPMIdRefPropertyItem(String attrName, String labelText, String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount, String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
		super(attrName, labelText, descriptionDialog, clearLinkIndex, externalEditorsCount, jumperBtnToolTip,
				jumperBtnImg, jumperBtnDisImg);
	}

	/**
	 * Ignores null and any validator already present (compared with equals), so registering the
	 * same validator twice still runs it once.
	 */
	public final void addCustomValidator(BPMElementRefPropertyItem.Validator validator) {
		if (validator != null && !customValidators.contains(validator)) {
			customValidators.add(validator);
		}
	}

	/**
	 * Shows the label of the referenced element (empty when the id resolves to nothing), then
	 * validates the raw attribute value.
	 */
	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		super.refresh(models, model, commonParent, data);
		// The attribute is read with the XPath "@" plus the attribute name: an item for the
		// attribute ref reads "@ref". A null model gives a null value.
		String value = model != null ? model.valueOf("@" + getAttributeName()) : null;
		// A null or blank value skips the lookup and leaves referenced null, so the text is
		// emptied.
		IMFElement referenced = model != null && StringUtils.isNotBlank(value) ? model.getElementById(value) : null;
		((Text) ctrl).setText(referenced != null ? BPMElementLabelProvider.INSTANCE.getText(referenced) : "");
		// Stops at the first validator that returns a non-blank message, and later validators are
		// not run. With no validators, error stays null and the item shows as valid.
		String error = null;
		for (BPMElementRefPropertyItem.Validator validator : customValidators) {
			error = validator.validate(model, value);
			if (!StringUtils.isBlank(error)) {
				break;
			}
		}
		// An invalid value turns the text red with the error colour. Otherwise the colour goes
		// back to black, so correcting the value clears an earlier error on the next refresh.
		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		}
	}

	/**
	 * One help id per concrete item, as the web model's id reference items do.
	 */
	@Override
	protected String getHelpContextId() {
		// For example, a subclass named PoolRefItem gets the help id
		// com.cyderex.bpm.ui.PoolRefItemDialog.
		return "com.cyderex.bpm.ui." + getClass().getSimpleName() + "Dialog";
	}

	@Override
	protected IBaseLabelProvider getDialogLabelProvider() {
		return BPMElementLabelProvider.INSTANCE;
	}

	@Override
	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return BPMElementLabelProvider.INSTANCE;
	}

	/**
	 * No candidates unless the item offers a selection of its own.
	 */
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return Collections.emptyList();
	}

	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		// Only single selection, because the attribute holds a single id.
		return false;
	}
}
