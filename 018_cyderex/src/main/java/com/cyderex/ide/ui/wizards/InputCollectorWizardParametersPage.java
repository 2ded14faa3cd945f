/*
 * Shows the input parameters of the target unit chosen on the first page as a checklist, and
 * records the checked ones in the shared wizard context under "parameters". Each time the page
 * becomes visible it recomputes the candidates from the target unit's model file. It then drops
 * those whose label already names an InputCollectorParameter of the current unit and sorts the
 * rest by label. Manual checks, Select All and Deselect All all end in updateWizardContext, which
 * rebuilds the list from the table and completes the page only when at least one row is checked.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.dom4j.Element;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class InputCollectorWizardParametersPage extends WizardPage {
  
    /**
     * Compares labels with String.compareTo, so ordering is case-sensitive: "Zip" sorts before
     * "city" because 'Z' is below 'c'.
     */
    public static final Comparator<Element> PARAMETER_COMPARATOR = new Comparator<Element>() {
      public int compare(Element o1, Element o2) {
          String n1 = o1.valueOf("@label");
          String n2 = o2.valueOf("@label");
          return n1.compareTo(n2);
      }
  };
    
    private IUnit unit;
    private CheckboxTableViewer viewer;
    private Table table;
    private Button selectAllButton;
    private Button deselectAllButton;
    private Map<String, Object> wizardContext;
    
    /**
     * Reads "unit" at construction, so the wizard must have stored it first; the page stays
     * incomplete until a row is checked.
     */
    protected InputCollectorWizardParametersPage(Map<String, Object> wizardContext) {
        super("InputParametersPage");
        this.wizardContext = wizardContext;
        this.unit = (IUnit)wizardContext.get("unit");
        setTitle("Input Parameters Selection");
        setDescription("Select the input parameters that will be exposed outside the module and passed along to the original unit.");
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        
        // top component of the wizard
        initializeDialogUnits(parent);
        Composite topComponent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        topComponent.setLayout(layout);

        // left part: viewer
        SashForm sashComposite = new SashForm(topComponent, SWT.HORIZONTAL);
        GridData data = new GridData(SWT.FILL, SWT.FILL,true, true);
        sashComposite.setLayoutData(data);
        // Single-column checkbox table, 80 characters wide, with no header or grid lines.
        viewer = CheckboxTableViewer.newCheckList(sashComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        table = viewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
        viewer.setLabelProvider(new ParameterLabelProvider(unit));
        viewer.setContentProvider(new ArrayContentProvider());
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        TableColumn tc = new TableColumn(table, SWT.NONE, 0);
        tc.setWidth(convertWidthInCharsToPixels(80));
        // Any user toggle refreshes the context and the page's completion state.
        viewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                updateWizardContext();
            }
        });
        
        // right part: buttons
        Composite rightPanel = new Composite(topComponent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_VERTICAL);
        rightPanel.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        rightPanel.setLayout(layout);
        selectAllButton = DialogUtils.createButton(rightPanel, "Select All");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        selectAllButton.setLayoutData(gd);
        selectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Checks set in code on TableItems raise no check-state event, so the context
                // refresh is called explicitly after the loop.
                TableItem[] items = table.getItems();
                for (int i = 0; i < items.length; i++) {
                    items[i].setChecked(true);
                }
                updateWizardContext();
            }
        });
        deselectAllButton = DialogUtils.createButton(rightPanel, "Deselect All");             
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        deselectAllButton.setLayoutData(gd);
        deselectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                TableItem[] items = table.getItems();
                for (int i = 0; i < items.length; i++) {
                    items[i].setChecked(false);
                }
                updateWizardContext();
            }
        });
        
        setControl(topComponent);
        InputCollectorWizardUnitPage.applyFont(topComponent, getFont());
        // The help context id is built from the simple class name, giving
        // "com.cyderex.ide.ui.InputCollectorWizardParametersPage".
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
                topComponent,
                "com.cyderex.ide.ui." + getClass().getSimpleName());        
       
    }

  
    /**
     * Maps each checked row index to its element with viewer.getElementAt, which relies on table
     * rows and viewer elements sharing one order; no sorter or filter is set on the viewer. A new
     * list is stored on each call, and an empty one leaves the page incomplete.
     */
    private void updateWizardContext() {
        List<Element> parameters = new ArrayList<Element>(); 
        TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getChecked()) {
                parameters.add((Element) viewer.getElementAt(i));
            }
        }
        wizardContext.put("parameters", parameters);
        setPageComplete(!parameters.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private void fillParametersTable() {
        List<IMFElement> parameters = (List<IMFElement>)wizardContext.get("parameters");
        if (parameters == null) {
            parameters = ListUtils.EMPTY_LIST;            
        }

        // Set by the unit page when a row is selected, which also completes that page and so
        // enables Next.
        IUnit targetUnit = (IUnit)wizardContext.get("targetUnit");
        IMFRootElement rootElement = targetUnit.getRootElement();                   
        // The folder that holds the target unit's model file is passed to LinkHelper as the
        // project directory.
        String projectDir = MFPlugin.getDefault().getFile(rootElement).getLocation().toFile().getParentFile()
                .getAbsolutePath();
        Element unitInputs = null; 
        // Any Throwable, errors included, is shown in a dialog and the method returns before the
        // table is touched, so rows from an earlier visit remain.
        try {
            unitInputs = LinkHelper.getUnitInputParameters(targetUnit, projectDir);
        } catch (Throwable e) {
            ExceptionDialog.openException(getShell(), 
                    "Exception occurred",
                    "Unable to computes the target unit input parameters",
                    e);
            return;
        }
        // The XPath "//InputParameter" matches InputParameter elements at any depth under the
        // returned element.
        List<Element> targetInputs = unitInputs.selectNodes("//InputParameter");
              
        // Names of the collector parameters the current unit already has; performFinish names each
        // new one after a parameter's label.
        Set<String> currentParams = new HashSet<String>();
        for (IMFElement param : unit.selectElements("InputCollectorParameter")) {
            currentParams.add(param.valueOf("@name"));
        }
        
        // Removal goes through the iterator so the loop can drop items while walking the list.
        // Example: if the unit already has a collector parameter named "Key", a target input
        // labelled "Key" is not offered again.
        for (Iterator<Element> iterator = targetInputs.iterator(); iterator.hasNext();) {
            Element input = iterator.next();
            if (currentParams.contains(input.valueOf("@label"))) {
                iterator.remove();
            }
        }
        
        // On an empty list the warning is shown, yet the table is still cleared and refilled,
        // leaving no rows.
        if (targetInputs.isEmpty()) {
            setMessage("No input parameters to add has been found for the selected unit.", IMessageProvider.WARNING);
        } else {
            setMessage(null);
            Collections.sort(targetInputs, PARAMETER_COMPARATOR);
        }
        
        // Old rows are cleared before setInput replaces the viewer content.
        table.removeAll();
        viewer.setInput(targetInputs);
    }
    
    /**
     * Refilling on every show means that going Back and choosing another target unit rebuilds the
     * list. The following updateWizardContext then resets "parameters" from the rows that are now
     * checked.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            fillParametersTable();
            updateWizardContext();
        }
        super.setVisible(visible);
    }
   

    /**
     * Labels each parameter row with its label attribute. The icon is that of the element named by
     * refId when the unit resolves it, else a DOM-type icon when type is "xml", else the generic
     * link-parameter icon.
     */
    public static class ParameterLabelProvider extends LabelProvider {

        private WebMLElementLabelProvider webMLElementLabelProvider;
        
        private IMFElement unit;
                
        public ParameterLabelProvider(IMFElement unit) {
            this.unit = unit;
            this.webMLElementLabelProvider = WebMLElementLabelProvider.INSTANCE;
        }
        
        public Image getImage(Object element) {
            Element param = (Element)element;
            // The refId lookup runs against the unit given to the constructor, which is the
            // wizard's selected unit.
            IMFElement refElement = unit.getElementById(param.valueOf("@refId"));
            if (refElement != null) {
                return webMLElementLabelProvider.getImage(refElement);
            } else if ("xml".equals(param.valueOf("@type"))) {
                return WebMLImages.get(WebMLImages.Key.DOM_TYPE);
            } else {
                return WebMLImages.get(WebMLImages.Key.LINK_PARAMETER);
            }
        }

        public String getText(Object element) {
            Element param = (Element)element;
            return param.valueOf("@label");
        }        
    }

}
