/*
 * A resizable dialog for editing an ordered list of LinkedResourceInfo entries that belong to a
 * model element, shown as a table of paths beside a column of buttons. The constructor keeps the
 * caller's list and looks up the projects referenced from the element's root, and createDialogArea
 * builds the table and buttons. Each button changes the shared resources list in place and then
 * calls refresh, which reloads the viewer from the list and decides again which buttons are
 * enabled. Selection changes also update the enabled states. Because computeResult does nothing,
 * the caller sees the outcome through its own list.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class LinkedResourcesTableDialog extends SelectionStatusDialog {
	/**
	 * The caller's list; every action adds, removes or reorders its entries directly, with no
	 * copy.
	 */
	private List<LinkedResourceInfo> resources;
	private final IWebMLElement modelElem;
	/**
	 * Passed unchanged to LinkedResourcesTreeDialog when Select... is pressed.
	 */
	private IProject[] referencedProjects;
	private TableViewer viewer;
	private Button selectButton;
	private Button removeButton;
	private Button copyButton;
	private Button upButton;
	private Button downButton;

	public LinkedResourcesTableDialog(Shell parentShell,
			List<LinkedResourceInfo> resources, IWebMLElement modelElem) {
		super(parentShell);
		setTitle("Linked Resources");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.resources = resources;
		this.modelElem = modelElem;
		// modelElem must be non-null, since getRootElement is called on it here.
		this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(modelElem.getRootElement());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		createSelectionComponent(dialogArea);
		return dialogArea;
	}

	private void createSelectionComponent(Composite parent) {
		Composite client = DialogUtils.createComposite(parent, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		client.setLayout(new GridLayout(2, false));

		// SWT.MULTI allows several rows to be selected, so move and remove act on the whole
		// selection.
		Table table = DialogUtils.createTable(client, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		table.setFont(JFaceResources.getDialogFont());
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(gd);
		gd.widthHint = convertWidthInCharsToPixels(50);
		gd.heightHint = convertHeightInCharsToPixels(10);

		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(resources);
		// Keeps Up, Down and Remove in step with the table selection.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				adjustEnabledStates();
			}
		});

		Composite buttonsComp = DialogUtils.createComposite(client, SWT.NONE);
		buttonsComp
				.setLayoutData(new GridData(SWT.CENTER,
						SWT.FILL, false, true));
		buttonsComp.setLayout(new GridLayout(1, true));

		selectButton = DialogUtils.createButton(buttonsComp, "Select...");
		selectButton.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		selectButton.setFont(client.getFont());
		selectButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						selectResources();
					}
				});

		removeButton = DialogUtils.createButton(buttonsComp, "Remove");
		removeButton.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		removeButton.setFont(client.getFont());
		// Starts disabled because nothing is selected yet; adjustEnabledStates turns it on later.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						removeSelection();
					}
				});

		// Copy... is only created for a non-null element that is not an IWebModel. Otherwise
		// copyButton stays null, and adjustEnabledStates never touches it.
		if (modelElem != null && !(modelElem instanceof IWebModel)) {
			copyButton = DialogUtils.createButton(buttonsComp, "Copy...");
			copyButton.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, true, false));
			copyButton.setFont(client.getFont());
			copyButton.setEnabled(true);

			copyButton.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							copyFromAncestor();
						}
					});
		}
		
		// An empty label that acts as a spacer between the edit buttons and the ordering buttons.
		Label label = DialogUtils.createLabel(buttonsComp, "", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		upButton = DialogUtils.createButton(buttonsComp, "Up");
		upButton.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		upButton.setFont(client.getFont());
		upButton.setEnabled(false);
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveUpSelection();
			}
		});

		downButton = DialogUtils.createButton(buttonsComp, "Down");
		downButton.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false));
		downButton.setFont(client.getFont());
		downButton.setEnabled(false);
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveDownSelection();
			}
		});

		// Help context id is the plugin prefix plus the class name, e.g.
		// "com.cyderex.ide.ui.LinkedResourcesTableDialog".
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(
						client,
						new StringBuilder("com.cyderex.ide.ui.")
								.append(getClass().getSimpleName()).toString());
	}

	/**
	 * Each selected row swaps with the row above it, scanning downward from index 1. Selected
	 * neighbours therefore move up as a block. For example, with A,B,C and B,C selected, i=1 gives
	 * B,A,C and i=2 gives B,C,A. isSelected reads the table, which is not refreshed until the loop
	 * ends.
	 */
	private void moveUpSelection() {
		Table table = viewer.getTable();
		int count = resources.size();
		for (int i = 1; i < count; i++) {
			if (table.isSelected(i)) {
				Collections.swap(resources, i - 1, i);
			}
		}
		refresh();
	}

	private void moveDownSelection() {
		Table table = viewer.getTable();
		int count = resources.size();
		// This mirrors moveUpSelection, scanning upward from the second-last row. With A,B,C and
		// A,B selected, i=1 gives A,C,B and i=0 gives C,A,B.
		for (int i = count - 2; i >= 0; i--) {
			if (table.isSelected(i)) {
				Collections.swap(resources, i, i + 1);
			}
		}
		refresh();
	}

	private void removeSelection() {
		ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			// Removes every list entry equal to one of the selected elements.
			resources.removeAll(((IStructuredSelection) selection).toList());
		}
		refresh();
	}


	/**
	 * The set of current paths is handed to the tree dialog. After OK, that same set is read as
	 * the chosen paths, so the dialog must update it in place.
	 */
	private void selectResources() {
		Set<String> paths = new HashSet<String>();
		for (LinkedResourceInfo resInfo: resources) {
			paths.add(resInfo.getPath());
		}
		LinkedResourcesTreeDialog dlg = new LinkedResourcesTreeDialog(viewer.getTable().getShell(), paths, referencedProjects);
		if (dlg.open() == Dialog.OK) {
			// keep the still selected resources, drop the deselected ones
			for (Iterator<LinkedResourceInfo> i=resources.iterator();i.hasNext();) {
				LinkedResourceInfo resInfo = i.next();
				// A kept path is removed from the set, so the set ends up holding only the newly
				// added paths. For example, with list [a,b] and chosen {b,c}, a is dropped, b
				// stays in place and c is appended.
				if (!paths.remove(resInfo.getPath()))
				i.remove();
			}
			// append the newly selected resources in sorted order
			for (String path: new TreeSet<String>(paths)) {
				LinkedResourceInfo resInfo = new LinkedResourceInfo(path);
				resources.add(resInfo);
			}
			refresh();
		}
	}

	 private void copyFromAncestor() {
		 if (MessageDialog.openQuestion(viewer.getTable().getShell(), 
				 "Copy Resources", 
				 "Are you sure you want to copy resources linked by the ancestor element?")) {
			    LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(modelElem.getRootElement()));
				Set<String> paths = new HashSet<String>();
				for (LinkedResourceInfo res: resources) {
					paths.add(res.getPath());
				}
				for (Element resource: layoutUtils.getLinkedResources(((MFElement)modelElem.getParentElement()).getDOMElement())) {
					String path = resource.valueOf("@path");
					if (!paths.contains(path)) {
						resources.add(new LinkedResourceInfo(path));
					}
				}
				refresh();
		 }
	 }
	 
	/**
	 * Called after every edit so that the table and the button states match the list.
	 */
	public void refresh() {
		adjustValues();
		adjustEnabledStates();
	}

	/**
	 * Up is disabled if any selected row is the first, and Down if any is the last. With no
	 * selection, all three buttons are off. For example, with 3 rows and selection {0,2}, Up and
	 * Down are both disabled while Remove stays enabled.
	 */
	private void adjustEnabledStates() {
		Table table = viewer.getTable();
		int itemCount = table.getItemCount();
		int selCount = table.getSelectionCount();
		boolean upEnabled = selCount > 0;
		boolean downEnabled = selCount > 0;
		for (int index : table.getSelectionIndices()) {
			if (index == 0) {
				upEnabled = false;
			}
			if (index == itemCount - 1) {
				downEnabled = false;
			}
		}
		upButton.setEnabled(upEnabled);
		downButton.setEnabled(downEnabled);
		removeButton.setEnabled(selCount > 0);
	}

	private void adjustValues() {
		// Setting the same list as input again makes the viewer reread its current contents and
		// order.
		viewer.setInput(resources);
	}

	/**
	 * Nothing is computed here; the edits to resources are the result.
	 */
	protected void computeResult() {
	}

	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public TableLabelProvider() {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Every column shows the path, since columnIndex is ignored.
		 */
		public String getColumnText(Object element, int columnIndex) {
			LinkedResourceInfo resInfo = (LinkedResourceInfo) element;
			return resInfo.getPath();
		}
	}

}
