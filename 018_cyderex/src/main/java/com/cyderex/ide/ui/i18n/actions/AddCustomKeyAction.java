/*
 * Adds one custom bundle key through a dialog, with an optional message for the current locale,
 * then refreshes the message table and reveals the new key.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.EditCustomKeyDialog;
import com.cyderex.ide.ui.i18n.dialogs.LocaleMessageComposite;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;

public class AddCustomKeyAction extends Action {
	private I18NInfo i18n;
	private LocaleMessageComposite msgComp;
	private List<String> currentKeys;
	private LocaleInfo currentLocale;

	public AddCustomKeyAction(I18NInfo i18n, LocaleMessageComposite msgComp) {
		super("Add Custom Key...");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_CUSTOM_BUNDLE_KEY));
		setEnabled(true);
		this.i18n = i18n;
		this.msgComp = msgComp;
	}

	/**
	 * Must be called before run; caches the locale's custom keys, which run hands to the dialog
	 * and then extends.
	 */
	public void setCurrentLocale(LocaleInfo currentLocale) {
		this.currentLocale = currentLocale;
		this.currentKeys = currentLocale.getCustomBundleKeys();
	}

	public void run() {
		EditCustomKeyDialog dialog = new EditCustomKeyDialog(msgComp.getShell(), currentKeys, true, "", "");
		if (dialog.open() == IDialogConstants.OK_ID) {
			String k = dialog.getKey();
			String m = dialog.getValue();

			// The extended list is built on a copy of the cached keys and is set on the I18NInfo,
			// not on the locale.
			List<String> newKeys = new ArrayList<String>(currentKeys);
			newKeys.add(k);
			i18n.setCustomBundleKeys(newKeys);
			// An empty message stores no message for the key in the locale.
			if (!"".equals(m))
				currentLocale.setCustomBundleEntryMessage(k, m);
			msgComp.refreshTable();
			msgComp.revealBundle(k);
		}
	}
}
