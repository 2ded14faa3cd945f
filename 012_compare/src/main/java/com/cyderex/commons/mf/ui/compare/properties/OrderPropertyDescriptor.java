/*
 * Shows an attribute's space-separated idrefs as an ordered table whose rows can be appended to
 * the other side, deleted, and reordered with Up/Down buttons or drag and drop when the side is
 * editable. Table actions never edit the model here: they call notifyPropertyButtonPerformed with
 * a ButtonCode and an argument. copyByInternalButton turns such a code and argument into a new
 * attribute value and an undo operation. updateControls rebuilds the rows from the primary element
 * and caches the secondary element's idrefs in secondaryIdRefs, which each Data row consults for
 * its append icon, tooltip and action. createControls must run once, before updateControls,
 * because it sets editableType and creates the viewer.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFCompareImages;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.dialogs.CustomTableToolTip;
import com.cyderex.commons.mf.ui.properties.AbstractGEFPropertySection;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class OrderPropertyDescriptor extends IdRefsPropertyDescriptor {
	
	// StructuredViewer#setColumnProperties takes an array of propertyNames; these property names
	// are needed by other methods.
	private static final String R2L_PROPERTY_NAME = "R2L";
	private static final String DELETE_PROPERTY_NAME = "DELETE";
	private static final String L2R_PROPERTY_NAME = "L2R";
	private static final String VALUE_PROPERTY_NAME = "VALUE";
	
	private enum ButtonCode {CHANGE_INPUT, APPEND_MISSING_IDREF, APPEND_ALL_MISSING_IDREFS};
	
	/**
	 * The array order fixes the column indices: R2L is 0, VALUE 1, DELETE 2 and L2R 3.
	 * TableLabelProvider's switch hard-codes 0, 2 and 3, so reordering this array also means
	 * changing that switch.
	 */
	private static final String[] PROPERTY_NAMES = new String[] {R2L_PROPERTY_NAME, VALUE_PROPERTY_NAME, DELETE_PROPERTY_NAME, L2R_PROPERTY_NAME};
	private Button upButton;
	private Button downButton;
	private ImageHyperlink appendAllBtnR2L;
	private ImageHyperlink appendAllBtnL2R;
	private TableViewer viewer;
	/**
	 * Set once by createControls and null before that, which isEditable treats as not editable.
	 */
	private MFContentMergeComposite.EditableType editableType;
	/**
	 * Rebuilt on each updateControls and read by every Data row through
	 * isContainedInSecondaryIdRefs, so the append icons only match the secondary element as of the
	 * last update.
	 */
	private final Set<String> secondaryIdRefs = new HashSet<String>();

	/**
	 * Class constructor
	 */
	public OrderPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}
	
	@Override
	public final Control createLabel(Composite parent, TabbedPropertySheetWidgetFactory toolkit, PropertyColorPainterHandler colorHandler) {
		return null;
	}
	
	@Override
	public Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit, PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton, MFContentMergeComposite.EditableType editableType) {
		// A second createControls call on the same instance fails this assertion, because the
		// viewer and button fields would otherwise be overwritten.
		Assert.isTrue(this.editableType == null,"editableType already set '"+this.editableType+"' to '"+editableType+"'");
		this.editableType = editableType;
		Composite comp = createGroup(parent, toolkit, getLabelText(), colorHandler);
		Composite mainComposite = DialogUtils.createComposite(comp, SWT.NONE);
		// Two columns when editable: the table area and the column holding the Up/Down buttons.
		GridLayout mainGridLayout = new GridLayout(isEditable() ? 2 : 1,false);
		mainGridLayout.marginWidth = 0;
		mainGridLayout.marginHeight = 0;
		mainGridLayout.horizontalSpacing = 0;
		mainGridLayout.verticalSpacing = 0;
		mainComposite.setLayout(mainGridLayout);
		mainComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		final Composite leftComposite = DialogUtils.createComposite(mainComposite, SWT.NONE);
		// One column for the table, plus one when an append-all link is shown beside it.
		GridLayout leftGridLayout = new GridLayout(1 + (showLeftButton || showRightButton ? 1 : 0),false);
		leftGridLayout.marginWidth = 0;
		leftGridLayout.marginHeight = 0;
		leftGridLayout.horizontalSpacing = 2;
		leftGridLayout.verticalSpacing = 0;
		leftComposite.setLayout(leftGridLayout);
		leftComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		// Created before the table so the right-to-left link is laid out to its left, while the
		// left-to-right link below is laid out after it.
		if (showRightButton) {
			appendAllBtnR2L = createAppendAllMissingIdRefsButton(MFCompareImages.Key.APPEND_DIFF_RIGHT_TO_LEFT, leftComposite, toolkit);
		}
		
		// SWT.MULTI lets several rows be selected at once; the Up/Down buttons then move all of
		// them in one step.
		Table table = toolkit.createTable(leftComposite, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setFont(parent.getFont());
		table.setLinesVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
		gridData.heightHint = DialogUtils.convertHeightInCharsToPixels(table, 6);
		table.setLayoutData(gridData);
		
		if (showLeftButton) {
			appendAllBtnL2R = createAppendAllMissingIdRefsButton(MFCompareImages.Key.APPEND_DIFF_LEFT_TO_RIGHT, leftComposite, toolkit);
		}
		
		final CellEditor[] editors = new CellEditor[PROPERTY_NAMES.length];
		TableColumn column = null;
		for (int c = 0; c < PROPERTY_NAMES.length; ++c) {
			String propName = PROPERTY_NAMES[c];
			column = new TableColumn(table, SWT.LEFT, c);
			column.setText(propName);
			
			// Stays -1 for a checkbox column whose action is not offered on this side; the tooltip
			// listener ignores columns of width 0 or less.
			int wc = -1;
			boolean propertyValue = false;
			if (R2L_PROPERTY_NAME.equals(propName)) {
				if (showRightButton){
					wc = 4;
					column.setToolTipText("Append missing reference");
				}
				
			} else if (L2R_PROPERTY_NAME.equals(propName)) {
				if (showLeftButton) {
					wc = 4;
					column.setToolTipText("Append missing reference");
				}
			} else if(DELETE_PROPERTY_NAME.equals(propName)) {
				if (isEditable()) {
					wc = 4;
					column.setToolTipText("Remove");
				}
			} else if (VALUE_PROPERTY_NAME.equals(propName)) {
				wc = 60;
				propertyValue = true;
			}
			column.setWidth(DialogUtils.convertWidthInCharsToPixels(parent, wc));
			// Only the VALUE column gets a text editor, and canModify blocks it; the checkbox
			// editors act as buttons that trigger modify on a click.
			editors[c] = propertyValue ? new TextCellEditor(table) : new CheckboxCellEditor(table);
		}
		
		/*
		 * Shows the column tooltip on each cell, except on the append cells of idrefs
		 * already contained in the secondary idrefs.
		 */
		CustomTableToolTip.setToolTip(table, new CustomTableToolTip.ToolTipListener() {
			@Override
			public boolean fillToolTipLabel(Label toolTipLabel, TableItem tableItem, TableColumn tableColumn, int columnIndex) {
				if (toolTipLabel == null || toolTipLabel.isDisposed() ||
					tableItem == null || tableItem.isDisposed() ||
					tableColumn == null || tableColumn.getWidth() <= 0) {
					return false;
				}
				
				String columnToolTip = tableColumn.getToolTipText();
				if (StringUtils.isBlank(columnToolTip)) {
					return false;
				}
				Data data = (Data)tableItem.getData();
				if (data == null) {
					return false;
				}
				
				// columnIndex maps straight into PROPERTY_NAMES because the columns were created
				// in that order.
				String propName = PROPERTY_NAMES[columnIndex];
				if ( (R2L_PROPERTY_NAME.equals(propName) || L2R_PROPERTY_NAME.equals(propName)) &&
					 (data.isContainedInSecondaryIdRefs()) )
				{
					// Nothing to append for this idref
					return false;
				}
					
				toolTipLabel.setText(columnToolTip);
				return true;
			}			
		});
					
		viewer = new TableViewer(table);
		table.setData(viewer);
		
		viewer.setColumnProperties(PROPERTY_NAMES);
		viewer.setCellEditors(editors);
		// Turns checkbox clicks into actions; the value from getValue is never used, since modify
		// looks only at the property name.
		viewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				// The value column is not editable
				return !VALUE_PROPERTY_NAME.equals(property);
			}

			@Override
			public Object getValue(Object _element, String property) {
				if (_element == null) return null;
				if (VALUE_PROPERTY_NAME.equals(property)) {
					return ((Data)_element).idRef;
				} else if (R2L_PROPERTY_NAME.equals(property)) {
					return Boolean.valueOf(true);
				} else if (L2R_PROPERTY_NAME.equals(property)) {
					return Boolean.valueOf(true);
				} else if (DELETE_PROPERTY_NAME.equals(property)) {
					return Boolean.valueOf(true);
				}
				return "";
			}

			@Override
			public void modify(Object _element, String property, Object value) {
				// JFace passes the TableItem here rather than the element, so the Data row is
				// unwrapped from it.
				TableItem tableItem = (TableItem)_element;
				Data data = (Data)tableItem.getData();
				
				
				if (R2L_PROPERTY_NAME.equals(property)) {
					appendData(data, false);
				} else if (L2R_PROPERTY_NAME.equals(property)) {
					appendData(data, true);
				} else if (DELETE_PROPERTY_NAME.equals(property)) {
					removeData(data);
				}
				// Only redraws the row; the model change is requested through a notification, not
				// applied to the table input here.
				viewer.refresh(data);
			
			}
			
		});
		
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		
		if (isEditable()) {
			/*
			 * The up/down buttons are created only if the property allows editing.
			 */
			Composite buttonComposite = DialogUtils.createComposite(mainComposite, SWT.NONE);
			GridData gd = new GridData(SWT.NONE, SWT.FILL, false, true);
			buttonComposite.setLayoutData(gd);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.marginRight = 2;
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
			
			DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					// One pass from index 1 downward in the list swaps each selected row with the
					// one above it, so adjacent selected rows move together. Example: [a,b,c] with
					// b and c selected: i=1 gives [b,a,c], then i=2 gives [b,c,a].
					List<Data> elems = (List<Data>)viewer.getInput();
					List<Data> newElems = new ArrayList<Data>(elems);
					Set<Data> selection = new HashSet<Data>(((IStructuredSelection)viewer.getSelection()).toList());
					// Equals the input size because ArrayContentProvider shows every element and
					// no filter is set.
					int n = table.getItemCount();
					for (int i = 1; i<n; ++i) {
						Data elem = newElems.get(i);
						if (selection.contains(elem)) {
							Data swapped = newElems.get(i-1);
							newElems.set(i-1,elem);
							newElems.set(i,swapped);
						}
					}
					// The viewer input is not replaced here; changeInput only notifies, so the new
					// order appears once the rows are rebuilt.
					changeInput(newElems);
				}
			});
			DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					List<Data> elems = (List<Data>)viewer.getInput();
					List<Data> newElems = new ArrayList<Data>(elems);
					Set<Data> selection = new HashSet<Data>(((IStructuredSelection)viewer.getSelection()).toList());
					int n = table.getItemCount();
					// Mirror of Up: walks from the second-to-last index back to 0, swapping each
					// selected row with the one below it. Example: [a,b,c] with a and b selected:
					// index 1 gives [a,c,b], then index 0 gives [c,a,b].
					for (int i = 1; i<n; ++i) {
						Data elem = newElems.get(n-i-1);
						if (selection.contains(elem)) {
							Data swapped = newElems.get(n-i);
							newElems.set(n-i,elem);
							newElems.set(n-i-1,swapped);
						}
					}
					changeInput(newElems);
				}
			});
			// The order produced by a drop is reported like an Up/Down move, through changeInput.
			StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener() {
				@SuppressWarnings("unchecked")
				@Override
				protected void setInputToViewer(List newElems, StructuredViewer structuredViewer) {
					changeInput((List<Data>)newElems);
				}
			});
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateMoveButtons(upButton, downButton);
				}
			});
		}
		
		// An empty starting input keeps getInput non-null for computeAllMissingIdRefs and the move
		// handlers before the first updateControls.
		viewer.setInput(createTableInput(null,null));
		
		return table;
	}
	
	/**
	 * The image key also sets the direction: APPEND_DIFF_LEFT_TO_RIGHT means leftToRight is true,
	 * and any other key means right to left.
	 */
	private final ImageHyperlink createAppendAllMissingIdRefsButton(final MFCompareImages.Key btnImgKey, Composite leftComposite, TabbedPropertySheetWidgetFactory widgetFactory) {
		final ImageHyperlink appendAllBtn = AbstractGEFPropertySection.createImageHyperlink(leftComposite,
																						    "Append all missing references",
																						    MFCompareImages.get(btnImgKey, true),
																						    MFCompareImages.get(btnImgKey, false),
																						    widgetFactory);
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, true);
		appendAllBtn.setLayoutData(gd);
		appendAllBtn.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				appendAllMissingIdRefs(btnImgKey == MFCompareImages.Key.APPEND_DIFF_LEFT_TO_RIGHT);
			}
		});
		
		return appendAllBtn;
	}
	
	@Override
	public final void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		// Cleared first, so with no secondary element the set stays empty and every row counts as
		// missing.
		secondaryIdRefs.clear();
		if (secondaryElem != null) {
			secondaryIdRefs.addAll(Arrays.asList(StringUtils.split(readValue(secondaryElem))));
		}
		// The selection is remembered by idref, because setInput below replaces every Data object
		// and Data has no equals. If an idref occurs twice, every row holding it is selected
		// again.
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		Set<String> selectedIdRefs = new HashSet<String>();
		for (Object obj : selection.toArray()) {
			Data data = (Data)obj;
			selectedIdRefs.add(data.idRef);
		}
		List<Data> input = createTableInput(elem, project);
		viewer.setInput(input);
		List<Data> dataToSelect = new ArrayList<Data>();
		for (Data _data : input) {
			if (selectedIdRefs.contains(_data.idRef)) {
				dataToSelect.add(_data);
			}
		}
		viewer.setSelection(new StructuredSelection(dataToSelect));
		updateMoveButtons(upButton, downButton);
		
		// Enable both appendAll buttons if exists at least one 'missing' idrefs (Data.isContainedInSecondaryIdRefs() = false)
		boolean enableAppendAllMissingIdRefs = !computeAllMissingIdRefs().isEmpty();
		
		if (appendAllBtnR2L != null) {
			appendAllBtnR2L.setEnabled(enableAppendAllMissingIdRefs);
		}
		if (appendAllBtnL2R != null) {
			appendAllBtnL2R.setEnabled(enableAppendAllMissingIdRefs);
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names. Up is disabled while the first row is
	 * selected and Down while the last row is, because those rows cannot move any further.
	 */
	private void updateMoveButtons(Button upButton, Button downButton) {
		// If the property doesn't allow editing, the up/down buttons are null.
		if (!isEditable()) return;
		
		Table table = viewer.getTable();
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		if (selection.size() > 0) {
			upButton.setEnabled(!selection.toList().contains(viewer.getElementAt(0)));
			downButton.setEnabled(!selection.toList().contains(viewer.getElementAt(table.getItemCount() -1 )));
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}
	
	private boolean isEditable() {
		// A null editableType, before createControls, counts as not editable.
		boolean editable = editableType != null && 
			   editableType != MFContentMergeComposite.EditableType.NO_EDITABLE_AS_ANCESTOR && 
			   editableType != MFContentMergeComposite.EditableType.NO_EDITABLE_AS_LEFT &&
			   editableType != MFContentMergeComposite.EditableType.NO_EDITABLE_AS_RIGHT;
		isEnabled();
		return editable;
	}
	
	/**
	 * Removes the Data object from the table input, and notifies table modification.
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	private void removeData(Data data) {
		// The input is copied because createTableInput returns an unmodifiable list. remove drops
		// the first element equal to data, which for Data means the same object.
		List<Data> newElems = new ArrayList<Data>((List<Data>)viewer.getInput());
		if (data != null && newElems.contains(data)) {
			newElems.remove(data);
			changeInput(newElems);
		}
	}
	
	/**
	 * Notifies a new order or a removal of the idrefs through notifyPropertyButtonPerformed,
	 * if the property is editable.
	 * @param newElems
	 */
	private void changeInput(List<Data> newElems) {
		// On a read-only side, moves and deletions are silently ignored.
		if (!isEditable()) return;
		// The third argument is true only when editableType is EDITABLE_AS_LEFT.
		notifyPropertyButtonPerformed(ButtonCode.CHANGE_INPUT, newElems, editableType == MFContentMergeComposite.EditableType.EDITABLE_AS_LEFT);
	}
	
	/**
	 * Notifies the append of the idref of the given data to the secondary idrefs,
	 * unless it is already contained there.
	 * @param data
	 */
	private void appendData(Data data, boolean leftToRight) {
		// An idref the secondary side already holds is not appended again.
		if (data.isContainedInSecondaryIdRefs()) return;
		notifyPropertyButtonPerformed(ButtonCode.APPEND_MISSING_IDREF, data, leftToRight);
	}
	
	/**
	 * Collects the data of the table input whose idref is missing in the secondary idrefs.
	 */
	@SuppressWarnings("unchecked")
	private List<Data> computeAllMissingIdRefs() {
		List<Data> missingDatas = new ArrayList<Data>();
		// The input is always a List of Data, either from createTableInput or from the empty list
		// set in createControls.
		for (Object obj : (List<Data>)viewer.getInput()) {
			Data data = (Data)obj;
			if (!data.isContainedInSecondaryIdRefs()) {
				missingDatas.add(data);
			}
		}
		return missingDatas;
	}
	
	/**
	 * Notifies the append of all missing ids to the secondary idrefs in the given direction.
	 */
	private void appendAllMissingIdRefs(boolean leftToRight) {
		List<Data> missingDatas = computeAllMissingIdRefs();
		if (missingDatas == null || missingDatas.isEmpty()) return;
		notifyPropertyButtonPerformed(ButtonCode.APPEND_ALL_MISSING_IDREFS, missingDatas, leftToRight);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public UndoManager.CompoundOperation copyByInternalButton(IMFElement primaryElem, IProject primaryProject, 
				 			   					  IMFElement secondaryElem, IProject secondaryProject, 
				 			   					  Object buttonCode, Object argument) 
	{
		// Returns null when nothing changes: a missing target element, an unknown code, an idref
		// already present, or a new value equal to the old one.
		UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();
		UndoManager.Operation op = null;
		String oldValue = null, newValue = null;
		MFElement targetElement = null;

		// Identification of the target element. 
		
		if (buttonCode == ButtonCode.CHANGE_INPUT) {
			// Idrefs position is changed by drag&drop, deletion, up or down movements.
			// The edited attribute is the primary idrefs attribute
			targetElement = (MFElement)primaryElem;
			// Without a primary element there is nothing to reorder.
			if (targetElement == null) return null;
			oldValue = readValue(primaryElem);
			List<Data> newElems = (List<Data>)argument;
			StringBuffer sb = new StringBuffer();
			for (Data _data : newElems) {
				sb.append(_data.idRef+" ");
			}
			// Joined with single spaces, so [a,b,c] becomes "a b c" and an empty list becomes "".
			newValue = sb.toString().trim();
			
		} else if (buttonCode == ButtonCode.APPEND_MISSING_IDREF) {
			// A single missing id is appended.
			// The edited attribute is the secondary idrefs attribute
			Data _data = (Data)argument;
			targetElement = (MFElement)secondaryElem;
			if (targetElement == null) return null;
			oldValue = readValue(secondaryElem);
			// The check uses the secondary element's current value, not the cached
			// secondaryIdRefs, so a stale cache cannot cause a duplicate.
			if (ArrayUtils.contains(StringUtils.split(oldValue), _data.idRef)) return null;
			// Example: "x y" plus "z" gives "x y z"; an empty old value gives " z", which the trim
			// turns into "z".
			newValue = (oldValue + " " + _data.idRef).trim();
	
		} else if (buttonCode == ButtonCode.APPEND_ALL_MISSING_IDREFS) {
			// All the missing ids are appended.
			// The edited attribute is the secondary idrefs attribute
			List<Data> missingDatas = (List<Data>)argument;
			targetElement = (MFElement)secondaryElem;
			if (targetElement == null) return null;
			oldValue = readValue(secondaryElem);
			// Existing ids keep their order, and missing ones are added in table order, skipping
			// repeats both from the old value and from within missingDatas.
			List<String> list = new ArrayList<String>(Arrays.asList(StringUtils.split(oldValue)));
			for (Data _data : missingDatas) {
				if (!list.contains(_data.idRef)) {
					list.add(_data.idRef);
				}
			}
			newValue = StringUtils.join(list, " ").trim();
			
			
		} else return null; // Unknown button code
		
		// writeValue changes the attribute at once and returns the undo record; equal strings skip
		// both.
		if (!oldValue.equals(newValue)) {
			op = writeValue(targetElement, newValue, oldValue);
			if (op != null) {
				compOp.add(op);
			}
		}
		return (compOp != null && !compOp.isEmpty()) ? compOp : null;
	}
	
	/**
	 * The list is unmodifiable, so every move or removal first copies it.
	 */
	private final List<Data> createTableInput(IMFElement element, IProject project) {
		List<Data> list = new ArrayList<Data>();
		if (element != null) {
			IMFRootElement rootElement = element.getRootElement();
			// Each whitespace-separated token becomes one row, with duplicates kept; with a null
			// element the table stays empty.
			for (String idRef : StringUtils.split(getIdRefs(element, project))) {
				list.add(new Data(idRef, rootElement, project));
			}
		}
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * One table row for one occurrence of an idref. It has no equals or hashCode, so two rows with
	 * the same idref are still different elements.
	 */
	protected class Data {
		public final IProject project;
		public final IMFRootElement rootElement;
		public final String idRef;
		public Data(String idRef, IMFRootElement rootElement, IProject project) {
			this.idRef = idRef;
			this.rootElement = rootElement;
			this.project = project;
		}
		public boolean isContainedInSecondaryIdRefs() {
			return secondaryIdRefs.contains(idRef);
		}
		public String toString() {
			return new StringBuilder(Data.class.getSimpleName()).append("[")
																.append(idRef)
																.append("]@")
																.append(rootElement != null ? rootElement.hashCode() : null)
																.toString();
		}
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Only the VALUE column shows text; the other columns show icons only.
			if (columnIndex != ArrayUtils.indexOf(PROPERTY_NAMES, VALUE_PROPERTY_NAME)) {
				return "";
			}
			return OrderPropertyDescriptor.this.getColumnText((Data)element);
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			Data data = (Data)element;
			switch (columnIndex) {
				case 0: // R2L
					// If the id is contained in the secondary idrefs list, avoid showing the icon

					if (data.isContainedInSecondaryIdRefs()) return null;
					return MFCompareImages.get(MFCompareImages.Key.APPEND_DIFF_RIGHT_TO_LEFT, true);

				case 2: // DELETE
					// The delete icon is shown on every row; on a read-only side its column is
					// given no width.
					return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE");
					
				case 3: // L2R
					// If the id is contained in the secondary idrefs list, avoid showing the icon
					if (data.isContainedInSecondaryIdRefs()) return null;
					return MFCompareImages.get(MFCompareImages.Key.APPEND_DIFF_LEFT_TO_RIGHT, true);
			}
			return null;
		}
	}
	
	protected String readValue(IMFElement elem) {
		// Reads the attribute named by getId() through valueOf with an '@' prefix and trims the
		// result, so surrounding whitespace never counts as a change.
		return elem.valueOf('@' + getId()).trim();
	}
	
	protected UndoManager.Operation writeValue(MFElement elem, String newValue, String oldValue) {
		// The attribute is changed immediately; the returned operation keeps both values so the
		// change can be undone.
		elem.setAttribute(getId(), newValue);
		UndoManager.Operation op = UndoManager.Factory.getChangeAttributeOperation(elem, getId(), newValue, oldValue);
		
		return op;
	}
	
	protected String getColumnText(Data data) {
		// Example: a label "Name" for id "a1" gives "Name [a1]"; an empty or null label gives "-
		// [a1]".
		return StringUtils.defaultIfEmpty(getCompareManager().getCompareLabelProvider().getTextByIdRef(data.rootElement, data.idRef, data.project), "-") + " [" + data.idRef + "]";
	}
}
