/*
 * Defines a wizard page that shows only a fixed text label under its title and message. Subclasses
 * change the content by overriding doCreateControl, because createControl is final and only
 * installs its result.
 */
package com.cyderex.commons.mf.ui.wizards;

import com.google.common.base.Strings;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class GenericMessageWizardPage extends WizardPage {
    private final String description;

    public GenericMessageWizardPage(String title, String message, 
            String description) {
        super(title, null, null);
        setTitle(title);
        setMessage(message);
        // A null description becomes an empty string, so setText on the label never receives null.
        this.description = Strings.nullToEmpty(description);
        // Starts incomplete, which keeps Next disabled on this page until a subclass marks it
        // complete.
        setPageComplete(false);
    }

    @Override
    public final void createControl(Composite parent) {
        setControl(doCreateControl(parent));
    }
    protected Composite doCreateControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
        GridLayoutFactory.swtDefaults().applyTo(panel);
        Label label = new Label(panel, SWT.NONE);
        label.setText(description);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
        return panel;
    }
}
