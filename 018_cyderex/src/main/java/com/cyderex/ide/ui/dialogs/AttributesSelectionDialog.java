/*
 * Presents a checked-list dialog for picking navigated attributes, optionally extended with
 * Aggregate and delete columns, an Import button fed by a tree content provider, and a Derive
 * button. The header's toggle button stores the alphabetic-or-natural order choice in the plugin
 * preference store. updateTableInput then rebuilds the list with checked rows first and the rest
 * sorted by the label provider's comparator, which reads that same preference on every compare.
 * Cell editing goes through a cell modifier that maps combo positions to the row's
 * availableAggregates and removes imported rows on delete. getNavigatedAttribute opens a tree
 * selection dialog over an ExtraAttributesProvider and returns the chosen infos as getCopy
 * results.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.CheckedListSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.NavigationHelper.Aggregate;
import com.cyderex.ide.core.NavigationHelper.INavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfo;
import com.cyderex.ide.core.NavigationHelper.NavigatedAttributeInfoContainer;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class AttributesSelectionDialog extends
		CheckedListSelectionDialog<NavigationHelper.NavigatedAttributeInfo> {
	
	/**
	 * Preference key shared by the toggle button, updateTableInput and internalComparator; true
	 * means alphabetic order, false means entity id then index.
	 */
	public static final String ALPHABETIC_ORDER_SELECTION_DIALOG = "ALPHABETIC_ORDER_SELECTION_DIALOG"; //$NON-NLS-1$
	
	/**
	 * Null when importing is off; then createDialogArea adds no columns or editors, no Import
	 * button is created, and the label provider folds the aggregate into the first column instead.
	 */
	private final ExtraAttributesProvider extraAttributesProvider;
	/**
	 * Null hides the Derive button; otherwise it is passed as given to runDeriveAttributeButton.
	 */
	private final IEntity entityOfAttributesToDerive;
	/**
	 * Used only as the argument of runDeriveAttributeButton; the rows actually on screen are read
	 * back from the viewer input.
	 */
	private final List<NavigatedAttributeInfo> dialogInput;
	/**
	 * Kept as a field because updateTableInput sorts with its internalComparator.
	 */
	private final NavigatedAttributeLabelProvider navigatedAttributeLabelProvider;
	/**
	 * Created in fillHeaderComposite; updateTableInput dereferences it, so the header has to be
	 * built before that method first runs.
	 */
	private Button changeOrderBtn;

	/**
	 * Ordinal matches the cell editor array index and the label provider's column index; name() is
	 * used as the viewer's column property.
	 */
	private static enum PropertyColumn {
		ATTRIBUTES("Attribute"),//$NON-NLS-1$
		AGGREGATE("Aggregate"),//$NON-NLS-1$
		DELETE("");//$NON-NLS-1$

		public final String label;

		PropertyColumn(String label) {
			this.label = label;
		}
	}

	public AttributesSelectionDialog(Shell parent,
			List<NavigatedAttributeInfo> dialogInput,
			ExtraAttributesProvider extraAttributesProvider, IEntity entityOfAttributesToDerive) {
		super(parent, dialogInput, WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH + 6, true);
		this.dialogInput = dialogInput;
		this.extraAttributesProvider = extraAttributesProvider;
		this.entityOfAttributesToDerive = entityOfAttributesToDerive;
		// The flag is true exactly when there is no provider, because then the table has no
		// Aggregate column to show the aggregate in.
		this.navigatedAttributeLabelProvider = new NavigatedAttributeLabelProvider(this.extraAttributesProvider == null);
		super.setLabelProvider(this.navigatedAttributeLabelProvider);
	}
	
	/**
	 * Overridden only to mark it deprecated: the constructor installs its own
	 * NavigatedAttributeLabelProvider, and updateTableInput keeps sorting with that instance's
	 * comparator even if another provider is set here.
	 */
	@Deprecated
	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		super.setLabelProvider(labelProvider);
	}
	
	/**
	 * Orders by entityId first and by index within the same entity. Example: ids "a" and "b" give
	 * a negative result from compareTo; two "a" rows with index 3 and 5 give 3 - 5 = -2, so index
	 * 3 comes first. navAttr1.entityId must be non-null, since equals is called on it.
	 */
	public static final int compareNaturalNavigatedAttributeOrder(NavigatedAttributeInfo navAttr1, NavigatedAttributeInfo navAttr2) {
		String entityId1 = navAttr1.entityId;
		String entityId2 = navAttr2.entityId;
		if (!entityId1.equals(entityId2)) {
			return entityId1.compareTo(entityId2);
		}
		
		return navAttr1.index - navAttr2.index;
	}
	
	/**
	 * The preference is written before sorting because internalComparator reads it during the
	 * sort; reversing the two steps would sort by the previous order. Checked rows keep their
	 * current relative order at the top and only unchecked rows are re-sorted.
	 */
	private void updateTableInput() {
		// Update the alphabetic order option
		boolean alphabeticOrder = changeOrderBtn.getSelection();
		WRUIPlugin.getDefault().getPreferenceStore().setValue(ALPHABETIC_ORDER_SELECTION_DIALOG, alphabeticOrder);
		
		CheckboxTableViewer viewer = getViewer();
		List<NavigatedAttributeInfo> checkedElems = new ArrayList<NavigatedAttributeInfo>();
		for (Object obj : viewer.getCheckedElements()) {
			checkedElems.add((NavigatedAttributeInfo) obj);
		}
		List<NavigatedAttributeInfo> newElems = new ArrayList<NavigatedAttributeInfo>(checkedElems);
		
		// The viewer input is treated as a List of NavigatedAttributeInfo; removeAll matches rows
		// by equals, so an unchecked row equal to a checked one is dropped from this part.
		List<NavigatedAttributeInfo> noCheckedElems = new ArrayList(((List) viewer.getInput()));
		noCheckedElems.removeAll(newElems);
		// A failure inside the comparator is logged and leaves the unchecked rows in their
		// previous order instead of aborting the rebuild.
		try {
			Collections.sort(noCheckedElems, navigatedAttributeLabelProvider.internalComparator);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, e.getLocalizedMessage(), "com.cyderex.commons.mf.model"); //$NON-NLS-1$
		}
		newElems.addAll(noCheckedElems);

		setInputElements(newElems);
		// Check states are reapplied by element after the new input is set; when nothing was
		// checked the call is skipped.
		if (!checkedElems.isEmpty()) {
			viewer.setCheckedElements(checkedElems.toArray());
		}
		
		// Clears the provider's cached roots and children and reloads them from the master entity,
		// sorted with its own comparator, so the import tree follows the newly chosen order too.
		if (extraAttributesProvider != null) {
			extraAttributesProvider.reset();
		}
		
		// The tooltip names the order that the next click switches to, not the one now shown.
		if (alphabeticOrder) {
			changeOrderBtn.setToolTipText("Natural Order"); //$NON-NLS-1$
		} else {
			changeOrderBtn.setToolTipText("Alphabetic Order"); //$NON-NLS-1$
		}
	}

	/**
	 * Columns, editors and the cell modifier are added only when importing is enabled; either way
	 * the method ends with updateTableInput, which sorts the initial content and, with a provider,
	 * loads its roots.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Control area = super.createDialogArea(parent);
		if (extraAttributesProvider != null) {
			final CheckboxTableViewer viewer = getViewer();
			final Table table = viewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);

			final TableColumn attributesTableColumn = new TableColumn(table,
					SWT.NONE);
			attributesTableColumn.setText(PropertyColumn.ATTRIBUTES.label);
			attributesTableColumn.setResizable(true);
			attributesTableColumn.setMoveable(false);
			attributesTableColumn
					.setWidth(convertWidthInCharsToPixels(SortAttributesSelectionDialog.PROPERTY_COLUMN_WIDTH[0]));

			final TableColumn aggregateTableColumn = new TableColumn(table,
					SWT.NONE);
			aggregateTableColumn.setText(PropertyColumn.AGGREGATE.label);
			aggregateTableColumn.setResizable(true);
			aggregateTableColumn.setMoveable(false);
			aggregateTableColumn.setWidth(convertWidthInCharsToPixels(32));

			final TableColumn deleteTableColumn = new TableColumn(table,
					SWT.NONE);
			deleteTableColumn.setText(PropertyColumn.DELETE.label);
			deleteTableColumn.setResizable(true);
			deleteTableColumn.setMoveable(false);
			deleteTableColumn.setWidth(convertWidthInCharsToPixels(4));

			// The cast assumes the parent already gave the table GridData; its height hint is kept
			// while the width hint grows to the sum of the three column widths.
			final GridData gdOld = (GridData) table.getLayoutData();

			final GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.widthHint = attributesTableColumn.getWidth()
					+ aggregateTableColumn.getWidth()
					+ deleteTableColumn.getWidth();
			gd.heightHint = gdOld.heightHint;
			table.setLayoutData(gd);

			// Indexed by PropertyColumn ordinal; the null at index 0 keeps attribute names
			// read-only.
			CellEditor[] editors = new CellEditor[PropertyColumn.values().length];

			// Attribute name
			editors[0] = null;

			// Aggregate
			editors[1] = new MFComboBoxCellEditor(table, new String[] {}, SWT.READ_ONLY, true) {

				// Returns the one selected row, or null when the selection is empty, holds several
				// rows, or is not a NavigatedAttributeInfo.
				protected final NavigatedAttributeInfo getSelectedNavigatedAttributeInfo() {
					final IStructuredSelection structuredSelection = (IStructuredSelection) viewer
							.getSelection();
					if (structuredSelection == null
							|| structuredSelection.size() != 1) {
						return null;
					}

					Object obj = structuredSelection.getFirstElement();
					if (!(obj instanceof NavigatedAttributeInfo)) {
						return null;
					}
					return (NavigatedAttributeInfo) obj;
				}

				// Falls back to NavigationHelper.AGGREGATE_TYPE_NONE when no single row is
				// selected, so the combo still gets a non-null item list.
				private NavigationHelper.Aggregate[] getAvailableAggregates() {
					final NavigatedAttributeInfo selectedNavigatedAttributeInfo = getSelectedNavigatedAttributeInfo();
					if (selectedNavigatedAttributeInfo != null) {
						return selectedNavigatedAttributeInfo.availableAggregates;
					} else {
						return NavigationHelper.AGGREGATE_TYPE_NONE;
					}
				}

				// Items are reloaded from the selected row on every activation because rows can
				// offer different aggregates; combo positions then line up with that row's
				// availableAggregates. Example: availableAggregates of length 3 with the third one
				// set makes getValue return 2, and choosing position 0 makes modify store
				// availableAggregates[0].
				@Override
				public void activate() {
					final NavigationHelper.Aggregate[] availableAggregates = getAvailableAggregates();
					String[] items = new String[availableAggregates.length];
					for (int i = 0; i < availableAggregates.length; i++) {
						items[i] = availableAggregates[i].label;
					}
					this.setItems(items);
					super.activate();
				};

			};

			// Delete
			editors[2] = new CheckboxCellEditor(table);

			// canModify, getValue and modify compare the property argument against these enum
			// names.
			viewer.setColumnProperties(new String[] {
					PropertyColumn.ATTRIBUTES.name(),
					PropertyColumn.AGGREGATE.name(),
					PropertyColumn.DELETE.name() });
			viewer.setCellEditors(editors);

			viewer.setCellModifier(new ICellModifier() {

				// Only imported rows can be deleted, and the Aggregate column is editable only
				// when the row offers at least one aggregate; the attribute column and any
				// non-NavigatedAttributeInfo element are never editable.
				public boolean canModify(Object element, String property) {
					if (!(element instanceof NavigatedAttributeInfo)) {
						return false;
					}
					NavigatedAttributeInfo info = (NavigatedAttributeInfo) element;

					if (PropertyColumn.DELETE.name().equals(property)) {
						return canBeDelete(info);
					} else if (PropertyColumn.AGGREGATE.name().equals(property)) {
						if (info.availableAggregates != null
								&& info.availableAggregates.length > 0) {
							return true;
						}
					}
					return false;
				}

				// The aggregate value is the position in this row's availableAggregates, with the
				// default used when none is set. DELETE always reports true, so any click on the checkbox
				// reaches modify.
				public Object getValue(Object element, String property) {
					if (element instanceof NavigatedAttributeInfo) {
						NavigatedAttributeInfo info = (NavigatedAttributeInfo) element;
						if (PropertyColumn.AGGREGATE.name().equals(property)) {
							Aggregate aggregate = info.getAggregate();
							if (aggregate == null) {
								aggregate = info.getDefaultAggregate();
							}
							return ArrayUtils.indexOf(
									info.availableAggregates,
									aggregate);
						} else if (PropertyColumn.DELETE.name().equals(
								property)) {
							return true;
						}
					}
					return ""; //$NON-NLS-1$
				}

				// The viewer passes the TableItem here rather than the model element, so the row
				// object is read from its data and anything else is ignored.
				public void modify(Object element, String property, Object value) {
					TableItem tableItem = (TableItem) element;
					Object data = tableItem.getData();
					if (!(data instanceof NavigatedAttributeInfo)) {
						return;
					}
					NavigatedAttributeInfo info = (NavigatedAttributeInfo) data;

					if (PropertyColumn.DELETE.name().equals(property)) {
						// canModify is checked again so a non-imported row is never removed; the
						// row is dropped from a new list built from the input, and that list
						// becomes the input.
						if (!canModify(info, property)) {
							return;
						}
						List<NavigatedAttributeInfo> newInput = new ArrayList<NavigatedAttributeInfo>(
								(List<NavigatedAttributeInfo>) viewer
										.getInput());
						newInput.remove(info);
						setInputElements(newInput);
					} else if (PropertyColumn.AGGREGATE.name()
							.equals(property)) {
						// An index outside the row's aggregates, such as -1 when the combo has no
						// selection, falls back to the default aggregate; any failure, including a
						// value that is not an Integer, is logged and the aggregate stays as it
						// was.
						try {
							final Integer newIndex = (Integer) value;
							final Aggregate aggregate;
							if (newIndex >= 0
									&& newIndex < info.availableAggregates.length) {
								aggregate = info.availableAggregates[newIndex];
							} else {
								aggregate = info.getDefaultAggregate();
							}
							info.setAggregate(aggregate);
						} catch (Throwable exception) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
						}
					}
					// Refreshes the edited row so its Attribute and Aggregate labels show the new
					// state.
					viewer.refresh(data);
				}
			});
		}

		updateTableInput();

		return area;
	}

	/**
	 * Full-row selection lets a click in any column select the whole row, which the aggregate
	 * editor needs in order to find the single selected row.
	 */
	@Override
	protected int computeTableStyle() {
		return super.computeTableStyle() | SWT.FULL_SELECTION;
	}
	
	/**
	 * Lays out the description label across the width with the order toggle at the right; the
	 * toggle starts from the saved preference and each click runs updateTableInput.
	 */
	protected void fillHeaderComposite(Composite parent) {
		GridLayout gl;
		parent.setLayout(gl = new GridLayout());
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;

		Label label = DialogUtils.createLabel(parent, getDescription(),
				SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		
		changeOrderBtn = DialogUtils.createToggleButton(parent, "");
		boolean alphabeticOrder = WRUIPlugin.getDefault().getPreferenceStore().getBoolean(AttributesSelectionDialog.ALPHABETIC_ORDER_SELECTION_DIALOG);
		changeOrderBtn.setSelection(alphabeticOrder);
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
	
	/**
	 * Import exists only with an extra-attributes provider; hasChildren answers true for the root,
	 * so with a provider the button is enabled. Derive exists only when an entity was given, and
	 * any exception from runDeriveAttributeButton is logged rather than propagated.
	 */
	protected void addExtraButtons(Composite buttonComposite) {
		if (this.extraAttributesProvider != null) {
			Button importAttributeButton = DialogUtils.createButton(
					buttonComposite, "Import..."); //$NON-NLS-1$
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			importAttributeButton.setLayoutData(gd);
			importAttributeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					importAttribute();
				}
			});
			importAttributeButton
					.setEnabled(this.extraAttributesProvider
							.hasChildren(this.extraAttributesProvider.getRoot()));
		}
		if (this.entityOfAttributesToDerive != null) {
			Button deriveAttributeButton = DialogUtils.createButton(
					buttonComposite, "Derive..."); //$NON-NLS-1$
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.verticalAlignment = GridData.BEGINNING;
			deriveAttributeButton.setLayoutData(gd);
			deriveAttributeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						runDeriveAttributeButton(entityOfAttributesToDerive, dialogInput);
					} catch (Throwable exception) {
						WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui"); //$NON-NLS-1$
					}
				}
			});
			deriveAttributeButton.setEnabled(true);			
		}
	}

	protected void runDeriveAttributeButton(IEntity entityOfAttributesToDerive, List<NavigatedAttributeInfo> dialogInput) {
		throw new RuntimeException("Unimplemented method"); //$NON-NLS-1$
	}

	/**
	 * Chosen attributes are appended after the current rows and checked, keeping existing checks;
	 * on cancel or an empty choice the table is left untouched.
	 */
	private void importAttribute() {
		final List<NavigatedAttributeInfo> navAttrs = getNavigatedAttribute(
				this.getShell(), this.extraAttributesProvider, true);
		if (navAttrs == null || navAttrs.isEmpty()) {
			return;
		}
		final List<NavigatedAttributeInfo> newElems = new ArrayList<NavigatedAttributeInfo>(
				getInputElements());
		newElems.addAll(navAttrs);
		setInputElements(newElems);

		final List<NavigatedAttributeInfo> newCheckedElements = new ArrayList<NavigatedAttributeInfo>(
				getCheckedElements());
		newCheckedElements.addAll(navAttrs);
		setCheckedElements(newCheckedElements);
	}

	/**
	 * Returns null when there is no provider, when the dialog is cancelled, or when no chosen item
	 * is a NavigatedAttributeInfo; otherwise returns the getCopy result of each chosen item in
	 * selection order.
	 */
	public static List<NavigatedAttributeInfo> getNavigatedAttribute(
			Shell shell,
			ExtraAttributesProvider extraAttributesProvider,
			boolean multiSelection) {
		if (extraAttributesProvider == null) {
			return null;
		}
		final NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				shell, "Import Attribute", "Choose an attribute:", //$NON-NLS-1$ //$NON-NLS-2$
				NavigatedTreeAttributeLabelProvider.INSTANCE, extraAttributesProvider,
				extraAttributesProvider.getRoot(), null, 
				multiSelection);
		selDialog.setHelpContextId("com.cyderex.ide.ui.ImportAttributeSelectionDialog");			 //$NON-NLS-1$
		selDialog.setWidthChars(100);
		selDialog.setAutoExpandLevel(false);
		selDialog.setEnableComparator(false);
		// OK is allowed only while at least one item is selected and every selected item is a
		// NavigatedAttributeInfo, so containers or other nodes make the selection invalid.
		selDialog.setSelectionValidation(new Predicate() {
			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					final IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() > 0) {
						for (Object obj : sSel.toArray()) {
							if (!(obj instanceof NavigatedAttributeInfo)) {
								return false;
							}
						}
						return true;
					}
				}
				return false;
			}
		});
		if (selDialog.open() == MessageDialog.OK) {
			Object[] res = selDialog.getResult();
			if ((res != null) && (res.length > 0)) {

				List<NavigatedAttributeInfo> infoList = new ArrayList<NavigatedAttributeInfo>();
				for (Object obj : res) {
					if (obj instanceof NavigatedAttributeInfo) {
						NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo) obj;
						navigatedAttributeInfo = navigatedAttributeInfo.getCopy();
						infoList.add(navigatedAttributeInfo);
					}
				}
				if (!infoList.isEmpty()) {
					return infoList;
				}
			}
		}
		return null;
	}

	/**
	 * Tree content for the import dialog. The root is the roots list object itself, recognised by
	 * identity, and the constructor leaves it empty, so reset has to run before the tree shows
	 * anything. Children of each node are computed once, de-duplicated by id, sorted, and cached
	 * in childrenMap until reset or dispose.
	 */
	public static final class ExtraAttributesProvider implements
			ITreeContentProvider {

		private final List<NavigationHelper.INavigatedAttributeInfo> roots = new ArrayList<INavigatedAttributeInfo>();
		private final Map<Object, Object[]> childrenMap = new HashMap<Object, Object[]>();
		private final Comparator<NavigationHelper.INavigatedAttributeInfo> childrenComparator;
		private final IEntity masterEntity;
		private final boolean includeDerived;
		private final boolean enabledImportExtraAttributes;

		public ExtraAttributesProvider(IEntity masterEntity,
				boolean includeDerived, boolean enabledImportExtraAttributes) {
			// Only the comparator of a fresh label provider is kept; it reads the order preference
			// at each compare, so later toggles take effect after reset re-sorts.
			childrenComparator = new NavigatedAttributeLabelProvider(
					!enabledImportExtraAttributes).internalComparator;
			this.masterEntity = masterEntity;
			this.includeDerived = includeDerived;
			this.enabledImportExtraAttributes = enabledImportExtraAttributes;
		}

		/**
		 * Empties both caches before loading, so repeated calls replace the roots rather than
		 * adding to them and stale child arrays are recomputed.
		 */
		public void reset() {
			roots.clear();
			childrenMap.clear();
			List<INavigatedAttributeInfo> children = NavigatedAttributeInfo
					.getNavigatedAttributeInfoContainer(masterEntity,
							includeDerived, enabledImportExtraAttributes, true)
					.getChildren();
			roots.addAll(children);
			Collections.sort(roots, childrenComparator);
		}

		public Object getRoot() {
			return roots;
		}

		/**
		 * Children are de-duplicated by getId keeping the first one seen. Example: children with
		 * ids x, y, x yield x and y. Returns null for anything that is neither the root nor an
		 * INavigatedAttributeInfo.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement == getRoot()) {
				return roots.toArray();
			}
			if (parentElement instanceof INavigatedAttributeInfo) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) parentElement;
				Object[] children = childrenMap.get(n);
				if (children == null) {
					List<INavigatedAttributeInfo> childrenList = new ArrayList<INavigatedAttributeInfo>();
					Set<String> usedIds = new HashSet<String>();
					for (INavigatedAttributeInfo navigatedAttributeInfo : n
							.getChildren()) {
						String id = navigatedAttributeInfo.getId();
						if (!usedIds.contains(id)) {
							childrenList.add(navigatedAttributeInfo);
							usedIds.add(id);
						}
					}
					Collections.sort(childrenList, childrenComparator);
					children = childrenList.toArray();
					childrenMap.put(n, children);
				}
				return children;
			}
			return null;
		}

		/**
		 * Top-level nodes report the root list as their parent so the tree can walk back up to its
		 * input; other nodes use their own getParent.
		 */
		public Object getParent(Object element) {
			if (roots.contains(element)) {
				return getRoot();
			}
			if (element instanceof INavigatedAttributeInfo) {
				return ((INavigatedAttributeInfo) element)
						.getParent();
			}
			return null;
		}

		/**
		 * Only the root and containers are expandable; plain attribute infos show as leaves even
		 * if their getChildren returns entries.
		 */
		public boolean hasChildren(Object element) {
			if (element == getRoot()
					|| element instanceof NavigatedAttributeInfoContainer) {
				return true;
			}
			return false;
		}

		/**
		 * The tree input is expected to be the list returned by getRoot, which getChildren
		 * recognises by identity.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
			childrenMap.clear();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Only imported rows can be deleted; null gives false.
	 */
	private static final boolean canBeDelete(NavigatedAttributeInfo navAttrInfo) {
		if (navAttrInfo != null && navAttrInfo.isImported()) {
			return true;
		}
		return false;
	}

	/**
	 * Column 0 shows the full id-ref text, wrapped with the aggregate label when the aggregate
	 * goes in the first column; column 1 shows the aggregate label or an empty string; column 2
	 * shows only a delete icon. Imported rows are drawn in italics in column 0.
	 */
	public static class NavigatedAttributeLabelProvider extends LabelProvider
			implements ITableLabelProvider, ITableFontProvider {

		private final boolean showAggregateFunctionInFirstColumn;

		public NavigatedAttributeLabelProvider(
				boolean showAggregateFunctionInFirstColumn) {
			this.showAggregateFunctionInFirstColumn = showAggregateFunctionInFirstColumn;
		}

		public Font getFont(Object element, int columnIndex) {
			if (!(element instanceof INavigatedAttributeInfo)) {
				return null;
			}
			if (columnIndex == 0) {
				INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
				if (n.isImported()) {
					return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
							.italic().get();
				}
			}
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return NavigatedTreeAttributeLabelProvider.INSTANCE.getImage(element);
			} else if (columnIndex == 2) {
				// The delete icon appears only for imported rows, the same test canModify uses for
				// the delete column.
				boolean canBeDeleted = canBeDelete((NavigatedAttributeInfo) element);
				return canBeDeleted ? PlatformUI
						.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_TOOL_DELETE) : null;
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof INavigatedAttributeInfo)) {
				return null;
			}
			INavigatedAttributeInfo n = (INavigatedAttributeInfo) element;
			IWebMLElement elem = n.getElement();
			if (elem == null) {
				return null;
			}

			if (columnIndex == 0) {
				String text = WebMLElementLabelProvider
						.getIdRefsValueAsFullText(elem.getRootElement(),
								n.getId());
				if (showAggregateFunctionInFirstColumn
						&& n instanceof NavigatedAttributeInfo) {
					Aggregate aggregate = ((NavigatedAttributeInfo) n)
							.getAggregate();
					if (aggregate != null) {
						// Example: aggregate label L and id-ref text T produce "L(T)"; with no
						// aggregate set the text is left bare.
						text = new StringBuilder(String.valueOf(aggregate.label)).append('(')
								.append(text).append(')').toString();
					}
				}
				return text;
			} else if (columnIndex == 1
					&& n instanceof NavigatedAttributeInfo) {
				Aggregate aggr = ((NavigatedAttributeInfo) n).getAggregate();
				if (aggr == null) {
					return ""; //$NON-NLS-1$
				}
				return aggr.label;
			}
			return null;
		}

		/**
		 * When both sides are NavigatedAttributeInfo, alphabetic mode compares text ignoring case
		 * and natural mode uses entity id then index. Other pairs put attributes before
		 * non-attributes and then compare getText ignoring case; getText is not overridden in this
		 * class, so LabelProvider's default toString-based text is used.
		 */
		public final Comparator<INavigatedAttributeInfo> internalComparator = new Comparator<INavigatedAttributeInfo>() {

			@Override
			public int compare(INavigatedAttributeInfo navAttr1,
					INavigatedAttributeInfo navAttr2) {
				
				if (navAttr1 instanceof NavigatedAttributeInfo && navAttr2 instanceof NavigatedAttributeInfo) {
					NavigatedAttributeInfo navAttr1b = (NavigatedAttributeInfo) navAttr1;
					NavigatedAttributeInfo navAttr2b = (NavigatedAttributeInfo) navAttr2;
					
					boolean alphabeticOrder = WRUIPlugin.getDefault().getPreferenceStore().getBoolean(ALPHABETIC_ORDER_SELECTION_DIALOG);
					if (alphabeticOrder) {
						return navAttr1b.text.compareToIgnoreCase(navAttr2b.text);
					} else {
						return compareNaturalNavigatedAttributeOrder(navAttr1b, navAttr2b);
					}
				}
				
				// Example: an attribute against a container gives -1, so attributes list first
				// whatever their names.
				boolean isAttr1 = navAttr1.getElement() instanceof IAttribute;
				boolean isAttr2 = navAttr2.getElement() instanceof IAttribute;
				if (isAttr1 != isAttr2) {
					return isAttr1 ? -1 : 1;
				}

				return String.CASE_INSENSITIVE_ORDER
						.compare(getText(navAttr1), getText(navAttr2));
			}
		};
	}

	/**
	 * Labels tree nodes by delegating image and text to WebMLElementLabelProvider for the wrapped
	 * element; other objects fall back to LabelProvider defaults. The shared INSTANCE serves both
	 * the import tree and the table's column 0 images.
	 */
	public static class NavigatedTreeAttributeLabelProvider extends LabelProvider {

		public static final NavigatedTreeAttributeLabelProvider INSTANCE = new NavigatedTreeAttributeLabelProvider();
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof NavigationHelper.INavigatedAttributeInfo) {
				NavigationHelper.INavigatedAttributeInfo n = (NavigationHelper.INavigatedAttributeInfo) element;
				return WebMLElementLabelProvider.INSTANCE.getImage(n.getElement());
			}
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof NavigationHelper.INavigatedAttributeInfo) {
				NavigationHelper.INavigatedAttributeInfo n = (NavigationHelper.INavigatedAttributeInfo) element;
				return WebMLElementLabelProvider.INSTANCE.getText(n.getElement());
			}
			return super.getText(element);
		}

	}
	
	
}
