/*
 * Text-field property item whose only hyperlink opens the runtime preference page in a preference
 * dialog and refreshes the owning property section once that dialog closes with OK.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class DigestAlgorithmPropertyItem extends TextFieldPropertyItem {

	public DigestAlgorithmPropertyItem(String id, String labelText,
			boolean readOnly, int externalEditorsCount) {
		super(id, labelText, readOnly, externalEditorsCount);
	}

	protected final ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Only slot 0 gets a hyperlink; every other index returns null, so one external editor
		// control is all this item creates.
		if (index != 0) {
			return null;
		} else {
			final ImageHyperlink editLink = createBrowseHyperlink(parent,
					propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					PreferenceDialog propDialog = PreferencesUtil
							.createPreferenceDialogOn(
									editLink.getShell(),
									"com.cyderex.ide.ui.preferences.RuntimePreferencePage", null, null); //$NON-NLS-1$
					// The section is refreshed only on OK, so that its displayed value is re-read
					// after the preferences may have changed; cancelling leaves it untouched.
					if (propDialog.open() == Window.OK) {
						propSection.refresh();
					}
				}

			});
			return editLink;
		}
	}
}
