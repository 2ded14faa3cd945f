/*
 * Runs a single-page wizard for editing a manually derived element's derivation query. The window
 * title depends on the kind of element stored in the wizard context under "WEBMLELEMENT", and
 * finishing is delegated to the page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;

public class ManuallyDerivedElementWizard extends AbstractSelectionWizard {
    private ManuallyDerivedElementWizardPage mainPage;

    @Override
    public void addPages() {
        mainPage = new ManuallyDerivedElementWizardPage(getWizardContext());
        
        Object elem = getWizardContext().get("WEBMLELEMENT");    
        // Used when the element is absent or is neither an IAttribute nor an IEntity.
        String label = " Relationship Role";
        if (elem != null) {
            if (elem instanceof IAttribute) {
                label = " Attribute";
            } else if (elem instanceof IEntity) {
                label = " Entity";
            } 
        }
        
        this.setWindowTitle("Manually Derived" + label);        
        
        addPage(mainPage);
    }

    public boolean performFinish() {
        return mainPage.performFinish();
    }
}
