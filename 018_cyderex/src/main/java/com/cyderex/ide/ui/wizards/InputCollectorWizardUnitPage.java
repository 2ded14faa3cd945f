/*
 * Lists the selected unit's outgoing links together with their target units, and records the
 * chosen pair in the shared context under "link" and "targetUnit". Rows are two-element arrays of
 * link and target, built once when the control is created and sorted case-insensitively by label.
 * The nested label provider renders them column by column. A single click fills the context and
 * completes the page; a double click does the same and then moves straight to the next page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.BasicTableLabelProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

public class InputCollectorWizardUnitPage extends WizardPage {

    private IUnit unit;   
    private TableViewer viewer;
    private Map<String, Object> wizardContext;

    /**
     * Reads "unit" at construction; the page stays incomplete until a row is chosen.
     */
    protected InputCollectorWizardUnitPage(Map<String, Object> wizardContext) {
        super("UnitPage");
        this.wizardContext = wizardContext;
        this.unit = (IUnit)wizardContext.get("unit");
        setTitle("Unit Selection");
        setDescription("Select the target unit.");
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        Composite topComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        topComponent.setLayout(layout);
        
   
        // SWT.SINGLE allows one selected row, so the first element of the selection is the whole
        // choice.
        Table table = DialogUtils.createTable(topComponent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        TableColumn col = new TableColumn(table, SWT.NONE);
        col.setResizable(true);
        col.setText("Outgoing Link");
        col.setWidth(convertWidthInCharsToPixels(40));
        col = new TableColumn(table, SWT.NONE);
        col.setResizable(true);
        col.setText("Target Unit");
        col.setWidth(convertWidthInCharsToPixels(40));
        table.setFont(JFaceResources.getDialogFont());
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The hint is 80 characters wide and 20 high, matching the two 40-character columns.
        gd.widthHint = convertWidthInCharsToPixels(80);
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);
        
        viewer = new TableViewer(table);
        viewer.setLabelProvider(new LabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        // The rows are computed only here, when the control is built.
        List<IMFElement[]> targetUnits = getTargetUnits();
        viewer.setInput(targetUnits.toArray());
        
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // The row is an Object[] of {link, target}. Index 0 goes under "link" and index 1
                // under "targetUnit", the keys that performFinish and the parameters page read;
                // the selection's first element is null when no row is selected.
                Object[] firstRow = (Object[]) ((IStructuredSelection)viewer.getSelection()).getFirstElement();
                if (firstRow == null) {
                    return;
                }
                wizardContext.put("link", firstRow[0]);
                wizardContext.put("targetUnit", firstRow[1]);   
                setPageComplete(true);
                // Reaches the container through the wizard stored in the context; the next page is
                // the parameters page because addPages adds it second.
                InputCollectorWizard wizard = (InputCollectorWizard) wizardContext.get("wizard"); 
                wizard.getContainer().showPage(wizard.getNextPage(InputCollectorWizardUnitPage.this)); 
            }           
        });
        
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Same as a double click but without navigation; selecting a row alone enables
                // Next.
                Object[] firstRow = (Object[]) ((IStructuredSelection)viewer.getSelection()).getFirstElement();
                if (firstRow == null) {
                    return;
                }
                wizardContext.put("link", firstRow[0]);
                wizardContext.put("targetUnit", firstRow[1]);   
                setPageComplete(true);     
            }           
        });
        
        setControl(topComponent);
        applyFont(topComponent, getFont());
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
                topComponent,
                "com.cyderex.ide.ui." + getClass().getSimpleName());

    }
    
    /**
     * Walks the control tree depth-first, recursing into the children of every Composite.
     */
    public static void applyFont(Control control, Font font) {
        if (control instanceof Composite) {
            Control[] children = ((Composite)control).getChildren();
            for (int i = 0; i < children.length; i++) {
                applyFont(children[i], font);
            }
        }
    }
    
    private List<IMFElement[]> getTargetUnits() {
        List<IMFElement[]> result = new ArrayList<IMFElement[]>();
        // "Link|OKLink" selects both kinds of outgoing link; each is paired with its target
        // element after a case-insensitive sort by label.
        List<IGenericLink> links = unit.selectElements("Link|OKLink");
        Collections.sort(links, WebMLCaseInsensitiveLabelComparator.INSTANCE);
        for (IGenericLink link : links) {
            IMFElement[] temp = new IMFElement[2];
            temp[0] = link;
            temp[1] = link.getTargetElement();
            result.add(temp);
        }
        return result;
    }
    
	/**
	 * Reads the cell for the requested column from the row array with java.lang.reflect.Array.get.
	 * Column 0 shows the link and column 1 its target, both through the shared WebML label
	 * provider.
	 */
	public static class LabelProvider extends BasicTableLabelProvider {

		private WebMLElementLabelProvider webMLElementLabelProvider;

		public LabelProvider() {
			webMLElementLabelProvider = WebMLElementLabelProvider.INSTANCE;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return webMLElementLabelProvider.getImage(Array.get(element,
					columnIndex));
		}

		public String getColumnText(Object element, int columnIndex) {
			return webMLElementLabelProvider
					.getText(Array.get(element, columnIndex));
		}
	}

}
