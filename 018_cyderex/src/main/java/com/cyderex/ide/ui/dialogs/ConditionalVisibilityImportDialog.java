/*
 * Shows a dialog for picking one existing conditional element of the given type from the web
 * model, so its condition id and script can be imported. At construction, createTreeRoot finds
 * matching elements whose condition attribute is listed in conds.first and registers them in a
 * TreeRoot. The TreeRoot maps each parent to the children on the path down to those elements. The
 * tree viewer reads that map through an inline content provider. Selecting a node fills
 * selectedInfo and the read-only script box, refresh enables OK only while selectedInfo is
 * non-null, and computeResult returns selectedInfo as the one selection result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalVisibilityImportDialog extends SelectionStatusDialog {
	/**
	 * Status passed to updateButtonsEnableState to disable OK while no conditional element is
	 * selected.
	 */
	private static final IStatus ERROR_STATUS = new Status(IStatus.ERROR,
			"com.cyderex.ide.ui", 0, "", null);

	private Text scriptText;

	private ConditionalVisibilityInfo selectedInfo;

	private Pair<String[], String[]> conds;

	private IMFElement element;

	private VisibilityConditionTypes.Type type;

	private TreeRoot treeRoot;

	public ConditionalVisibilityImportDialog(Shell parent, Pair<List<String>, List<String>> conds,
			IMFElement element, VisibilityConditionTypes.Type type) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(new StringBuilder("Import Conditional ").append(type.state)
				.toString());
		this.type = type;
		// The lists are copied into arrays so createTreeRoot can test membership with
		// ArrayUtils.contains; this dialog reads only conds.first.
		this.conds = new Pair<String[], String[]>(conds.first.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
				conds.second.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		this.element = element;
		// The tree is built here because createDialogArea, run later by create, hands treeRoot to
		// the viewer as its input.
		createTreeRoot();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		composite.setLayout(layout);
		GridData gd = null;
		Label label = new Label(composite, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText("Select Conditional " + type.state + ":");
		final TreeViewer treeViewer = new TreeViewer(composite, SWT.BORDER
				| SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 25);
		// Expands the first three levels when the input is set.
		treeViewer.setAutoExpandLevel(3);
		treeViewer.getTree().setLayoutData(gd);
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeViewer.getSelection();
				String condId = "";
				String script = "";
				IStructuredSelection viewerSelection = (IStructuredSelection) treeViewer
						.getSelection();
				Object sel = viewerSelection.getFirstElement();
				// Only a conditional visibility element yields a selection; picking an ancestor
				// node leaves condId and script empty, clears selectedInfo and so disables OK.
				if ((sel instanceof IMFElement)
						&& VisibilityConditionTypes.Type
								.isConditionalVisibility((IMFElement) sel)) {
					IMFElement cond = (IMFElement) sel;
					condId = cond.valueOf("@condition");
					script = cond.getText();
					// The root of the dialog's element is kept so the info can later resolve
					// condId to an element.
					selectedInfo = new ConditionalVisibilityInfo(condId,
							script, ConditionalVisibilityImportDialog.this.element.getRootElement());
				} else {
					selectedInfo = null;
				}
				scriptText.setText(script);
				refresh();
			}
		});
		treeViewer.getTree().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click confirms the dialog the same way as the OK button.
				okPressed();
			}
		});
		treeViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		treeViewer.setContentProvider(new ITreeContentProvider() {

			// Children come from the same map as the top level, so the TreeRoot key yields the web
			// model and each parent yields its registered children.
			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}

			public Object getParent(Object element) {
				if (element instanceof IMFElement) {
					return ((IMFElement) element).getParentElement();
				}
				return null;
			}

			public boolean hasChildren(Object element) {
				Object[] children = getElements(element);
				if (children != null && children.length > 0) {
					return true;
				}
				return false;
			}

			public Object[] getElements(Object inputElement) {
				Set<IMFElement> children = treeRoot.getChildren(inputElement);
				if (children == null) {
					// A node with no map entry is a leaf; hasChildren treats both null and an
					// empty array as no children.
					return null;
				}
				return children.toArray(new IMFElement[0]);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				
			}
		});
		// Sibling order comes from WebMLTreeChildrenComparator rather than HashSet order.
		treeViewer.setComparator(new ViewerComparator(
				WebMLTreeChildrenComparator.INSTANCE));
		// With the TreeRoot as input, the top-level nodes are the set stored under its own key.
		treeViewer.setInput(treeRoot);
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Script:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);
		scriptText = new Text(composite, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.BORDER | SWT.WRAP | SWT.MULTI);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
		scriptText.setLayoutData(gd);
		scriptText.setEditable(false);
		// The help context id is built from ConditionalVisibilityDialog's simple name, not this
		// class's.
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						composite,
						new StringBuilder(
								"com.cyderex.ide.ui.")
								.append(ConditionalVisibilityDialog.class
										.getSimpleName()).toString());
		return composite;
	}

	private void createTreeRoot() {
		treeRoot = new TreeRoot();
		String attrName = "condition";
		// The query string is ".//" followed by the type's conditional element name.
		for (IMFElement e : ((IWebMLElement) element).getWebProject().getWebModel()
				.selectElements(new StringBuilder(".//").append(type.conditionalElementName).toString())) {
			// The attribute query is "@condition"; an element is kept only if that value is one of
			// conds.first.
			if (ArrayUtils.contains(conds.first, e.valueOf(new StringBuilder(
					String.valueOf('@')).append(attrName).toString()))) {
				treeRoot.register(e);
			}
		}
	}

	/**
	 * Tree input that maps each element to its registered children, with the
	 * web model placed directly under this root.
	 */
	class TreeRoot {
		/**
		 * Keys are this TreeRoot, for the top level, or a parent element; each value holds that
		 * key's registered children.
		 */
		private Map<Object, Set<IMFElement>> childrenMap = new HashMap<Object, Set<IMFElement>>();

		TreeRoot() {
			Set<IMFElement> set = new HashSet<IMFElement>();
			// The root key is pre-seeded, so the tree input yields an empty set rather than null
			// when nothing is registered.
			childrenMap.put(this, set);
		}

		public void register(IMFElement elem) {
			if (elem == null) {
				return;
			}
			Set<IMFElement> set = null;
			// A web model is placed directly under the root, which also ends the upward recursion.
			if (elem instanceof IWebModel) {
				set = childrenMap.get(this);
			} else {
				IMFElement parent = elem.getParentElement();
				if (parent != null) {
					// Ancestors are registered first so the whole chain links up: for C under B
					// under model M, register(C) adds M to the root, B under M, then C under B.
					register(parent);
					set = childrenMap.get(parent);
					if (set == null) {
						set = new HashSet<IMFElement>();
						childrenMap.put(parent, set);
					}
				}
			}
			// A non-model element with no parent gets no set and is not shown.
			if (set != null) {
				set.add(elem);
			}
		}

		public Set<IMFElement> getChildren(Object elem) {
			return childrenMap.get(elem);
		}
	}

	@Override
	public void create() {
		super.create();
		refresh();
	}

	/**
	 * Called once after the buttons exist and again on each tree selection.
	 */
	private void refresh() {
		if (selectedInfo != null) {
			updateButtonsEnableState(Status.OK_STATUS);
		} else {
			updateButtonsEnableState(ERROR_STATUS);
		}
	}

	protected void computeResult() {
		setSelectionResult(new Object[] { selectedInfo });
	}
}
