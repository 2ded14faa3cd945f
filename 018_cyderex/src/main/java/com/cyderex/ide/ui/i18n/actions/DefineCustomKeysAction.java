/*
 * Lets the user edit the whole custom key list in a list dialog, typing new keys into an input
 * dialog; on OK the dialog result replaces the I18NInfo's custom keys and the message table
 * refreshes.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.DynamicListSelectionDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;

public class DefineCustomKeysAction extends Action {
	private I18NInfo i18n;
	private LocaleMessageComposite msgComp;
	private List newKeys;
	private List currentKeys;

	public DefineCustomKeysAction(I18NInfo i18n, LocaleMessageComposite msgComp) {
		super("Edit Custom Keys...");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_CUSTOM_BUNDLE_KEY));
		setEnabled(true);
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	/**
	 * Must be called before run with a list of key strings, which run sorts in place.
	 */
	public void setCurrentKeys(List currentKeys) {
		this.currentKeys = currentKeys;
	}

	public void run() {
		// The sort ignores case, so "b", "A", "c" are shown as "A", "b", "c".
		Collections.sort(currentKeys, String.CASE_INSENSITIVE_ORDER);
		final DynamicListSelectionDialog selDialog = new DynamicListSelectionDialog(Workbenches.getActiveShell(), currentKeys, false, false);
		selDialog.setInputDialogTitle("New Key");
		selDialog.setInputDialogMessage("Define a new key:");
		selDialog.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		selDialog.setTitle("Define Custom Keys");
		selDialog.setDescription("Define Custom Keys:");
		selDialog.setValidator(new IInputValidator() {
			// Rejects null, empty or whitespace-only input and any text already in the dialog's
			// current preview list; the duplicate check uses contains and so respects case.
			public String isValid(String newText) {
				if (newText == null || newText.trim().equals("")) {
					return "Key cannot be empty";
				}
				if (selDialog.getPreviewResult().contains(newText)) {
					return "Already defined";
				}
				return null;
			}
		});
		if (selDialog.open() == IDialogConstants.OK_ID) {
			i18n.setCustomBundleKeys(Arrays.asList(selDialog.getResult()));
			msgComp.refreshTable();
		}
	}

	public List getNewKeys() {
		return newKeys;
	}

}
