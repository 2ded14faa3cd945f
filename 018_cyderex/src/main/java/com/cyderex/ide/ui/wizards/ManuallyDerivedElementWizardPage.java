/*
 * Lets the user edit the derivation query as free text, and pushes every edit into the base page's
 * current result through setCurrentResult.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ManuallyDerivedElementWizardPage extends
        AbstractDerivedElementWizardPage {
    private Text textArea;

    public ManuallyDerivedElementWizardPage(Map<String, Object> wizardContext) {
        super("Manually Derived",
                "Step 2 - Manual editing. Edit the derivation query",
                wizardContext);
    }

    /*
     *  (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);

        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        textArea = DialogUtils.createTextArea(comp, SWT.MULTI | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);
        // defaultIfEmpty turns a null or empty current result into "", so the text area never
        // receives null.
        final String currentResult = StringUtils.defaultIfEmpty(
                getCurrentResult(), "");
        textArea.setText(currentResult);
        // Each edit calls updateCurrentResult, so the stored result mirrors the text.
        textArea.addModifyListener(new ModifyListener() {
            public void modifyText(final ModifyEvent e) {
                updateCurrentResult();
            }
        });
        textArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // The earlier setText ran before the listener existed and raised no event, so the initial
        // text is pushed here once; without this the result would stay unset until the first edit.
        updateCurrentResult();
        
        // The page is complete at once, and any text, including an empty one, is accepted.
        setPageComplete(true);
        setErrorMessage(null);        
        setMessage(null);
        
        setControl(comp);
    }

    /* (non-Javadoc)
     * @see com.cyderex.ide.ui.wizards.AbstractDerivedElementWizardPage#updateCurrentResult()
     */
    protected void updateCurrentResult() {
        setCurrentResult(textArea.getText());
    }
}
