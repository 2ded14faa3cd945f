/*
 * Combo row for choosing a password crypt algorithm, with a browse link that opens the runtime
 * preference page. When that dialog is closed with OK, the property section is refreshed so the
 * row can show any preference changes.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class PasswordCryptAlgorithmPropertyItem extends ComboPropertyItem {

    
    public PasswordCryptAlgorithmPropertyItem(String id, String labelText, int externalEditorsCount) {
        super(id, labelText, externalEditorsCount);
    }
    
    @Override
    protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
        // Only the first hyperlink slot gets the link; any other index gets none.
        if (index != 0) {
            return null;
        }
        final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);

        editLink.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
              PreferenceDialog dialog = PreferencesUtil
                  .createPreferenceDialogOn(editLink.getShell(),
                                          "com.cyderex.ide.ui.preferences.RuntimePreferencePage",
                                          null, null);
              // The section is refreshed only on OK; cancelling leaves it as it was.
              if (dialog.open() == Window.OK) {
                propSection.refresh();
              }
            }
        });
        return editLink;
    }
    
}
