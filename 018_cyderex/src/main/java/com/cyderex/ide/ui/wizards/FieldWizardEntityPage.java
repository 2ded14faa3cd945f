/*
 * Wizard page that shows the project's data model as a tree of packages and entities and lets the
 * user pick one entity. The choice is stored under "entity" in the map shared with the wizard;
 * picking a package or clearing the selection stores null and marks the page incomplete.
 * Double-clicking an entity also moves on to the next page through the wizard stored under
 * "wizard". The constructor reads "unit" from the map, so the wizard must have filled it
 * beforehand.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.properties.items.EntityPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

public class FieldWizardEntityPage extends WizardPage {

    private IContentUnit unit;
    private TreeViewer viewer;
    private Map<String, Object> wizardContext;

    /**
     * Creates the entity selection page.
     */
    protected FieldWizardEntityPage(Map<String, Object> wizardContext) {
        super("EntityPage");
        this.wizardContext = wizardContext;
        unit = (IContentUnit) wizardContext.get("unit");
        setTitle("Entity Selection");
        setDescription("Select the entity to modify/create.");
        // Because FieldWizard does not override canFinish, starting incomplete keeps Finish
        // disabled until an entity is selected.
        setPageComplete(false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
     * .Composite)
     */
    public void createControl(Composite parent) {
        // This must come before convertHeightInCharsToPixels below, which depends on the dialog
        // units set here.
        initializeDialogUnits(parent);

        Composite topComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        topComponent.setLayout(layout);

        Label label = DialogUtils.createLabel(topComponent,
                "Choose an entity:", SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        // SWT.SINGLE limits the selection to one element, so getFirstElement is the whole
        // selection in both listeners.
        viewer = new TreeViewer(topComponent, SWT.BORDER | SWT.SINGLE
                | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        Tree tree = viewer.getTree();
        tree.setFont(JFaceResources.getDialogFont());
        gd = new GridData(GridData.FILL_BOTH);
        // The tree is sized for 20 lines of text in the dialog font.
        gd.heightHint = convertHeightInCharsToPixels(20);
        tree.setLayoutData(gd);
        viewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);

        final IDataModel dataModel = unit.getWebProject().getDataModel();
        // Packages and top-level entities together form the tree's first level, and the comparator
        // set below orders them.
        final List<Object> roots = new ArrayList<Object>();
        roots.addAll(dataModel.getPackageList());
        roots.addAll(dataModel.getEntityList());

        // The anonymous provider forces tree mode and supplies the data model and roots captured
        // above in place of its own lookup.
        viewer.setContentProvider(new EntityPropertyItem.EntityDialogTreeContentProvider(true) {
            @Override
            public boolean isShowAsTree() {
                return true;
            }

            @Override
            protected IDataModel getDataModel() {
                return dataModel;
            }

            @Override
            protected List<Object> getRoots() {
                return roots;
            }
        });
        viewer.setComparator(WebMLTreeChildrenComparator.INSTANCE.asViewerComparator());
        // The input is set only after the label provider, content provider and comparator are in
        // place, so the first fill already uses them.
        viewer.setInput(dataModel);

        viewer.addDoubleClickListener(new IDoubleClickListener() {
            /*
             * (non-Javadoc)
             *
             * @seeorg.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.
             * eclipse.jface.viewers.DoubleClickEvent)
             */
            public void doubleClick(DoubleClickEvent event) {
                Object selectedObject = ((IStructuredSelection) viewer
                        .getSelection()).getFirstElement();
                // A package or any other non-entity node counts as no choice.
                if (!(selectedObject instanceof IEntity)) {
                    selectedObject = null;
                }

                // The entity is stored before navigating, so the next page can read it when it is
                // shown.
                wizardContext.put("entity", selectedObject);
                setPageComplete(selectedObject != null);
                if (selectedObject == null) {
                    return;
                }

                // The page holds no reference to its wizard, so it fetches one from the shared
                // map.
                FieldWizard wizard = (FieldWizard) wizardContext.get("wizard");
                wizard.getContainer().showPage(wizard.getNextPage(FieldWizardEntityPage.this));
            }
        });

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            /*
             * (non-Javadoc)
             *
             * @seeorg.eclipse.jface.viewers.ISelectionChangedListener#
             * selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
             */
            public void selectionChanged(SelectionChangedEvent event) {
                Object selectedObject = ((IStructuredSelection) viewer
                        .getSelection()).getFirstElement();
                // This repeats the double-click logic without navigating; it also runs when the
                // selection is cleared, which resets "entity" to null.
                if (!(selectedObject instanceof IEntity)) {
                    selectedObject = null;
                }

                wizardContext.put("entity", selectedObject);
                setPageComplete(selectedObject != null);
            }
        });

        // The top composite must be registered as the page control for the wizard dialog to
        // display it.
        setControl(topComponent);

        applyFont(topComponent, getFont());
        // The help id is the simple class name after a fixed prefix, for example
        // "com.cyderex.ide.ui.FieldWizardEntityPage".
        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(
                        topComponent,
                        "com.cyderex.ide.ui."
                                + this.getClass().getSimpleName());
    }

    /**
     * Walks the control and all the child controls of composites; no font is
     * set on any control.
     *
     * @param control
     * @param font
     */
    private static void applyFont(Control control, Font font) {
        // Composites are descended into recursively, and any other control ends the recursion.
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                applyFont(children[i], font);
            }
            return;
        }
    }
}
