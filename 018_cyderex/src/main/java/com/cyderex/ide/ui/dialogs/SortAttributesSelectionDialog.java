/*
 * Builds a dialog that lists SortAttributeInfo rows in a table. In the table the user picks each
 * row's order from a combo, clears it with a checkbox, and reorders rows with Up/Down or drag and
 * drop. A header toggle chooses whether rows without an order are listed alphabetically or in
 * natural attribute order, and the choice is stored in the plugin preferences. Rows with an order
 * always come first. The result holds only the rows that have an order, in the order they appear
 * in the table.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class SortAttributesSelectionDialog
  extends SelectionStatusDialog
{
    /**
     * These names are also the cell-modifier property keys; the unnamed third column is the
     * clear-order checkbox.
     */
    private static final String[] PROPERTY_NAMES = { "Attribute", "Order", "" };
    /**
     * Widths are in average characters and converted to pixels; their sum, 89, becomes the table's
     * width hint.
     */
    public static final int[] PROPERTY_COLUMN_WIDTH = { 60, 25, 4 };

    private TableViewer viewer;
    /**
     * Order edits change the shared SortAttributeInfo objects, but updateTableInput and the
     * Up/Down moves give the viewer new lists, so this list keeps its own element order.
     */
    private List<SortAttributeInfo> inputDialog;

    private Button upButton;
    private Button downButton;

    private Button changeOrderBtn;


    public SortAttributesSelectionDialog(Shell parent, List<SortAttributeInfo> inputDialog) {
        super(parent);
        setTitle("Attributes Selection");
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.inputDialog = inputDialog;
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        selComponent.setLayoutData(gd);
        // Must run after createSelectionComponent, because it reads changeOrderBtn and the viewer
        // input that are set there.
        updateTableInput();

        return area;
    }

	/**
	 * Rows with an order index above 0 keep their relative order and go first, then come the
	 * remaining rows sorted by the toggle's mode. For example, alphabetic mode turns [C(none),
	 * B(none), D(ascending)] into [D, B, C]. An unknown order string (index -1) is treated as
	 * unsorted.
	 */
	private void updateTableInput() {
		final boolean alphabeticOrder = changeOrderBtn.getSelection();
		List checkedElems = new ArrayList();
		List noCheckedElems = new ArrayList();
		for (Iterator i = ((List<SortAttributeInfo>)viewer.getInput()).iterator(); i.hasNext();) {
			SortAttributeInfo info = (SortAttributeInfo)i.next();
			if (info.getOrderIndex() > 0)
				checkedElems.add(info);
			else
				noCheckedElems.add(info);
		}
		// A failing comparison is logged, and the rows are still shown in whatever order the list
		// then holds.
		try {
			Collections.sort(noCheckedElems, new Comparator<SortAttributeInfo>() {
				@Override
				public int compare(SortAttributeInfo sortAttr1, SortAttributeInfo sortAttr2) {
					if (alphabeticOrder) {
						ITableLabelProvider provider = (ITableLabelProvider)viewer.getLabelProvider();
						String s1 = provider.getColumnText(sortAttr1, 0);
						String s2 = provider.getColumnText(sortAttr2, 0);
						return s1.compareToIgnoreCase(s2);
					} else {
						return NavigationHelper.NavigatedAttributeInfo.compareNaturalAttributeOrder(sortAttr1.attribute, sortAttr2.attribute);
					}
				}});
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, e.getLocalizedMessage(), "com.cyderex.commons.mf.model");
		}
		checkedElems.addAll(noCheckedElems);
		viewer.setInput(checkedElems);
		// Stores the mode so that the next dialog opens with the toggle in the same state, which
		// fillHeaderComposite reads back.
		WRUIPlugin.getDefault().getPreferenceStore().setValue("ALPHABETIC_ORDER_SELECTION_DIALOG", alphabeticOrder);
		// The tooltip names the mode that the next click switches to.
		if (alphabeticOrder)
			changeOrderBtn.setToolTipText("Natural Order");
		else
			changeOrderBtn.setToolTipText("Alphabetic Order");
	}

	protected String getDescriptionDialog() {
		return "Choose sort attributes:";
	}

	/**
	 * Lays out a two-column header with the description label stretched and the sort-mode toggle
	 * on the right.
	 */
	protected void fillHeaderComposite(Composite parent) {
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		
		Label label = DialogUtils.createLabel(parent, getDescriptionDialog(), SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		
		// The stored preference sets the toggle's state before the listener is added, so opening
		// the dialog does not fire a re-sort here.
		changeOrderBtn = DialogUtils.createToggleButton(parent, "");
		changeOrderBtn.setSelection(WRUIPlugin.getDefault().getPreferenceStore().getBoolean("ALPHABETIC_ORDER_SELECTION_DIALOG"));
		changeOrderBtn.setImage(MFImages.get(MFImages.Key.ALPHABETIC_SORT));
	    gd = new GridData();
        changeOrderBtn.setLayoutData(gd);
        changeOrderBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateTableInput();
			}
		});
	}

	private Composite createSelectionComponent(Composite parent) {
        Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        selComponent.setLayout(layout);

        Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        comp.setLayoutData(gd);
        fillHeaderComposite(comp);
        
        // MULTI selection lets Up/Down move several rows at once.
        final Table table = DialogUtils.createTable(selComponent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        
        TableColumn column = null;
        int widthChars = 0;
        for (int c = 0; c < PROPERTY_NAMES.length; c++) {
            column = new TableColumn(table, SWT.LEFT, c);
            column.setText(PROPERTY_NAMES[c]);
            widthChars += PROPERTY_COLUMN_WIDTH[c];
            column.setWidth(convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[c]));
        }

        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace=true;
        gd.widthHint = convertWidthInCharsToPixels(widthChars);
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);
        
        this.viewer = new TableViewer(table);
        // There is one editor per column index: a text editor that is never activated because
        // canModify rejects the Attribute column, a read-only combo over ORDER_VALUES, and a
        // checkbox.
        final CellEditor editors[] = new CellEditor[PROPERTY_NAMES.length];
        editors[0] = new TextCellEditor(table);
        editors[1] = new MFComboBoxCellEditor(table, 
        		SortAttributeInfo.ORDER_VALUES, 
        		SWT.READ_ONLY);
        editors[2] = new CheckboxCellEditor(table);
        viewer.setColumnProperties(PROPERTY_NAMES);
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new ICellModifier() {
        	
			@Override
			public boolean canModify(Object element, String property) {
				return !PROPERTY_NAMES[0].equals(property);
			}
			
			@Override
			public Object getValue(Object element, String property) {
				// The combo editor works with an index into ORDER_VALUES, and the checkbox shows
				// true when the order is blank.
				if (element instanceof SortAttributeInfo) {
					SortAttributeInfo info = (SortAttributeInfo)element;
					if (PROPERTY_NAMES[1].equals(property))
						return info.getOrderIndex();
					if (PROPERTY_NAMES[2].equals(property))
						return StringUtils.isBlank(info.getOrder());
				}
				return "";
			}
			
			@Override
			public void modify(Object element, String property, Object value) {
				// For modify, JFace passes the TableItem rather than the element, so the element
				// is taken from getData.
				TableItem tableItem = (TableItem)element;
				Object data = tableItem.getData();
				if (data instanceof SortAttributeInfo) {
					SortAttributeInfo info = (SortAttributeInfo)data;
					if (PROPERTY_NAMES[1].equals(property)) {
						Integer newValue = (Integer)value;
						// The combo's index is mapped back to a string through ORDER_VALUES.
						info.setOrder(newValue);
					} else if (PROPERTY_NAMES[2].equals(property) && (Boolean)value)
						info.setOrder(0);
				}
				// Refreshing redraws the order text and the delete icon for the edited row.
				viewer.refresh(data);
			}
		});
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setInput(inputDialog);
        
        Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        buttonComposite.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonComposite.setLayout(layout);
        upButton = DialogUtils.createButton(buttonComposite, "Up");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        upButton.setLayoutData(gd);
        upButton.setEnabled(false);
        downButton = DialogUtils.createButton(buttonComposite, " Down ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        downButton.setLayoutData(gd);
        downButton.setEnabled(false);

        // Moves each selected row up one place. Scanning from index 1 downward lets a block of
        // adjacent selected rows shift together: [A, B, C] with B and C selected becomes [B, C,
        // A].
        DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
            public void run() {
                List elems = (List) viewer.getInput();
                List newElems = new ArrayList(elems);
                Set selection = new HashSet(((IStructuredSelection) viewer.getSelection()).toList());
                for (int i = 1, n = table.getItemCount(); i < n; i++) {
                    Object elem = newElems.get(i);
                    if (selection.contains(elem)) {
                        Object elem2 = newElems.get(i - 1);
                        newElems.set(i - 1, elem);
                        newElems.set(i, elem2);
                    }
                }
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });

        // Mirrors the Up move by scanning indices n-2 down to 0 and swapping each selected row
        // with the one below it: [A, B, C] with A and B selected becomes [C, A, B].
        DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
            public void run() {
                List elems = (List) viewer.getInput();
                List newElems = new ArrayList(elems);
                Set selection = new HashSet(((IStructuredSelection) viewer.getSelection()).toList());
                for (int n = table.getItemCount(), i = 1; i < n; i++) {
                    Object elem = newElems.get(n - i - 1);
                    if (selection.contains(elem)) {
                        Object elem2 = newElems.get(n - i);
                        newElems.set(n - i, elem);
                        newElems.set(n - i - 1, elem2);
                    }
                }
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });
        // After a drop the selected rows may now sit at the first or last position, so the move
        // buttons are checked again.
        StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener() {
			@Override
			public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
				super.drop(targetWidget, selection, viewer);
				updateMoveButtons(upButton, downButton, table);
			}
		});
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateMoveButtons(upButton, downButton, table);
            }
        });
        // Closes an active order combo editor when the table scrolls vertically; any failure while
        // doing so is ignored.
        table.getVerticalBar().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    ((ComboBoxCellEditor) editors[1]).deactivate();
                } catch (Throwable e1) {
                }
            }
        });
        // The help context id combines a fixed prefix with this class's simple name.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent, "com.cyderex.ide.ui." + getClass().getSimpleName());
        return selComponent;
    }

    /**
     * Up is disabled when the selection includes the first row and Down when it includes the last;
     * both are disabled when nothing is selected.
     */
    private void updateMoveButtons(Button _upButton, Button _downButton, Table table) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        if (selection.size() > 0) {
            _upButton.setEnabled(!selection.toList().contains(viewer.getElementAt(0)));
            _downButton.setEnabled(!selection.toList().contains(viewer.getElementAt(table.getItemCount() - 1)));
        } else {
            _upButton.setEnabled(false);
            _downButton.setEnabled(false);
        }
    }

    @Override
    protected void computeResult() {
        List intElemSels = this.getInitialElementSelections();
        if( intElemSels == null )
            intElemSels = new ArrayList();
        // Only rows with a non-empty order are kept, in table order, which is the sort priority
        // the user arranged.
        List<SortAttributeInfo> newElemSels = new ArrayList<SortAttributeInfo>();
        for (Iterator i = ((List<SortAttributeInfo>)viewer.getInput()).iterator(); i.hasNext();) {
        	SortAttributeInfo info = (SortAttributeInfo)i.next();
            if (info.hasOrder()) {
                newElemSels.add(info);
            }
        }
        setSelectionResult( newElemSels.toArray() );
    }

    protected void setInputElements( List newElems )
    {
        // A null list becomes an empty list, and before createSelectionComponent has built the
        // viewer the call does nothing.
        if( newElems == null )            newElems = Collections.EMPTY_LIST;
        if( this.viewer != null )       viewer.setInput(newElems);
    }

    protected List getInputElements() {
        // Returns a read-only view of the viewer's current input list.
        return Collections.unmodifiableList( (List) viewer.getInput() );
    }

    /**
     * Column 0 shows the ref resolved against the attribute's root element, together with the
     * attribute's icon. Column 1 shows the order text. Column 2 has no text and shows a delete
     * icon only when an order is set.
     */
    private final static class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
        public TableLabelProvider() { }
        
        @Override
        public String getColumnText(Object element, int columnIndex) {
        	SortAttributeInfo info = (SortAttributeInfo)element;
        	if (columnIndex == 0)
        		return WebMLElementLabelProvider.INSTANCE.getIdRefsValueAsText(info.attribute.getRootElement(), info.ref, null, true);
            if (columnIndex == 1)
                return StringUtils.defaultString(info.getOrder());
            return null;
        }

        
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
        	SortAttributeInfo info = (SortAttributeInfo)element;
        	if (columnIndex == 0)
        		return WebMLElementLabelProvider.INSTANCE.getImage(info.attribute);
            if (columnIndex == 2) {
                if (!StringUtils.isBlank(info.getOrder()))
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE);
            }
            return null;
        }
    }
}
