/*
 * Creates a new locale initialised from an existing LocaleInfo: the user picks a locale in a
 * dialog, and the result is added to the I18NInfo and selected in the tree.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.dialogs.LocaleSelectionDialog;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class DuplicateLocaleAction extends Action {
	private I18NInfo i18n;
	private TreeViewer viewer;
	private LocaleInfo copy;

	public DuplicateLocaleAction(I18NInfo i18n, TreeViewer viewer) {
		super("Duplicate...", WebMLImages.getDescriptor(WebMLImages.Key.ADD_LOCALE_WIZ));
		this.i18n = i18n;
		this.viewer = viewer;
	}

	/**
	 * Must be set before run; it is the LocaleInfo handed to the new LocaleInfo's constructor.
	 */
	public void setLocaleInfo(LocaleInfo copy) {
		this.copy = copy;
	}

	public void run() {
		// Gathers the Locale of every locale already defined and passes the set to the selection
		// dialog.
		Set<Locale> existingLocales = new HashSet<Locale>();
		for (LocaleInfo localeInfo : i18n.getLocales()) {
			existingLocales.add(localeInfo.asLocale());
		}
		LocaleSelectionDialog dialog = new LocaleSelectionDialog(null, existingLocales, viewer.getControl().getShell());
		if (dialog.open() == IDialogConstants.OK_ID) {
			// Only the first selected locale is used.
			Locale newLocale = (Locale) dialog.getFirstResult();
			LocaleInfo newLocaleInfo = new LocaleInfo(newLocale, copy);
			i18n.addLocale(newLocaleInfo);
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(newLocaleInfo));
		}
	}
}
