/*
 * Lets the user pick one existing conditional layout from the web model of the given element and
 * returns its name and script as a ConditionalLayoutInfo. At construction, createTreeRoot finds
 * each conditional layout element of the requested type whose name is in layoutNames and registers
 * it in TreeRoot, which maps each ancestor to its registered children, so the tree shows only
 * those layouts and the nodes above them. Tree selection sets selectedInfo and fills the read-only
 * script box. refresh enables OK only while selectedInfo is set, and computeResult hands
 * selectedInfo back as the single result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalLayoutImportDialog extends SelectionStatusDialog {
	/**
	 * Status passed to updateButtonsEnableState to disable OK while no conditional layout is
	 * selected.
	 */
	private static final IStatus ERROR_STATUS = new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "", null);
	private Text scriptText;
	/**
	 * Set by the tree selection listener, null whenever the selected node is not a conditional
	 * layout, and returned as the dialog result.
	 */
	private ConditionalLayoutInfo selectedInfo;
	private List<String> layoutNames;
	private IMFElement element;
	private IElementLayout.Type layoutType;
	/**
	 * Built once in the constructor; the content provider reads every parent-to-children link from
	 * it.
	 */
	private TreeRoot treeRoot;

	public ConditionalLayoutImportDialog(Shell parent, List<String> layoutNames, IMFElement element, IElementLayout.Type layoutType) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle("Import Layout");
		this.layoutType = layoutType;
		this.layoutNames = layoutNames;
		this.element = element;
		// Must run after layoutType, layoutNames and element are assigned, since createTreeRoot
		// reads all three.
		createTreeRoot();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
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
		label.setText("Select Conditional Layout:");

		final TreeViewer treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);

		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 25);
		// Set before setInput so the first display already opens three levels below the input.
		treeViewer.setAutoExpandLevel(3);
		treeViewer.getTree().setLayoutData(gd);

		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				treeViewer.getSelection();
				String name = "";
				String script = "";

				IStructuredSelection viewerSelection = (IStructuredSelection) treeViewer.getSelection();
				Object sel = viewerSelection.getFirstElement();
				// Only the three conditional layout kinds yield a result; selecting any ancestor
				// node clears selectedInfo and blanks the script box.
				if (sel instanceof IConditionalAttributeLayout || sel instanceof IConditionalFieldLayout || sel instanceof IConditionalLinkLayout) {
					IMFElement cond = (IMFElement) sel;
					// The name comes from the attribute named by the layout type, the same
					// attribute createTreeRoot filtered on; the script is the element's text.
					name = cond.valueOf("@" + layoutType.getAttributeName());
					script = cond.getText();
					selectedInfo = new ConditionalLayoutInfo(name, script);
				} else {
					selectedInfo = null;
				}
				scriptText.setText(script);
				// Re-evaluates the OK button from the new selectedInfo.
				refresh();
			}
		});
		treeViewer.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Closes with whatever selectedInfo holds, so double-clicking a non-layout node
				// yields a single null result, which the caller checks before use.
				okPressed();
			}
		});

		// Conditional layout nodes are labelled by their layout-name attribute; other nodes fall
		// back to the shared WebML label provider, which also supplies every icon.
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IConditionalAttributeLayout) {
					return ((IMFElement) element).valueOf("@attributeLayout");
				} else if (element instanceof IConditionalFieldLayout) {
					return ((IMFElement) element).valueOf("@fieldLayout");
				} else if (element instanceof IConditionalLinkLayout) {
					return ((IMFElement) element).valueOf("@linkLayout");
				} else {
					return WebMLElementLabelProvider.INSTANCE.getText(element);
				}
			}

			@Override
			public Image getImage(Object element) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
		});
		treeViewer.setContentProvider(new ITreeContentProvider() {

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			// Children and top-level elements both come from the TreeRoot map, so the input (the
			// TreeRoot itself) yields the registered web model nodes.
			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}

			public Object getParent(Object element) {
				if (element instanceof IMFElement) {
					return ((IMFElement) element).getParentElement();
				}
				return null;
			}

			// A node with no map entry or an empty set is shown as a leaf.
			public boolean hasChildren(Object element) {
				Object[] children = getElements(element);
				if (children != null && children.length > 0) {
					return true;
				}
				return false;
			}

			public Object[] getElements(Object inputElement) {
				Set<IMFElement> children = treeRoot.getChildren(inputElement);
				if (children == null)
					return null;
				return children.toArray(new IMFElement[0]);
			}
		});

		treeViewer.setComparator(new ViewerComparator(WebMLTreeChildrenComparator.INSTANCE));
		treeViewer.setInput(treeRoot);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Script:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);

		scriptText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
		scriptText.setLayoutData(gd);
		scriptText.setEditable(false);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}

	private void createTreeRoot(){
		treeRoot = new TreeRoot();
		String attrName = layoutType.getAttributeName();
		// For an attribute name such as attributeLayout the path becomes
		// .//layout:ConditionalAttributeLayout, searched across the whole web model of the
		// element's project; element must be an IWebMLElement for this cast to succeed.
		for (IMFElement e : ((IWebMLElement) element).getWebProject().getWebModel().selectElements(".//layout:Conditional" + StringUtils.capitalize(attrName))) {
			if(layoutNames.contains(e.valueOf('@' + attrName))){
				treeRoot.register(e);
			}
		}
	}

	/**
	 * Parent-to-children index built bottom-up from the chosen layouts; the TreeRoot itself is the
	 * key of the top level, whose set holds the web model node.
	 */
	class TreeRoot{
		private Map<Object,Set<IMFElement>> childrenMap;
		
		TreeRoot(){
			childrenMap = new HashMap<Object, Set<IMFElement>>();
			Set<IMFElement> set = new HashSet<IMFElement>();
			childrenMap.put(this, set);
		}
		
		/**
		 * Registers the ancestors first, then adds elem to its parent's child set, creating that
		 * set on demand. A web model element goes into the top-level set; a non-model element with
		 * no parent is added nowhere. Re-registering is harmless because the sets drop duplicates,
		 * though each call walks the ancestor chain again. Example: layout L under unit U under
		 * model M puts M in the root set, U under M and L under U.
		 */
		public void register(IMFElement elem){
			if(elem == null)
				return;
			
			Set<IMFElement> set = null;
			if(!(elem instanceof IWebModel)){
				IMFElement parent = elem.getParentElement();
				if(parent != null){
					//Register parent
					register(parent);
					//Set as parent of current element
					set = childrenMap.get(parent);
					if(set == null){
						set = new HashSet<IMFElement>();
						childrenMap.put(parent, set);
					}
				}
			}else{
				set = childrenMap.get(this);
			}
			if(set != null)
				set.add(elem);
		}
		
		/**
		 * Returns null for a node that never became a parent.
		 */
		public Set<IMFElement> getChildren(Object elem){
			return childrenMap.get(elem);
		}
		
	}
	
	
	/**
	 * super.create builds the buttons, so refresh must follow it; it starts with OK disabled
	 * because selectedInfo is still null.
	 */
	public void create() {
		super.create();
		refresh();
	}

	private void refresh() {
		if (selectedInfo != null) {
			updateButtonsEnableState(Status.OK_STATUS);
		} else {
			updateButtonsEnableState(ERROR_STATUS);
		}
	}

	@Override
	protected void computeResult() {
		// Always a one-element array holding selectedInfo, which may be null.
		this.setSelectionResult(new Object[] { this.selectedInfo });
	}

}
