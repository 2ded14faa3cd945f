/*
 * Lets the user tick files of one units project in a checkbox tree, choose an existing export
 * directory and enter a zip file name. The choices go into the shared wizard context map under
 * "paths", "files", "name" and "location". Each time the page is shown it reads "project" and
 * "unit" from that map, fills the tree from the workspace root and proposes a zip name. Below the
 * project the tree walks directories on disk with java.io.File. One check listener pushes check
 * marks down to subtrees and gray-checks ancestors, and a second one recomputes completion and
 * rebuilds the lists of selected files.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class WR5ExportResourcesWizardPage extends WizardPage {

	private CheckboxTreeViewer projectsViewer;
	/**
	 * Shared with the other wizard pages: this page reads "project" and "unit" and writes "paths",
	 * "files", "name" and "location".
	 */
	private Map<String, Object> wizardContext;
	private Text name;
	private DirectoryFieldEditor dirEditor;
	/**
	 * Null until setVisible runs. getChildren compares projects against it, and the check listener
	 * strips its disk location from file paths.
	 */
	private IProject project;

	/**
	 * Dialog settings key whose stored value seeds the export directory in createControl.
	 */
	private static final String SOURCE_DIR = "SOURCE_DIR"; //$NON-NLS-1$
	/**
	 * Used below the project's top level, where it hides only CVS and SVN metadata folders.
	 */
	private static final FileFilter FILE_FILTER = FileFilterUtils
			.makeCVSAware(FileFilterUtils.makeSVNAware(null));
	/**
	 * Used only for the project's top-level entries. Besides the CVS/SVN folders, it hides Units,
	 * plugin.xml, META-INF, build.properties, bin and every name starting with a dot.
	 */
	private static final FileFilter UNIT_PROJECT_FILTER = FileFilterUtils
			.makeCVSAware(FileFilterUtils.makeSVNAware(new IOFileFilter() {
				public boolean accept(File file) {
					String name = file.getName();
					return !name.equals("Units") && !name.equals("plugin.xml")
							&& !name.startsWith(".") && !name.equals("META-INF")
							&& !name.equals("build.properties")
							&& !name.equals("bin");
				}

				// The two-argument form delegates so that both filter interfaces apply the same
				// name rule.
				public boolean accept(File dir, String name) {
					return accept(new File(dir, name));
				}

			}));

	/**
	 * The page starts incomplete; only the listeners and setVisible can mark it complete.
	 */
	public WR5ExportResourcesWizardPage(String pageName,
			Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		setPageComplete(false);
		setErrorMessage(null);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(2, false));
		topLevel
				.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
						| GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		gd.horizontalSpan = 2;
		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setLayoutData(gd);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the resources to export:");

		Tree tree = new Tree(topLevel, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.SINGLE);
		projectsViewer = new CheckboxTreeViewer(tree);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		tree.setLayoutData(data);

		projectsViewer.setContentProvider(new ProjectsContentProvider());
		projectsViewer.setLabelProvider(new ProjectsLabelProvider());
		// The listener added next reads getCheckedElements, so it sees the subtree checks this one
		// makes synchronously inside BusyIndicator.showWhile.
		projectsViewer.addCheckStateListener(new CheckStateListener());
		projectsViewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checked elements include folders and gray-checked ancestors. Only regular files
				// are exported, because of the isFile test below.
				IStructuredSelection selection = new StructuredSelection(
						projectsViewer.getCheckedElements());
				if (pageComplete()) {
					setPageComplete(true);
				} else {
					setPageComplete(false);
				}
				// Both lists are rebuilt from scratch on every check change, so the context always
				// matches the current tree.
				List<File> selectedFiles = new ArrayList<File>();
				List<String> paths = new ArrayList<String>();
				for (Object sel : selection.toList()) {
					if (sel instanceof File) {
						File selFile = (File) sel;
						if (selFile.isFile()) {
							selectedFiles.add(selFile);
							// Relative path below the project directory on disk, e.g.
							// "/ws/shop/src/A.java" with project location "/ws/shop" gives "src/A.java",
							// with the platform separator turned into '/'.
							String path = StringUtils.substringAfter(
									selFile.getPath(), project.getLocation().toFile().getPath()
											+ File.separator).replace(File.separatorChar, '/');
							paths.add(path);
						}
					}
				}
				wizardContext.put("paths", paths);
				wizardContext.put("files", selectedFiles);
				wizardContext.put("name", name.getText());
			}
		});

		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionData.horizontalSpan = 2;
		dirSelectionArea.setLayoutData(dirSelectionData);
		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 3;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);

		dirEditor = new DirectoryFieldEditor("directorySelect",
				"Export Directory:", dirSelectionArea);
		// Completion is recomputed on each edit, but the error message is only cleared, never set,
		// here. The raw text is stored as "location".
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(
				new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						if (pageComplete()) {
							setPageComplete(true);
						} else {
							setPageComplete(false);
						}
						if (isPageComplete())
							setErrorMessage(null);
						wizardContext.put("location", dirEditor
								.getStringValue());
					}
				});

		Composite nameComposite = DialogUtils.createComposite(topLevel,
				SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		nameComposite.setLayoutData(gd);
		GridLayout nameLayout = new GridLayout(2, false);
		nameLayout.marginWidth = 0;
		nameLayout.marginHeight = 0;
		nameComposite.setLayout(nameLayout);
		name = DialogUtils.createStringField(nameComposite, "Zip File Name:");
		name.setLayoutData(gd);
		name.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				// An empty name blocks the page. A non-empty name is stored and clears the error,
				// but it marks the page complete only when the directory also exists.
				if (name.getText().equals("")) {
					setErrorMessage("Insert a name for the resulting zip file.");
					setPageComplete(false);
				} else {
					wizardContext.put("name", name.getText());
					setErrorMessage(null);
					if (pageComplete()) {
						setPageComplete(true);
					}
				}
			}
		});

		// setStringValue changes the text control, which fires the modify listener above, so a
		// saved directory also reaches the context as "location".
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			dirEditor.setStringValue(settings.get(SOURCE_DIR));
			setPageComplete(pageComplete());
		}
		// Whatever the saved directory gave, the page starts incomplete; setVisible recomputes
		// completion when the page appears.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		// The help context id is the plugin prefix plus this class's simple name.
		PlatformUI.getWorkbench()
				.getHelpSystem()
				.setHelp(parent,
						"com.cyderex.ide.units." + getClass().getSimpleName());
	}

	/**
	 * Both conditions must hold. For example, an existing "/tmp" with the name "unit_1.0" gives
	 * true, while the same directory with an empty name gives false.
	 */
	protected boolean pageComplete() {
		if (isValidLocation() && !name.getText().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Only existence is tested, against the editor's current text.
	 */
	private boolean isValidLocation() {
		File file = new File(dirEditor.getStringValue());
		return file.exists();
	}

	/**
	 * The workspace root is the invisible input; the root branch of getChildren decides the
	 * top-level items.
	 */
	public void fillProjectsViewer() {
		projectsViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
	}

	/**
	 * Workspace objects (the root and IProject) form the top of the tree, and plain java.io.File
	 * objects form everything below a project.
	 */
	public class ProjectsContentProvider extends WorkbenchContentProvider {

		public Object[] getChildren(Object parentElement) {
			// A project needs the units nature and at least one child. Since only the context
			// project ever has children, at most that one project is listed. A project whose
			// nature lookup throws CoreException is left out.
			if (parentElement instanceof IWorkspaceRoot) {
				IProject[] projects = ((IWorkspaceRoot) parentElement)
						.getProjects();
				List<IProject> wsProjects = new ArrayList<IProject>();
				for (IProject proj : projects) {
					try {
						if (proj.hasNature("com.cyderex.ide.units.wrunitsnature")
								&& hasChildren(proj)) {
							wsProjects.add(proj);
						}
					} catch (CoreException e) {
					}
				}
				return wsProjects.toArray();
			} else if (parentElement instanceof IProject) {
				IProject unitProject = (IProject) parentElement;
				// Any other project yields no children, which is what removes it from the root
				// level.
				if (unitProject.equals(project)) {
					File[] files = unitProject.getLocation().toFile()
							.listFiles(UNIT_PROJECT_FILTER);
					List<File> wsFiles = new ArrayList<File>();
					if (files != null) {
						for (File file : files) {
							if (file.isFile()) {
								wsFiles.add(file);
							} else if (file.listFiles(UNIT_PROJECT_FILTER).length > 0) {
								wsFiles.add(file);
							}
						}
						return wsFiles.toArray();
					}
				}
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			} else if (parentElement instanceof File) {
				// Nested folders use FILE_FILTER, so dot files and "bin" do appear below the top
				// level.
				File[] files = ((File) parentElement).listFiles(FILE_FILTER);
				List<File> wsFiles = new ArrayList<File>();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							wsFiles.add(file);
						} else if (file.listFiles(FILE_FILTER).length > 0) {
							wsFiles.add(file);
						}
					}
					return wsFiles.toArray();
				}
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			if (parentElement instanceof IFile) {
				File[] files = ((IFile) parentElement).getLocation().toFile()
						.listFiles(FILE_FILTER);
				List<File> wsFiles = new ArrayList<File>();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							wsFiles.add(file);
						} else if (file.listFiles(FILE_FILTER).length > 0) {
							wsFiles.add(file);
						}
					}
					return wsFiles.toArray();
				}
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * Computes the full child list, which lists a directory and each of its subfolders from
		 * disk on every call.
		 */
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object getParent(Object element) {
			if (element instanceof IResource) {
				return (((IResource) element).getParent());
			} else if (element instanceof File) {
				((File) element).getPath();
				// The workspace lookup uses the bare file name, so the chain climbs through disk
				// folders until a name matches a project. For example, "/ws/shop/src" → File
				// "/ws/shop" → IProject "shop" when the project is named after its folder.
				IResource parent = ResourcesPlugin.getWorkspace().getRoot()
						.findMember(new Path(((File) element).getName()));
				if (parent == null) {
					File parentFile = ((File) element).getParentFile();
					if (parentFile != null) {
						return parentFile;
					}
					return null;
				}
				return parent;
			} else if (element instanceof IProject) {
				return null;
			}
			return null;
		}

	}

	/**
	 * Recursively follows getParent until an IProject appears. For example, "/ws/shop/src/A.java"
	 * → "/ws/shop/src" → "/ws/shop" → project "shop". It returns null if the chain ends first.
	 */
	public IProject getParentProject(Object file) {
		Object parent = getContentProvider().getParent(file);
		if (parent == null) {
			// reached the top of the tree without finding a project
			return null;
		}
		if (!(parent instanceof IProject)) {
			return getParentProject(parent);
		} else {
			return (IProject) parent;
		}
	}

	public static class ProjectsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof IProject) {
				return ((IProject) element).getName();
			} else if (element instanceof File) {
				return ((File) element).getName();
			}
			return super.getText(element);
		}

		/**
		 * A units-nature project gets the units icon, and other projects get none. A directory
		 * named "src" gets the package folder icon, ".java" files the class icon, and everything
		 * else the generic folder or file icon.
		 */
		public Image getImage(Object element) {
			ISharedImages javaImages = JavaUI.getSharedImages();
			org.eclipse.ui.ISharedImages images = PlatformUI.getWorkbench()
					.getSharedImages();
			if (element instanceof IProject) {
				try {
					if (((IProject) element)
							.hasNature("com.cyderex.ide.units.wrunitsnature")) {
						return UnitsImages.get(UnitsImages.Key.UNITS_PROJECT);
					}
				} catch (CoreException e) {
				}
				return null;
			} else if (element instanceof File) {
				File file = (File) element;
				if (file.isDirectory()) {
					if (file.getName().equals("src")) {
						return javaImages
								.getImage("org.eclipse.jdt.ui.packagefolder_obj.gif");
					}
					return images.getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER);
				} else if (file.getName().endsWith(".java")) {
					return javaImages
							.getImage("org.eclipse.jdt.ui.classf_obj.gif");
				}
				return images.getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
			}
			return null;
		}
	}

	/**
	 * Applies the clicked state to the element and its whole subtree, then fixes the ancestors'
	 * states.
	 */
	private final class CheckStateListener implements ICheckStateListener {
		public void checkStateChanged(final CheckStateChangedEvent event) {

			BusyIndicator.showWhile(projectsViewer.getControl().getDisplay(),
					new Runnable() {
						public void run() {
							projectsViewer.setChecked(event.getElement(),
									event.getChecked());
							projectsViewer.setSubtreeChecked(
									event.getElement(), event.getChecked());

							// 1 item selected or unselected, so update parent
							// states too.

							if (event.getChecked()) {
								// 1.1 on true, everything up needs to be
								// [x][/]
								Object parent = getContentProvider().getParent(
										event.getElement());

								// Checking marks every ancestor up the getParent chain
								// gray-checked, including intermediate disk folders that may have
								// no tree item.
								while (parent != null) {
									projectsViewer.setGrayChecked(parent, event
											.getChecked());

									parent = getContentProvider().getParent(
											parent);
								}
							}
							// 1.2 on false, everything up needs to be [ ]
							updateHierarchy(getContentProvider().getParent(
									event.getElement()), event.getChecked());
						}
					});
		}
	}

	private ITreeContentProvider getContentProvider() {
		return ((ITreeContentProvider) projectsViewer.getContentProvider());
	}

	/**
	 * Walks up to the root. A non-gray ancestor just takes the new state. A gray one is cleared
	 * only when unchecking leaves none of its direct children checked; otherwise it stays
	 * gray-checked. For example, unchecking the last checked file in a gray "src" clears "src"
	 * too.
	 */
	private void updateHierarchy(Object element, boolean checked) {
		if (element == null) {
			// do nothing if null is passed in
			return;
		}

		if (!isGrayed(element)) {
			projectsViewer.setChecked(element, checked);
		} else {
			// gray-checked item should be no matter what checked
			if (isGrayed(element) && (!hasCheckedChildren(element))
					&& (!checked)) {
				// unless, all the children are unselected, then gray-checked
				// should be unchecked as well.
				projectsViewer.setGrayChecked(element, false);
			} else {
				// and if there are some selected it's gray, so pass in true
				projectsViewer.setGrayChecked(element, true);
			}
		}

		updateHierarchy(getContentProvider().getParent(element), checked);

	}

	/**
	 * Copies the viewer's checked elements on each call and searches them linearly.
	 */
	private boolean isChecked(Object element) {
		return getCheckedElements().contains(element);
	}

	private boolean isGrayed(Object element) {
		return getGrayedElements().contains(element);
	}

	/**
	 * Looks only at direct children, re-listed from disk through the content provider.
	 */
	private boolean hasCheckedChildren(Object element) {
		List children = getChildren(element);
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Object child = iter.next();
			if (isChecked(child))
				return true;
		}
		return false;
	}

	private List getCheckedElements() {
		return Arrays.asList(projectsViewer.getCheckedElements());
	}

	private List getGrayedElements() {
		return Arrays.asList(projectsViewer.getGrayedElements());
	}

	private List getChildren(Object treeElement) {
		return Arrays.asList(getContentProvider().getChildren(treeElement));
	}

	/**
	 * Context values are re-read on every showing, so choices made on earlier pages are picked up.
	 * When a unit is present, the name is reset to name_version, for example "orders_1.2",
	 * replacing any earlier edit.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			project = (IProject) wizardContext.get("project");
			fillProjectsViewer();
			IUnitType unitType = (IUnitType) wizardContext.get("unit");
			if (unitType != null) {
				name.setText(unitType.getName() + "_" + unitType.getVersion());
				wizardContext.put("name", name.getText());
			}
			setPageComplete(pageComplete());
		}
	}

}
