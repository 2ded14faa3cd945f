/*
 * Opens one of three creation wizards (layout template, style page or style project) from a
 * workbench action and returns the new item's name as a string. The constructor that was used
 * decides which fields are set, and run() picks a wizard by testing which of pageType and type are
 * non-null. Each static runWizard builds its wizard, opens it modally on the active shell, and
 * after OK reads back the created file or project. It returns null when the dialog is cancelled or
 * the resource does not exist.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.ui.wizards.LayoutTemplateWizard;
import com.cyderex.ide.styles.ui.wizards.StylePageWizard;
import com.cyderex.ide.styles.ui.wizards.StyleProjectWizard;
import com.cyderex.ide.units.core.IUnitType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class AddNewElementLayoutAction extends LazySelectionAction {

    /**
     * The first constructor sets type and unitType, and the second sets pageType. The part-only
     * constructor leaves all three null.
     */
    private IElementLayout.Type type;
    private IUnitType           unitType;
    private IStylePage.Type     pageType;

    public AddNewElementLayoutAction(IWorkbenchPart part, IElementLayout.Type type, IUnitType unitType) {
        super(part);
        this.type = type;
        this.unitType = unitType;
    }

    public AddNewElementLayoutAction(IWorkbenchPart part, IStylePage.Type pageType) {
        super(part);
        this.pageType = pageType;
    }
    
    public AddNewElementLayoutAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        // Always enabled, whatever is selected.
        return true;
    }

    @Override
    public void run() {
        // Both fields are null only for the part-only constructor, which leads to a new style
        // project.
        if(pageType == null && type == null) {
            runWizard(getWorkbenchPart()); 
        }  else if(pageType == null) {
            runWizard(getWorkbenchPart(), type, unitType);
        } else {
            runWizard(getWorkbenchPart(), pageType);
        }
    }
    
    public static final String runWizard(IWorkbenchPart part, IElementLayout.Type type, IUnitType unitType) {
        Shell shell = Workbenches.getActiveShell(); 
        LayoutTemplateWizard wizard = new LayoutTemplateWizard(type, unitType); 
        wizard.setWindowTitle("New Layout Template");
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        if (dialog.open() == Window.OK) {
            // The wizard stores its created file in its context under the key "file". The cast
            // requires an IFile there.
            IFile file = (IFile) wizard.getWizardContext().get("file");
            if (file.exists()) {
                String style = file.getProject().getName();
                // Strips the type suffix and ".template" from the file name. Example: project
                // "Base" with file "main.s.template", where the suffix is "s", gives "Base/main".
                // If the ending is not found, substringBeforeLast returns the whole file name.
                return style+"/"+StringUtils.substringBeforeLast(file.getName(), "."+type.getSuffix()+".template");
            }
        }
        return null;
    }
    
    public static final String runWizard(IWorkbenchPart part, IStylePage.Type type) {
        Shell shell = Workbenches.getActiveShell(); 
        StylePageWizard wizard = new StylePageWizard(type); 
        wizard.setWindowTitle("New Style Page");
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        if (dialog.open() == Window.OK) {
            IFile file = (IFile) wizard.getWizardContext().get("file");
            if (file.exists()) {
                String style = file.getProject().getName();
                // Same as the template case, but with ".page". Example: "home.s.page" in project
                // "Base", where the suffix is "s", gives "Base/home".
                return style+"/"+StringUtils.substringBeforeLast(file.getName(), "."+type.getSuffix()+".page");
            }
        }
        return null;
    }
    
    public static final String runWizard(IWorkbenchPart part) {
        Shell shell = Workbenches.getActiveShell(); 
        StyleProjectWizard wizard = new StyleProjectWizard();

        wizard.setWindowTitle("New CydeRex Style");
        // The project wizard is initialised with the workbench from the part's site before the
        // dialog is created, with a null selection. This means part must not be null here.
        wizard.init(part.getSite().getWorkbenchWindow().getWorkbench(), null); 
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        if (dialog.open() == Window.OK) {
            // The project's name is returned only if it exists after OK.
            IProject project = wizard.getNewProject();
            if (project.exists()) {
                return project.getName(); 
            }
        }
        return null;
    }

}
