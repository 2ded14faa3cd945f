package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.viewers.Viewers;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Specialized selection dialog that may return paths from the workspace or the
 * local file system. The dialog shows two radio buttons, one to indicate whether
 * a workspace path should be returned or not, and other to decide whether a
 * file path should be returned or not. If the workspace is selected, a tree
 * view is enabled to pick single or multiple resources. If the file system option
 * is selected, a file text field and browse button are enabled to select a file path.
 * 
 */
public final class HybridResourceSelectionDialog extends
		CommonTitleAreaDialog {

	/**
	 * Builder for creating new instances of {@link HybridResourceSelectionDialog}.
	 * 
	 */
	public static final class Builder {

		private final Shell shell;
		private final DialogConfiguration dialogConf;
		private boolean singleSelection;
		private Collection<IPath> paths;
		private ViewerFilter resourceFilter;
		private File file;
		private List<String> fileExtensions;
		private String settingsKey;

		/**
		 * @param shell
		 *            Parent shell
		 * @param dialogConf
		 *            Contains the dialog's title and the messages to use
		 */
		public Builder(Shell shell, DialogConfiguration dialogConf) {
			this.shell = shell;
			this.dialogConf = dialogConf;
		}

		/**
		 * Creates a new instance of {@link HybridResourceSelectionDialog}.
		 * 
		 * @return A new instance of {@link HybridResourceSelectionDialog}.
		 */
		public HybridResourceSelectionDialog build() {
			return new HybridResourceSelectionDialog(this);
		}

		/**
		 * Indicates that the user should only select a single workspace
		 * resource.
		 * 
		 * @return This builder
		 */
		public Builder singleSelection() {
			this.singleSelection = true;
			return this;
		}

		/**
		 * Sets the initial list of selected workspace resources.
		 * 
		 * @param paths
		 *            List of initial paths
		 * @return This builder
		 */
		public Builder resources(@Nullable Collection<IPath> paths) {
			this.paths = paths;
			return this;
		}

		/**
		 * Sets the initial selected file system path.
		 * 
		 * @param file
		 *            The initial file
		 * @return This builder
		 */
		public Builder file(@Nullable File file) {
			this.file = file;
			return this;
		}

		/**
		 * Sets the given filter to restrict visible resources.
		 * 
		 * @param resourceFilter
		 *            The filter to use for the workspace tree
		 * @return This builder
		 */
		public Builder resourceFilter(@Nullable ViewerFilter resourceFilter) {
			this.resourceFilter = resourceFilter;
			return this;
		}

		/**
		 * Binds the dialog to its setting state using the given key.
		 * 
		 * @param settingsKey
		 *            The dialog's settings key
		 * @return This builder
		 */
		public Builder settingsKey(String settingsKey) {
			this.settingsKey = settingsKey;
			return this;
		}

		/**
		 * Restricts the visible files extensions.
		 * 
		 * @param fileExtensions
		 *            File extensions to consider. If <code>null</code>, all
		 *            files are allowed
		 * @return This builder
		 */
		public Builder fileExtensions(@Nullable List<String> fileExtensions) {
			this.fileExtensions = fileExtensions;
			return this;
		}
	}

	private static final String BROWSE_PATH_SETTING_KEY = "browsePath";

	private final DialogConfiguration dialogConf;
	private final boolean singleSelection;
	private Set<IResource> resources;
	private int invalidPathCount;
	private File file;
	private final ViewerFilter resourceFilter;
	private String[] fileExtensions;
	private final String settingsKey;
	private TreeViewer viewer;
	private ITreeContentProvider contentProvider;
	private Button workspaceRadioButton;
	private Button fileRadioButton;
	private Text browseText;

	/**
	 * @param builder
	 *            The builder used to configure the dialog.
	 */
	private HybridResourceSelectionDialog(Builder builder) {
		super(builder.shell, builder.dialogConf);
		dialogConf = builder.dialogConf;
		singleSelection = builder.singleSelection;
		settingsKey = builder.settingsKey;
		if (builder.paths != null) {
			resources = Workspaces.getExistingResources(builder.paths);
			// Paths that no longer resolve to existing resources are counted for the warning. For
			// example, 5 paths with 3 existing resources give 2 invalid paths.
			invalidPathCount = builder.paths.size() - resources.size();
		}
		resourceFilter = builder.resourceFilter;
		file = builder.file;
		if (builder.fileExtensions != null && !builder.fileExtensions.isEmpty()) {
			fileExtensions = builder.fileExtensions.toArray(new String[0]);
		} else {
			// A null or empty extension list falls back to a single "*.*" filter, so the file
			// dialog shows every file.
			fileExtensions = new String[] { "*.*" };
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);

		Composite content = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(content);

		createWorkspaceArea(content);
		createFileSystemArea(content);
		return mainArea;
	}

	@Override
	protected void postCreateContents() {
		updateMessage();
	}

	/**
	 * The message follows the active radio button. In workspace mode the restore warning stays
	 * until the user changes the tree selection. In file mode the typed path must name an existing
	 * regular file.
	 */
	private void updateMessage() {
		if (workspaceRadioButton.getSelection()) {
			if (invalidPathCount > 0) {
				setMessage(String.format("Unable to restore %d invalid path%s",
						invalidPathCount, invalidPathCount > 1 ? "s" : ""),
						IMessageProvider.WARNING);
			} else {
				setMessage(dialogConf.areaMessage,
						IMessageProvider.NONE);
			}
		} else {
			// A null text becomes an empty path, which is never a file, so it shows the "Invalid
			// file" warning.
			File file = new File(Strings.nullToEmpty(browseText.getText()));
			if (file.isFile() && file.exists()) {
				setMessage(dialogConf.areaMessage,
						IMessageProvider.NONE);
			} else {
				setMessage("Invalid file",
						IMessageProvider.WARNING);
			}
		}
	}

	private void createWorkspaceArea(Composite parent) {
		workspaceRadioButton = new Button(parent, SWT.RADIO);
		workspaceRadioButton.setText("Workspace:");
		// Workspace mode is the default whenever no initial file was given. The same rule sets the
		// enabled state below and in the file system area.
		workspaceRadioButton.setSelection(file == null);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(workspaceRadioButton);

		// The widget style decides the viewer type. Multiple selection needs check boxes because
		// later code casts the viewer to CheckboxTreeViewer.
		Tree tree = singleSelection ? new Tree(parent, SWT.BORDER)
				: new Tree(parent, SWT.BORDER | SWT.CHECK);
		viewer = singleSelection ? new TreeViewer(tree)
				: new CheckboxTreeViewer(tree);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Any change to the selection clears the "unable to restore" warning.
				invalidPathCount = 0;
				updateMessage();
			}
		});
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		contentProvider = new WorkbenchContentProvider();
		viewer.setContentProvider(contentProvider);
		viewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		if (resourceFilter != null) {
			viewer.addFilter(resourceFilter);
		}
		// The filter and comparator are set before the input, so the first population is already
		// filtered and sorted.
		viewer.setInput(Workspaces.getRoot());
		GridDataFactory.fillDefaults().grab(true, false)
				.hint(Dialogs.defaultSize(viewer)).span(2, 1).applyTo(tree);

		if (resources != null) {
			if (singleSelection) {
				// In single mode only the first resource of the set is preselected and revealed.
				if (resources.size() > 0) {
					viewer.setSelection(
							new StructuredSelection(resources.iterator().next()),
							true);
				}
			} else {
				Viewers.setDefaultCheckedElements((CheckboxTreeViewer) viewer,
						resources.toArray());
				Viewers.addDefaultCheckStateListener((CheckboxTreeViewer) viewer);
			}
		}
		workspaceRadioButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// SWT sends a selection event to both the newly selected and the deselected radio
				// button. Each listener therefore only reads its own button's state.
				tree.setEnabled(workspaceRadioButton.getSelection());
				updateMessage();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		tree.setEnabled(file == null);

		if (singleSelection) {
			viewer.addDoubleClickListener(new IDoubleClickListener() {

				public void doubleClick(DoubleClickEvent event) {
					// A double click goes through buttonPressed, so the result is captured exactly
					// as it is with the OK button.
					buttonPressed(OK);
				}
			});
		}

	}

	private void createFileSystemArea(Composite parent) {
		fileRadioButton = new Button(parent, SWT.RADIO);
		fileRadioButton.setText("File system:");
		fileRadioButton.setSelection(file != null);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fileRadioButton);

		browseText = new Text(parent, SWT.BORDER);
		if (file != null) {
			browseText.setText(file.getAbsolutePath());
		}
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(true, true)
				.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0)
				.applyTo(browseText);

		final Button browseButton = new Button(parent, SWT.PUSH);
		browseButton.setText("Browse...");
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).grab(false,
				false).applyTo(browseButton);

		browseButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
				dialog.setFilterExtensions(fileExtensions);

				// The last browsed folder is remembered per settings key. Without a key, nothing
				// is restored or stored.
				if (settingsKey != null) {
					IDialogSettings settings = Dialogs.getDialogSettings(
							CommonUIPlugin.getDefault(),
							settingsKey);
					dialog.setFilterPath(settings
							.get(BROWSE_PATH_SETTING_KEY));
				}
				String result = dialog.open();

				// Cancelling the file dialog leaves the text and the stored folder unchanged.
				if (result == null) {
					return;
				}
				if (settingsKey != null) {
					IDialogSettings settings = Dialogs.getDialogSettings(
							CommonUIPlugin.getDefault(),
							settingsKey);
					settings.put(BROWSE_PATH_SETTING_KEY,
							dialog.getFilterPath());
				}

				// The full path is the chosen folder plus the file name, shown with platform
				// separators. For example, folder "C:\data" and "a.txt" give "C:\data\a.txt".
				IPath path = new Path(dialog.getFilterPath());
				String fileName = dialog.getFileName();
				IPath binaryPath = path.append(fileName).makeAbsolute();
				String path2 = binaryPath.toOSString();
				browseText.setText(path2);
			}
		});

		fileRadioButton.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				browseText.setEnabled(fileRadioButton.getSelection());
				browseButton.setEnabled(fileRadioButton.getSelection());
				updateMessage();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		browseText.setEnabled(file != null);
		browseButton.setEnabled(file != null);

		browseText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateMessage();
			}
		});

	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Results are read before super.buttonPressed, which closes the dialog for OK and disposes
		// the widgets read here.
		if (buttonId == OK) {
			if (workspaceRadioButton.getSelection()) {
				file = null;
				resources = getSelectedResources();

			} else {
				String filePath = Strings.nullToEmpty(browseText.getText());
				// A blank path yields no file and an empty resource set. The resource set is null
				// only when a file path was entered.
				if (Strings2.isBlank(filePath)) {
					file = null;
					resources = ImmutableSet.of();
				} else {
					file = new File(filePath);
					resources = null;
				}
			}
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Single mode returns at most the first selected element, and only if it is an IResource.
	 * Multiple mode walks the checked tree from the workspace root's children.
	 */
	private Set<IResource> getSelectedResources() {
		if (singleSelection) {
			IResource res = Objects2.as(Selections.getFirstElement(viewer
					.getSelection()), IResource.class);

			if (res == null) {
				return Collections.emptySet();
			}
			return ImmutableSet.of(res);
		}

		Set<IResource> resources = Sets.newHashSet();
		for (Object child : contentProvider.getChildren(viewer.getInput())) {
			addSelectedResources(child, resources);
		}
		return ImmutableSet.copyOf(resources);
	}

	private void addSelectedResources(Object element, Set<IResource> resources) {
		CheckboxTreeViewer checkboxViewer = (CheckboxTreeViewer) viewer;
		if (element instanceof IContainer) {
			// A fully checked container is returned as a whole and its children are not visited.
			// An unchecked or grayed (partially checked) container is descended so that its
			// checked members are collected individually.
			if (!checkboxViewer.getChecked(element)
					|| checkboxViewer.getGrayed(element)) {
				for (Object child : contentProvider.getChildren(element)) {
					addSelectedResources(child, resources);
				}
			} else {
				resources.add((IResource) element);
			}
		} else if (element instanceof IResource) {
			if (checkboxViewer.getChecked(element)) {
				resources.add((IResource) element);
			}
		}
	}

	/**
	 * Returns the selected workspace resources. After the dialog is confirmed
	 * with a file system path, this returns <code>null</code>.
	 * 
	 * @return The set of selected workspace resources or <code>null</code> if
	 *         a file was selected.
	 */
	public Set<IResource> getResources() {
		return resources;
	}

	/**
	 * Returns the selected file system path or <code>null</code> if the
	 * workspace or no file was selected.
	 * 
	 * @return The selected path or <code>null</code> if none
	 */
	public File getFile() {
		return file;
	}
}
