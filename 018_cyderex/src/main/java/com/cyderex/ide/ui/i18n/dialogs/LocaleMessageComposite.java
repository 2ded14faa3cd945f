/*
 * Shows and edits the localized messages of one locale in two panes: a category tree on the left
 * and a sortable Key/Message table on the right. Selecting a tree node calls refreshTable, which
 * picks the matching bundle list from the current LocaleInfo and sets it as the table input.
 * Messages are edited inline in the Message column or through a dialog on double-click, and both
 * context menus are rebuilt on each opening from the current tree node and table selection. Until
 * setCurrentLocale supplies a locale, both viewers get empty input. The fixed category nodes are
 * the String constants themselves and are often compared by identity, so the tree must hold
 * exactly those instances.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.actions.AddCustomKeyAction;
import com.cyderex.ide.ui.i18n.actions.ConvertToCustomKeys;
import com.cyderex.ide.ui.i18n.actions.CopyKeysIntoMessagesAction;
import com.cyderex.ide.ui.i18n.actions.DefineCustomKeysAction;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;
import com.cyderex.ide.ui.i18n.model.I18NExtensionHelper;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.I18NObjectInfo;
import com.cyderex.ide.ui.i18n.model.I18NRootNodeInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LocaleMessageComposite extends Composite {

	/**
	 * One comparator per table column, indexed like the columns (0 = Key, 1 = Message); each sorts
	 * by its own column and breaks ties with the other.
	 */
	private static final ViewerComparator[] TABLE_VIEWER_COMPARATORS = {
			new TableViewerComparator(0, 2), new TableViewerComparator(1, 2) };
	private static final String ALL_ROOT_NODE = "All";
	private static final String GLOBAL_ROOT_NODE = "Global";
	private static final String UNITS_ROOT_NODE = "Units";
	private static final String VALIDATION_RULES_ROOT_NODE = "Validation Rules";
	private static final String MODEL_ROOT_NODE = "Model";
	private static final String CUSTOM_ROOT_NODE = "Custom";
	private static final String UNDEFINED_ROOT_NODE = "Unused";
	/**
	 * The tree root's children are built from this array, so these same instances appear in the
	 * tree. That is what lets the == checks elsewhere work; the display order comes from
	 * TreeViewerComparator.category, not from this array.
	 */
	private static final String[] ROOT_NODES = { ALL_ROOT_NODE, GLOBAL_ROOT_NODE, UNITS_ROOT_NODE,
			VALIDATION_RULES_ROOT_NODE, MODEL_ROOT_NODE, CUSTOM_ROOT_NODE, UNDEFINED_ROOT_NODE };
	/**
	 * Null until setCurrentLocale is called. refreshTree and refreshTable treat null as "show
	 * nothing".
	 */
	private LocaleInfo locale;
	private TreeViewer treeViewer;
	private TableViewer tableViewer;
	private I18NInfo i18n;

	/**
	 * startElem is only tested for null; when non-null, the Model category is selected at the end
	 * of construction.
	 */
	public LocaleMessageComposite(Composite parent, I18NInfo i18n, IWebMLElement startElem) {
		super(parent, SWT.NONE);
		
		this.i18n = i18n;
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setLayout(new GridLayout(2, false));

		// SWT.SINGLE means the first element returned by getTreeSelectedElement is the whole tree
		// selection.
		treeViewer = new TreeViewer(this, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setLabelProvider(new TreeLabelProvider(MFPlugin.getDefault().getReferencedProjects(
				i18n.getWebProject())));
		treeViewer.setComparator(new TreeViewerComparator());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalSpan = 1;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 40);

		Tree tree = treeViewer.getTree();
		tree.setLayoutData(gd);

		// Both actions are created once and reused; the menu listener updates their locale and key
		// state just before each display.
		final AddCustomKeyAction addCustomKeyAction = new AddCustomKeyAction(i18n, this);
		final DefineCustomKeysAction defineCustomKeysAction = new DefineCustomKeysAction(i18n, this);	
		final MenuManager treePopupMenuManager = new MenuManager();
		// Runs each time the tree menu opens. Actions are offered only for the Custom node, which
		// is matched by identity against the constant.
		IMenuListener treeMenuListener = new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuMgr) {
				Object treeElem = getTreeSelectedElement();
				if (treeElem == CUSTOM_ROOT_NODE) {
					addCustomKeyAction.setCurrentLocale(locale);
					menuMgr.add(addCustomKeyAction);					
					defineCustomKeysAction.setCurrentKeys(locale.getCustomBundleKeys());
					menuMgr.add(defineCustomKeysAction);
				}
			}
		};
		treePopupMenuManager.addMenuListener(treeMenuListener);
		// The menu is emptied before every display, so the listener's add calls do not pile up
		// duplicate entries.
		treePopupMenuManager.setRemoveAllWhenShown(true);
		Menu treeMenu = treePopupMenuManager.createContextMenu(tree);
		tree.setMenu(treeMenu);

		// Called while locale is still null, so the input is "". getChildren gives an empty array
		// for that string, which leaves the tree empty until a locale is set.
		refreshTree();

		final Table table = new Table(this, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(this, 85);
		gd.heightHint =  DialogUtils.convertHeightInCharsToPixels(this, 30);
		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Key"); 
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(this, 35));
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("Message");
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(this, 50));

		tableViewer = new TableViewer(table);
		// Clicking a header installs that column's comparator. Sorting is always ascending, and a
		// second click on the same header changes nothing.
		for (int i = 0; i < 2; i++) {
			final int index = i;
			table.getColumn(i).addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					tableViewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);
				}
			});
		}
		// The second editor, for the Message column, reports a zero double-click timeout, so JFace
		// activates it without waiting to see whether the click turns into a double-click.
		CellEditor[] editors = new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table) {
			@Override
			protected int getDoubleClickTimeout() {
				return 0;
			}
		} };
		tableViewer.setColumnProperties(new String[] { "Key", "Message" });
		tableViewer.setCellEditors(editors);
		// Only the Message property can be edited. getValue turns a null message into "" because
		// TextCellEditor works with strings.
		tableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return "Message".equals(property);
			}

			@Override
			public Object getValue(Object element, String property) {
				Object value = "";
				if ("Message".equals(property)) {
					if (element instanceof BundleEntryInfo) {
						BundleEntryInfo bundle = (BundleEntryInfo) element;
						value = StringUtils.defaultString(bundle.getMessage());
					}
				}
				return value;
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// JFace passes the table Item here, not the model element, so the BundleEntryInfo
				// is taken from the item's data.
				TableItem tableItem = (TableItem) element;
				Object data = tableItem.getData();
				if ("Message".equals(property)) {
					if (data instanceof BundleEntryInfo) {
						BundleEntryInfo bundle = (BundleEntryInfo) data;
						// ObjectUtils.toString maps null to "", so clearing the cell stores an
						// empty message. refresh(data) then redraws just that row.
						String strValue = ObjectUtils.toString(value);
						bundle.setMessage(strValue);
						tableViewer.refresh(data);
					}
				}

			}
		});
		tableViewer.setLabelProvider(new TableLabelProvider());
		// A double-click opens EditCustomKeyDialog for exactly one selected entry, and does
		// nothing while an inline edit is active. The message is written only when it changed; for
		// example, an old null message becomes "", and if the dialog returns "Hello" then
		// setCustomBundleEntryMessage(key, "Hello") runs. Pressing OK refreshes the table either
		// way.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (tableViewer.isCellEditorActive()) {
					return;
				}
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.size() == 1) {
					Object obj = selection.getFirstElement();
					if (obj instanceof BundleEntryInfo) {
						BundleEntryInfo bundle = (BundleEntryInfo) obj;
						String key = bundle.getKey();
						String oldValue = StringUtils.defaultString(bundle.getMessage());
						List<String> currentKeys = locale.getCustomBundleKeys();
						EditCustomKeyDialog dialog = new EditCustomKeyDialog(tableViewer.getTable().getShell(),
								currentKeys, false, key, oldValue);
						if (dialog.open() == Window.OK) {
							String newValue = StringUtils.defaultString(dialog.getValue());
							if (!oldValue.equals(newValue)) {
								locale.setCustomBundleEntryMessage(key, newValue);
							}
							refreshTable();
						}
					}
				}
			}
		});
		
		tableViewer.setContentProvider(new TableContentProvider());

		// The initial sort is by key.
		tableViewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);

		// The table follows the tree. Every tree selection change rebuilds the table input from
		// the newly selected node.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshTable();
			}
		});
		
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();		
		// Checks again at run time that the Unused node is selected, asks for confirmation, then
		// removes each selected entry from the current locale only.
		IAction deleteUndefinedKeyAction = new Action(
				"Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {

			@Override
			public void run() {
				Object selectedElem = getTreeSelectedElement();
				if (selectedElem == UNDEFINED_ROOT_NODE) {
					if (!MessageDialog.openQuestion(Workbenches.getActiveShell(),
						"Delete", "Are you sure you want to delete selected keys?")) {
						return;
					}
					List<?> tableElems = getTableSelectedElements();
					for (Object obj : tableElems) {
						locale.removeBundleEntry((BundleEntryInfo) obj);			
					}
					refreshTable();
				}
			}
		};
		
		// Deletes custom keys through i18n by key, which the confirmation text says affects every
		// locale, not just the current one.
		IAction deleteCustomKeyAction = new Action(
				"Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {

			@Override
			public void run() {
				Object selectedElem = getTreeSelectedElement();
				if (selectedElem == CUSTOM_ROOT_NODE) {
					if (!MessageDialog.openQuestion(Workbenches.getActiveShell(),
						"Delete", "The selected keys will be removed from all the locales. Continue?")) {
						return;
					}
					List<?> tableElems = getTableSelectedElements();
					for (Object obj : tableElems) {
						i18n.removeCustomEntry(((BundleEntryInfo) obj).getKey());
					}
					refreshTable();
				}
			}
		};

		final IAction copyKeysIntoMessagesAction = new CopyKeysIntoMessagesAction(tableViewer);
		
		final IAction convertToCustomKeysAction = new ConvertToCustomKeys(i18n, tableViewer, this);
		// Menu contents: copy-keys appears whenever rows are selected. Under Unused, convert and
		// delete are added; under Custom, only delete is added. With no rows selected, the menu is
		// empty.
		final MenuManager tablePopupMenuManager = new MenuManager();
		IMenuListener tableMenuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				List<?> tableElems = getTableSelectedElements();
				if (!tableElems.isEmpty()) {
					menuMgr.add(copyKeysIntoMessagesAction);
				}
				Object treeElem = getTreeSelectedElement();
				if (treeElem == UNDEFINED_ROOT_NODE) {
					if (!tableElems.isEmpty()) {
						menuMgr.add(convertToCustomKeysAction);
						menuMgr.add(new Separator());
						menuMgr.add(deleteUndefinedKeyAction);
					}
				} else if (treeElem == CUSTOM_ROOT_NODE) {
					if (!tableElems.isEmpty()) {
						menuMgr.add(new Separator());
						menuMgr.add(deleteCustomKeyAction);
					}
				}
			}
		};
		tablePopupMenuManager.addMenuListener(tableMenuListener);
		tablePopupMenuManager.setRemoveAllWhenShown(true);
		Menu tableMenu = tablePopupMenuManager.createContextMenu(tree);
		table.setMenu(tableMenu);
		
		// Selects the Model category and reveals it, which also fires refreshTable through the
		// tree selection listener.
		if (startElem != null) {
			treeViewer.setSelection(new StructuredSelection(MODEL_ROOT_NODE), true);
		}
	}

	/**
	 * The tree is refreshed before the table, so refreshTable reads the selection of the rebuilt
	 * tree. Each call gives the tree a fresh TreeRootNode as input.
	 */
	public void setCurrentLocale(LocaleInfo locale) {
		this.locale = locale;
		refreshTree();
		refreshTable();
	}

	private void refreshTree() {
		if (locale == null) {
			treeViewer.setInput("");
		} else {
			treeViewer.setInput(new TreeRootNode());
		}
	}

	/**
	 * Maps the selected tree node to a bundle list. The fixed categories are matched with equals;
	 * the model nodes are matched with instanceof checks in the order shown. An element that
	 * implements several of these interfaces gets the bundle of the first matching check, for
	 * example the unit bundle before the model bundle. Any unmatched node, or no selection, shows
	 * an empty list.
	 */
	public void refreshTable() {
		if (locale == null) {
			tableViewer.setInput(Collections.emptyList());
		} else {
			Object elem = getTreeSelectedElement();
			if (elem == null) {
				tableViewer.setInput(Collections.emptyList());
			} else if (elem.equals(ALL_ROOT_NODE)) {
				tableViewer.setInput(locale.getBundle());
			} else if (elem.equals(GLOBAL_ROOT_NODE)) {
				tableViewer.setInput(locale.getGlobalBundle());
			} else if (elem.equals(UNITS_ROOT_NODE)) {
				tableViewer.setInput(locale.getUnitBundle());
			} else if (elem.equals(VALIDATION_RULES_ROOT_NODE)) {
				tableViewer.setInput(locale.getValidationRuleBundle());
			} else if (elem.equals(MODEL_ROOT_NODE)) {
				tableViewer.setInput(locale.getModelBundle());
			} else if (elem.equals(CUSTOM_ROOT_NODE)) {
				tableViewer.setInput(locale.getCustomBundle());
			} else if (elem.equals(UNDEFINED_ROOT_NODE)) {
				tableViewer.setInput(locale.getUndefinedBundle());
			} else if (elem instanceof IUnitType) {
				tableViewer.setInput(locale.getUnitBundle((IUnitType) elem));
			} else if (elem instanceof IValidationRule) {
				tableViewer.setInput(locale.getValidationRuleBundle((IValidationRule) elem));
			} else if (elem instanceof IWebMLElement) {
				tableViewer.setInput(locale.getModelBundle((IWebMLElement) elem));
			} else if (elem instanceof I18NRootNodeInfo) {
				tableViewer.setInput(locale.getRootNodeBundle((I18NRootNodeInfo) elem));				
			} else if (elem instanceof I18NObjectInfo) {
				tableViewer.setInput(locale.getI18NObjectBundle((I18NObjectInfo) elem));				
			} else {
				tableViewer.setInput(Collections.emptyList());
			}
		}
	}

	/**
	 * Selects, reveals and focuses the first row whose key equals the given key. The scan runs
	 * only when the input is a List and stops at the first element that is not a BundleEntryInfo.
	 * A blank key does nothing.
	 */
	public void revealBundle(String key) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		final Object input = tableViewer.getInput();
		if (input instanceof List) {
			for (Object obj : (List<?>) input) {
				if (obj instanceof BundleEntryInfo) {
					BundleEntryInfo info = (BundleEntryInfo) obj;
					if (key.equals(info.getKey())) {
						tableViewer.setSelection(new StructuredSelection(info), true);
						tableViewer.getTable().setFocus();
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Returns null when nothing is selected.
	 */
	private Object getTreeSelectedElement() {
		ISelection sel = treeViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection) sel).getFirstElement();
		}
		return null;
	}
	
	/**
	 * Always returns a list, never null; it is empty when nothing is selected.
	 */
	private List<?> getTableSelectedElements() {
		ISelection sel = tableViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection) sel).toList();
		}
		return Collections.emptyList();
	}

	/**
	 * Tries the element, then each ancestor in turn, until the tree keeps the requested selection.
	 * If the tree cannot show an element, the selection read back differs, so the loop moves up to
	 * the parent. It stops at the first ancestor that can be shown, or when getParentElement
	 * returns null. The table is refreshed afterwards in every case.
	 */
	public void selectModelElement(IMFElement elem) {
		while (elem != null) {
			ISelection sel = new StructuredSelection(elem);
			treeViewer.setSelection(sel);
			if (sel.equals(treeViewer.getSelection())) {
				break;
			}
			elem = elem.getParentElement();
		}
		refreshTable();
	}

	/**
	 * Gives the fixed categories plus extension root nodes under TreeRootNode. Unit types and
	 * validation rules come from the locale (empty without one), model children come from i18n's
	 * model tree provider, and I18N nodes come from their own child lists. Anything else is a
	 * leaf.
	 */
	private final class TreeContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * A null child list on an I18N node falls through to the empty array.
		 */
		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof TreeRootNode) {
				List<Object> children = new ArrayList<Object>(
						Arrays.asList(ROOT_NODES));
				children.addAll(I18NExtensionHelper.getRootNodes(i18n.getWebProject()));
				return children.toArray();
			} else if (parentElement == UNITS_ROOT_NODE) {
				if (locale != null) {
					return locale.getLocalizedUnitTypes().toArray();
				}
			} else if (parentElement == VALIDATION_RULES_ROOT_NODE) {
				if (locale != null) {
					return locale.getLocalizedValidationRules().toArray();
				}
			} else if (parentElement == MODEL_ROOT_NODE) {
				if (i18n.getWebProject() != null) {
					return i18n.getModelTreeProvider().getChildren(i18n.getWebProject());
				}
			} else if (parentElement instanceof IWebMLElement) {
				return i18n.getModelTreeProvider().getChildren(parentElement);
			} else if (parentElement instanceof I18NRootNodeInfo) {
				final List<I18NObjectInfo> children = ((I18NRootNodeInfo) parentElement).getChildren();
				if (children != null) {
					return children.toArray();					
				}
			} else if (parentElement instanceof I18NObjectInfo) {
				final List<I18NObjectInfo> children = ((I18NObjectInfo) parentElement).getChildren();
				if (children != null) {
					return children.toArray();					
				}
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * JFace uses this to find the path when selecting or revealing a nested element. Data and
		 * web models hang under the Model node. IContentUnits and IOperationUnits containers are
		 * skipped, so their members report the container's own parent.
		 */
		@Override
		public Object getParent(Object element) {
			if (element instanceof I18NObjectInfo) {
				return ((I18NObjectInfo) element).parent;
			} else if (element instanceof IDataModel) {
				return MODEL_ROOT_NODE;
			} else if (element instanceof IWebModel) {
				return MODEL_ROOT_NODE;
			} else if (element == MODEL_ROOT_NODE) {
				return ROOT_NODES;
			} else if (element instanceof IMFElement) {
				IMFElement parent = ((IMFElement) element).getParentElement();
				if (parent instanceof IContentUnits
						|| parent instanceof IOperationUnits) {
					return parent.getParentElement();
				}
				return parent;
			}
			return null;
		}

		/**
		 * Builds the full child array just to test for emptiness.
		 */
		@Override
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}
	}

	/**
	 * referencedProjects is passed through to UnitsImages so unit type icons can be looked up by
	 * type name.
	 */
	private static final class TreeLabelProvider extends LabelProvider {

		private IProject[] referencedProjects;

		public TreeLabelProvider(IProject[] referencedProjects) {
			this.referencedProjects = referencedProjects;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof IValidationRule) {
				return ComponentsViewers.LABEL_PROVIDER.getText(element);
			}
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof IUnitType) {
				return UnitsImages.getByUnitTypeName(
						((IUnitType) element).getName(), referencedProjects);
			} else if (element instanceof IValidationRule) {
				return ComponentsUI.getDefault().getImage(
						(IValidationRule) element);
			} else if (element instanceof String) {
				return WebMLImages.get(WebMLImages.Key.MESSAGE);
			} else if (element instanceof IWebMLElement) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			} else if (element instanceof I18NRootNodeInfo) {
				return WebMLImages.get(WebMLImages.Key.MESSAGE);
			} else if (element instanceof I18NObjectInfo) {
				return ((I18NObjectInfo) element).image;
			}
			return null;
		}
	}

	/**
	 * Categories 0 to 6 pin the fixed root nodes in ROOT_NODES order. Unit types and validation
	 * rules share category 0, so within their group they sort by label. All other elements,
	 * including extension root nodes, use WebMLTreeChildrenComparator's categories.
	 */
	private static final class TreeViewerComparator extends ViewerComparator {

		public TreeViewerComparator() {
			super(WebMLTreeChildrenComparator.INSTANCE);
		}

		@Override
		public int category(Object element) {
			if (element == ALL_ROOT_NODE) {
				return 0;
			}
			if (element == GLOBAL_ROOT_NODE) {
				return 1;
			}
			if (element == UNITS_ROOT_NODE) {
				return 2;
			}
			if (element == VALIDATION_RULES_ROOT_NODE) {
				return 3;
			}
			if (element == MODEL_ROOT_NODE) {
				return 4;
			}
			if (element == CUSTOM_ROOT_NODE) {
				return 5;
			}
			if (element == UNDEFINED_ROOT_NODE) {
				return 6;
			}
			if (element instanceof IUnitType
					|| element instanceof IValidationRule) {
				return 0;
			}
			return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator()
					.category(element);
		}
	}

	/**
	 * A marker type used as tree input. getChildren recognizes it by type, and it cannot be
	 * confused with any node shown in the tree.
	 */
	private static final class TreeRootNode {
	}
	
	/**
	 * Accepts only a List input; any other input shows no rows.
	 */
	private final static class TableContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				return ((List<?>) inputElement).toArray();
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private final static class TableLabelProvider extends LabelProvider implements ITableLabelProvider,
			ITableColorProvider {

		/**
		 * The Message column shows the locale's message, or the default message when that is
		 * empty. A default starting with "$$ENTRY_REF$$" names another key: for
		 * "$$ENTRY_REF$$a.b", the entry "a.b" is looked up in the same locale, and its message or
		 * else its default is shown. Only one level of reference is followed, and an unknown key
		 * leaves the bare key text.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			BundleEntryInfo entryInfo = (BundleEntryInfo) element;
			switch (columnIndex) {
			case 0:
				return entryInfo.getKey();
			case 1:
				String message = entryInfo.getMessage();
				if (StringUtils.isEmpty(message)) {
					message = entryInfo.getDefaultMessage();
					if (message != null && message.startsWith("$$ENTRY_REF$$")) {
						message = message.substring("$$ENTRY_REF$$".length());
						BundleEntryInfo refEntryInfo = entryInfo.getLocaleInfo().getBundleEntryInfo(message);
						if (refEntryInfo != null) {
							message = StringUtils.defaultIfEmpty(refEntryInfo.getMessage(), refEntryInfo
									.getDefaultMessage());
						}
					}
				}
				// A null result is shown as "", which also keeps TableViewerComparator from
				// comparing nulls.
				return StringUtils.defaultString(message);
			default:
				return "";
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Message text is drawn grey when the entry has no own message, which marks the default or
		 * referenced text filled in by getColumnText.
		 */
		@Override
		public Color getForeground(Object element, int columnIndex) {
			if (columnIndex == 1) {
				if (element instanceof BundleEntryInfo) {	
					BundleEntryInfo bundle = (BundleEntryInfo) element;
					if (StringUtils.defaultString(bundle.getMessage()).equals("")) {
						return ColorConstants.gray;
					}
				}			

			}
			return null;
		}

	}

	/**
	 * Sorts by the text the label provider renders, not by the model values, so the resolved
	 * default messages take part in the order.
	 */
	private final static class TableViewerComparator extends ViewerComparator {

		private int colIndex;
		private int colCount;

		private TableViewerComparator(int colIndex, int colCount) {
			this.colIndex = colIndex;
			this.colCount = colCount;
		}

		/**
		 * Compares case-insensitively on colIndex first, then on the remaining columns in index
		 * order. For example, with colIndex 1, the messages "OK" and "ok" tie, so their keys
		 * decide the order.
		 */
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
			int result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, colIndex), labelProvider
					.getColumnText(e2, colIndex));
			if (result != 0) {
				return result;
			}
			for (int i = 0; i < colCount; i++) {
				if (i != colIndex) {
					result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, i), labelProvider
							.getColumnText(e2, i));
					if (result != 0) {
						return result;
					}
				}
			}
			return 0;
		}

	}

}
