/*
 * Opens ImportProjectFragmentsWizard for the selected model elements, but only when the system
 * property enableImportProjectFragmentsAction is "true". calculateEnabled validates the selection
 * and caches it in sourceElementsToImport. run consumes that cache: it first saves any dirty
 * editor for the project's root Model.wr file, then opens the wizard with the elements' ids
 * preselected. The cache is always cleared afterwards, so each run needs a fresh calculateEnabled.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.ui.wizards.ImportProjectFragmentsWizard;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public class ImportProjectFragmentsAction extends LazySelectionAction {
    /**
     * Matches only a file named Model.wr, in any letter case, that lies directly in the project
     * root; project/Model.wr matches, project/sub/Model.wr does not.
     */
    private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {
        public boolean evaluate(Object object) {
            if (!(object instanceof IFile)) {
                return false;
            }
            final IFile file = (IFile) object;
            if (file.getParent() != file.getProject()) {
                return false;
            }
            return "Model.wr".equalsIgnoreCase(file.getName());
        }
    };

    private Collection<IMFElement> sourceElementsToImport = null;

    public ImportProjectFragmentsAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        // Reset first so that every early false return leaves no stale selection for run.
        sourceElementsToImport = null;
        if (!"true".equalsIgnoreCase(System.getProperty("enableImportProjectFragmentsAction"))) {
            return false;
        }
        IMFElement webView = null;
        final List<IMFElement> modelElems = SelectionHelper.getModelElements(getSelection(), false);
        // The first element fixes the reference view; each later one must share it and must not
        // sit under a data model. For example, two elements of one site view enable the action,
        // and a single data-model element does too, but two elements of the same data model do
        // not.
        for (IMFElement elem : modelElems) {
            final IMFElement topLevelWebView = WebModelHelper.getTopLevelWebView(elem);
            if (topLevelWebView == null) {
                return false;
            }
            if (webView == null) {
                webView = topLevelWebView;
            } else {
                if (topLevelWebView instanceof IDataModel) {
                    return false;
                }
                if (webView != topLevelWebView) {
                    return false;
                }
            }
        }
        // An empty selection never sets webView, so it disables the action.
        if (webView == null) {
            return false;
        }
        sourceElementsToImport = modelElems;
        return true;
    }

    @Override
    public void run() {
        try {
            if (sourceElementsToImport == null || sourceElementsToImport.isEmpty()) {
                return;
            }
            sourceElementsToImport.iterator().next().getRootElement();
            // exit starts true, so a failure while saving keeps the wizard closed; the wizard
            // opens only when saveDirtyEditors returns true.
            boolean exit = true;
            try {
                exit = !MFEditorHelper.saveDirtyEditors(null, true, DIRTY_EDITOR_EVALUATOR);
            } catch (Throwable e) {
                // volutamente ignored
            }
            if (!exit) {
                ImportProjectFragmentsAction.runWizardByContextualMenu(sourceElementsToImport);
            }
        } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        } finally {
            // Runs on every path, including the early return and logged failures.
            sourceElementsToImport = null;
        }
    }

    /**
     * The source project comes from the file of the first element's root element. Ids go into a
     * set, so duplicates collapse and blank ids are skipped.
     */
    private static final void runWizardByContextualMenu(Collection<IMFElement> sourceElementsToImport) {
        final IFile file = MFPlugin.getDefault().getFile(sourceElementsToImport.iterator().next().getRootElement());
        final IProject sourceProject = file.getProject();
        Assert.isNotNull(sourceProject);
        final Collection<String> sourceElementsToImportIds = new HashSet<String>();
        for (IMFElement element : sourceElementsToImport) {
            String id = element.valueOf("@id");
            if (!StringUtils.isBlank(id)) {
                sourceElementsToImportIds.add(id);
            }
        }
        // Each time the wizard's target id changes, the collected ids are pushed into the source
        // page again; failures are logged rather than propagated.
        final ImportProjectFragmentsWizard wizard = new ImportProjectFragmentsWizard(sourceProject) {
            @Override
            protected void targetIdChanged(SourceElementsWizardPage sourceElementsWizardPage) {
                try {
                    sourceElementsWizardPage.setSourceElementsToImport(sourceElementsToImportIds);
                } catch (Throwable exception) {
                    WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
                }
            }
        };
        final WizardDialog dialog = new MFWizardDialog(Workbenches.getActiveShell(), wizard);
        dialog.create();
        // Clearing the default button keeps the Enter key from pressing a wizard button.
        dialog.getShell().setDefaultButton(null);
        dialog.open();
    }

    @SuppressWarnings("unused")
    private static final void runWizard() {
        final ImportProjectFragmentsWizard wizard = new ImportProjectFragmentsWizard(null);
        final WizardDialog dialog = new MFWizardDialog(Workbenches.getActiveShell(), wizard);
        dialog.create();
        dialog.getShell().setDefaultButton(null);
        dialog.open();
    }
}
