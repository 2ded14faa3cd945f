/*
 * Builds a wrapping label, an optional path field and a bordered tree of the workspace containers,
 * and reports every change to one listener as an SWT Selection event. Subclasses supply the
 * content provider and adjustPath. Selecting in the tree stores the adjusted full path and, when
 * the field exists, writes it there; the field's modify listener then notifies. Without the field,
 * the tree notifies directly. getContainerFullPath reads the field when new names are allowed and
 * the stored path otherwise.
 */
package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A tree of the workspace containers (given by the wizard's content provider) and, when a new
 * container name is allowed, a field holding the chosen path. Each change is passed to the
 * listener as an SWT event. The chosen container's path goes through adjustPath (a wizard may
 * redirect a project to its model folder).
 */
public abstract class MFContainerSelectionGroup extends Composite {

	/**
	 * Default tree pane size in pixels; the width is used even when other sizes are given.
	 */
	private static final int SIZING_SELECTION_PANE_WIDTH = 320;
	private static final int SIZING_SELECTION_PANE_HEIGHT = 300;

	private final Listener listener;
	private final boolean allowNewContainerName;
	private final boolean showClosedProjects;
	private Text containerNameField;
	private TreeViewer treeViewer;
	private IPath selectedContainerPath;

	public MFContainerSelectionGroup(Composite parent, Listener listener, boolean allowNewContainerName, String message,
			boolean showClosedProjects) {
		this(parent, listener, allowNewContainerName, message, showClosedProjects, SIZING_SELECTION_PANE_HEIGHT,
				SIZING_SELECTION_PANE_WIDTH);
	}

	/**
	 * heightHint sizes the tree pane and sizingTextWidth the path field; the tree's width stays at
	 * the default.
	 */
	public MFContainerSelectionGroup(Composite parent, Listener listener, boolean allowNewContainerName, String message,
			boolean showClosedProjects, int heightHint, int sizingTextWidth) {
		super(parent, SWT.NONE);
		this.listener = listener;
		this.allowNewContainerName = allowNewContainerName;
		this.showClosedProjects = showClosedProjects;
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setFont(parent.getFont());

		Label label = new Label(this, SWT.WRAP);
		// A given message wins; otherwise the prompt depends on whether a new name may be typed.
		label.setText(message != null ? message : allowNewContainerName ? "Enter or select the parent folder:"
				: "Select the parent folder:");
		label.setFont(getFont());
		// The field exists only when new names are allowed; otherwise it stays null.
		if (allowNewContainerName) {
			containerNameField = new Text(this, SWT.SINGLE | SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = sizingTextWidth;
			containerNameField.setLayoutData(data);
			containerNameField.setFont(getFont());
			containerNameField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					notifyListener();
				}
			});
		}
		createTreeViewer(heightHint);
	}

	protected abstract MFContainerContentProvider createContainerContentProvider();

	protected abstract IPath adjustPath(IPath path);

	private void createTreeViewer(int heightHint) {
		Composite composite = new Composite(this, SWT.BORDER);
		composite.setLayout(new GridLayout());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = SIZING_SELECTION_PANE_WIDTH;
		data.heightHint = heightHint;
		composite.setLayoutData(data);
		treeViewer = new TreeViewer(composite, SWT.NONE);
		treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		MFContainerContentProvider contentProvider = createContainerContentProvider();
		// Passed on before setInput, so the first listing already honours it.
		contentProvider.showClosedProjects(showClosedProjects);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		treeViewer.setComparator(new org.eclipse.jface.viewers.ViewerComparator());
		// Hash lookup relies on the resources' equals and hashCode.
		treeViewer.setUseHashlookup(true);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Every element the provider gives is a container; an empty selection yields null
				// and so no chosen path.
				containerSelectionChanged((IContainer) ((IStructuredSelection) event.getSelection()).getFirstElement());
			}
		});
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object item = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (item != null) {
					// A double click also toggles the node's expansion.
					treeViewer.setExpandedState(item, !treeViewer.getExpandedState(item));
				}
			}
		});
		// The workspace input makes the projects the top level.
		treeViewer.setInput(ResourcesPlugin.getWorkspace());
	}

	private void containerSelectionChanged(IContainer container) {
		// The adjusted path, not the clicked container's own, is what gets stored and shown.
		selectedContainerPath = container != null ? adjustPath(container.getFullPath()) : null;
		// The field shows the path without its leading slash: /P/models becomes P/models.
		if (containerNameField != null) {
			// setting the field notifies the listener through its modify listener
			containerNameField.setText(selectedContainerPath != null ? selectedContainerPath.makeRelative().toString() : "");
		} else {
			notifyListener();
		}
	}

	private void notifyListener() {
		if (listener != null) {
			Event event = new Event();
			// The event's widget is this group, so one listener can tell several groups apart.
			event.type = SWT.Selection;
			event.widget = this;
			listener.handleEvent(event);
		}
	}

	/**
	 * The chosen container path (what the field holds when a new name is allowed), or null when
	 * none is chosen.
	 */
	public IPath getContainerFullPath() {
		if (allowNewContainerName) {
			// Trimmed text becomes absolute again: " P/models " gives /P/models, and blank text
			// gives null.
			String name = containerNameField.getText().trim();
			return name.isEmpty() ? null : new Path(name).makeAbsolute();
		}
		return selectedContainerPath;
	}

	public void setSelectedContainer(IContainer container) {
		// Ancestors are expanded from the container's parent upward, stopping when getParent
		// returns null; the selection is then revealed.
		for (IContainer parent = container.getParent(); parent != null; parent = parent.getParent()) {
			treeViewer.setExpandedState(parent, true);
		}
		treeViewer.setSelection(new StructuredSelection(container), true);
	}
}
