/*
 * Shows a checkbox tree dialog for picking CSS and JS files from the style projects of the
 * referenced projects, and edits the caller's path set in place. Workspace projects appear as
 * IResource elements, and the other projects appear as java.io.File elements read from disk. Each
 * path has the form "projectName/relative/path". CheckStateListener changes the set, then calls
 * selectResources, which clears the tree's check state and rebuilds it from the set, dropping any
 * path the tree cannot show. projectsByPaths links canonical project directories back to their
 * style projects, so getParent and getRelativePath can turn a File into a tree parent or a path.
 */
package com.cyderex.ide.ui.dialogs;

import static org.apache.commons.io.filefilter.FileFilterUtils.makeCVSAware;
import static org.apache.commons.io.filefilter.FileFilterUtils.makeSVNAware;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.substringAfter;
import static org.apache.commons.lang.StringUtils.substringAfterLast;
import static org.apache.commons.lang.StringUtils.substringBefore;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class LinkedResourcesTreeDialog extends SelectionDialog {
	
	/**
	 * The caller's own set, edited in place: selectResources removes entries it cannot check and
	 * the listener adds or removes entries. The text before the first "/" is taken as the project
	 * name.
	 */
	private Set<String> paths;
	/**
	 * Holds only the projects that are not in the workspace, keyed by canonical directory path so
	 * that keys match File.getCanonicalPath results in getParent and getRelativePath.
	 */
	private Map<String, IStyleProject> projectsByPaths;
	private CheckboxTreeViewer treeViewer;
	private IProject[] referencedProjects;
	
	/**
	 * Used below a project's top level on disk: it accepts every directory and files ending in css
	 * or js, in any case, so "Main.CSS" is accepted and "a.txt" is not. The commons-io wrappers
	 * also reject .svn and CVS directories.
	 */
	private final static FileFilter DIR_FILTER = makeCVSAware(makeSVNAware(
			new IOFileFilter() {

				public boolean accept(File file) {
					if(file.isDirectory()) return true;
					String ext = defaultString(substringAfterLast(file.getName(), "."));
					if(ext.equalsIgnoreCase("css") || ext.equalsIgnoreCase("js")) return true;
					return false;
				}

				public boolean accept(File dir, String name) {
					return accept(new File(dir, name));
				}
			}));

	/**
	 * Applied only to the top level of a project on disk, as DIR_FILTER, but it also hides the
	 * META-INF and Units directories there.
	 */
	private final static FileFilter PROJECT_FILTER = makeCVSAware(makeSVNAware(
			new IOFileFilter() {

				public boolean accept(File file) {
					if(file.isDirectory()) {
						String name = file.getName();
						if(name.equals("META-INF") || name.equals("Units")) return false;
						return true;
					}
					String ext = defaultString(substringAfterLast(file.getName(), "."));
					if(ext.equalsIgnoreCase("css") || ext.equalsIgnoreCase("js")) return true;
					return false;
				}

				public boolean accept(File dir, String name) {
					return accept(new File(dir, name));
				}
			}));

	/**
	 * A project whose directory cannot be made canonical is left out of the map, so its files get
	 * no project parent and no relative path.
	 */
	public LinkedResourcesTreeDialog(Shell parent, Set<String> paths, IProject[] referencedProjects) {
		super(parent);
		setTitle("Linked Resources");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.paths = paths;
		this.referencedProjects = referencedProjects;
		projectsByPaths = new HashMap<String, IStyleProject>();
		for (IStyleProject styleProject : StylesPlugin.getStyleModel()
				.getStyleProjects(referencedProjects)) {
			if(!styleProject.isWorkspaceProject()) {
				try {
					projectsByPaths.put(new File(styleProject.getAbsolutePath()).getCanonicalPath(),
							styleProject);
				} catch (IOException e) {
				}
			}
		}
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createSelectionComponent(area);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		DialogUtils.createLabel(selComponent, "Select the resource", SWT.NONE);
		Tree tree = new Tree(selComponent, SWT.BORDER | SWT.CHECK);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());
		treeViewer = new CheckboxTreeViewer(tree);
		treeViewer.setLabelProvider(new TreeLabelProvider());
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		// The style model is the root input, and its children are the style projects.
		treeViewer.setInput(StylesPlugin.getStyleModel());
		// Must run after the content provider is set, because selectResources walks parents
		// through it.
		selectResources();
		treeViewer.addCheckStateListener(new CheckStateListener());
		PlatformUI
		.getWorkbench()
		.getHelpSystem()
		.setHelp(
				selComponent,
				new StringBuilder("com.cyderex.ide.ui.")
						.append(getClass().getSimpleName()).toString());
		return selComponent;
	}

	/**
	 * Rebuilds all check marks from paths and prunes the set. For example, "web/css/site.css"
	 * resolves project "web" and then checks "css/site.css" under it. If the project is unknown,
	 * or setChecked returns false because the viewer has no item for that element, the path is
	 * removed.
	 */
	private void selectResources() {
		treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
		IStyleModel styleModel = StylesPlugin.getStyleModel();
		for (Iterator<String> pathIterator = paths.iterator(); pathIterator.hasNext();) {
			String path = pathIterator.next();
			String projectName = substringBefore(path, "/");
			IStyleProject styleProject = styleModel.getStyleProject(projectName, referencedProjects);
			if(styleProject == null) {
				pathIterator.remove();
			}
			else if(styleProject.isWorkspaceProject()){
				if(!treeViewer.setChecked(
						styleProject.getProject().getFile(substringAfter(path, "/")), true)) {
					pathIterator.remove();
				}
			}
			else {
				// The File is matched against tree elements by File.equals, which compares path
				// strings, so it is built the same way as the project's listed children.
				File resFile = new File(styleProject.getAbsolutePath() + File.separatorChar +	
						substringAfter(path, "/"));
				if(!treeViewer.setChecked(resFile, true)) {
					pathIterator.remove();
				}
			}
		}
		// Every ancestor of a checked element, up to the model, is gray-checked to show a partial
		// selection beneath it.
		for (Object checkedElem : treeViewer.getCheckedElements()) {
			for (Object parent = ((ITreeContentProvider) treeViewer.getContentProvider()).getParent(checkedElem); parent != null; parent = ((ITreeContentProvider) treeViewer.getContentProvider()).getParent(parent)) {
                treeViewer.setGrayChecked(parent, true);
            }
		}
	}

	/**
	 * Workspace resources use the workbench images and names, style projects use their own image
	 * and name, and disk files use the shared folder or file image and their file name.
	 */
	private static final class TreeLabelProvider extends LabelProvider {
		private static final ILabelProvider WORKBENCH_LABEL_PROVIDER = new WorkbenchLabelProvider();

		
		public Image getImage(Object element) {
			if(element instanceof IResource) return WORKBENCH_LABEL_PROVIDER.getImage(element);
			if(element instanceof IStyleProject) return StylesImages.get((IStyleProject)element);
			if(element instanceof File) {
				File file = (File) element;
				ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
				if(file.isDirectory())
					return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
				else
					return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
			}
			return super.getImage(element);
		}

		public String getText(Object element) {
			if(element instanceof IResource) return WORKBENCH_LABEL_PROVIDER.getText(element);
			if(element instanceof IStyleProject) return ((IStyleProject)element).getName();
			if(element instanceof File) return ((File)element).getName();
			return super.getText(element);
		}

	}
	
	/**
	 * Children are cached per element for the life of the provider, so the recursive hasChildren
	 * calls from filterChildren and later lookups do not rescan the workspace or disk. Changes
	 * made while the dialog is open are not picked up.
	 */
	private final class TreeContentProvider implements ITreeContentProvider {
		private Map<Object, Object[]> cachedChildren = new HashMap<Object, Object[]>();
		
		public Object[] getChildren(Object parentElement) {
			Object[] children = cachedChildren.get(parentElement);
			if(children == null) {
				children = doGetChildren(parentElement);
				cachedChildren.put(parentElement, children);
			}
			return children;
		}

		/**
		 * Chooses the source of children by element type: model to projects, a workspace project
		 * or folder to filtered members, and a disk project or directory to filtered listFiles
		 * output. Any other element, such as a plain file, has no children.
		 */
		private Object[] doGetChildren(Object parentElement) {
			if(parentElement instanceof IStyleModel) {
				return ((IStyleModel)parentElement).getStyleProjects(referencedProjects).toArray();
			}
			if(parentElement instanceof IStyleProject) {
				IStyleProject styleProject = ((IStyleProject)parentElement);
				if(styleProject.isWorkspaceProject()) {
					return filterChildren(getResources(((IStyleProject) parentElement).getProject()).toArray());
				}
				File styleDir = new File(styleProject.getAbsolutePath());
				return filterChildren(styleDir.listFiles(PROJECT_FILTER));
			}
			if(parentElement instanceof IFolder) {
				return filterChildren(getResources((IFolder)parentElement).toArray());
			}
			if(parentElement instanceof File) {
				File file = (File)parentElement;
				if(file.isDirectory()) {
					return filterChildren(file.listFiles(DIR_FILTER));
				}
				else  return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * Keeps every folder except Units and META-INF directly under a project, and keeps only
		 * accessible files with a css or js extension. If members() fails, the list collected so
		 * far is returned.
		 */
		private List<IResource> getResources(IContainer container) {
			List<IResource> resources = new ArrayList<IResource>();
			if(container.isAccessible()) {
				try {
					for (IResource resource : container.members()) {
						if((resource.getType() & IResource.FOLDER) != 0) {
							String name = resource.getName();
							if((container.getType() & IResource.PROJECT) != 0) {
								if(name.equals("Units") || name.equals("META-INF")) continue;
							}
							resources.add(resource);
						}
						else if( (resource.getType() & IResource.FILE) != 0) {
							if(resource.isAccessible()) {
								String ext = defaultString(resource.getFileExtension());
								if(ext.equalsIgnoreCase("css") || ext.equalsIgnoreCase("js")) {
									resources.add(resource);
								}
							}
						}
					}
				}
				catch (CoreException e) {
				}
			}
			return resources;
		}

		/**
		 * Resolves the chain file to folder to style project to model. A resource directly under a
		 * project maps to that project's style element, and a disk file whose parent directory is
		 * a known project root maps to that style project. Null, returned at the file system root
		 * or when canonicalization fails, ends the ancestor walk in selectResources.
		 */
		public Object getParent(Object element) {
			if(element instanceof IResource) {
				IResource parent = ((IResource)element).getParent();
				if(parent instanceof IProject) {
					return StylesPlugin.getStyleModel().getElementByResource(parent);
				}
				return parent;
			}
			if(element instanceof IStyleProject) return StylesPlugin.getStyleModel();
			if(element instanceof File) {
				File parentFile = ((File)element).getParentFile();
				if(parentFile == null) return null;
				try {
					String path = parentFile.getCanonicalPath();
					IStyleProject styleProject = projectsByPaths.get(path);
					if(styleProject == null) {
						return parentFile;
					}
					return styleProject;
				} catch (IOException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Calling this fills the cache through getChildren, so the answer matches the filtered
		 * children.
		 */
		public boolean hasChildren(Object element) {
			if(getChildren(element).length > 0) return true;
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
		}
		
		/**
		 * Folders are kept only if something under them survives filtering, so empty branches are
		 * hidden. hasChildren recurses through getChildren, so the first call walks the whole
		 * subtree. A null array (File.listFiles on an unreadable directory) gives an empty list.
		 */
		private Object[] filterChildren(Object[] children) {
			if(children == null) return ArrayUtils.EMPTY_OBJECT_ARRAY;
			List<Object> filteredChildren = new ArrayList<Object>(children.length);
			for (Object child : children) {
				if(child instanceof IFile) {
					filteredChildren.add(child);
				}
				else if(child instanceof File) {
					File file = (File) child;
					if(file.isDirectory()) {
						if(hasChildren(file)) {
							filteredChildren.add(child);
						}
					}
					else {
						filteredChildren.add(child);
					}
				}
				else if(child instanceof IFolder) {
					if(hasChildren(child)) {
						filteredChildren.add(child);
					}
				}
			}
			return filteredChildren.toArray();
		}

	}
	
	/**
	 * Each toggle updates paths, then calls selectResources, so gray marks and pruned paths stay
	 * consistent with the set.
	 */
	private final class CheckStateListener implements
			ICheckStateListener {
		public void checkStateChanged(final CheckStateChangedEvent event) {
			// Shows a busy cursor while a subtree walk may scan many files.
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					checkStateChanged(event.getElement(), event.getChecked());
				}
			});
		}

		private void checkStateChanged(Object element, boolean checked) {
			if(element instanceof IFile) {
				IFile file = (IFile) element;
				// Workspace full paths start with "/", and substring(1) turns "/web/css/a.css"
				// into "web/css/a.css", the format used in paths.
				if(checked) paths.add(file.getFullPath().toString().substring(1));
				else paths.remove(file.getFullPath().toString().substring(1));
			}
			else if(element instanceof File) {
				File file = (File) element;
				if(file.isDirectory()) {
					// A directory is not stored itself: its files are added or removed instead.
					selectSubTree(element, checked);
				}
				else {
					String relPath = getRelativePath(file);
					if(relPath != null) {
						if(checked) paths.add(relPath);
						else paths.remove(relPath);
					}
				}
			}
			else if(element instanceof IFolder) {
				selectSubTree(element, checked);
			}
			else if(element instanceof IStyleProject) {
				selectSubTree(element, checked);
			}
			// Re-applying the set also unchecks container nodes, since only files stay in paths.
			selectResources();
		}

		/**
		 * Strips a matching project directory prefix from the canonical path and puts the project
		 * name in its place, with separators turned to '/'. For example, project "base" at
		 * /opt/s/base and file /opt/s/base/css/a.css give "base" + "/css/a.css". Returns null if
		 * no project prefix matches or canonicalization fails.
		 */
		private String getRelativePath(File file) {
			String filePath = null;
			try {
				filePath = file.getCanonicalPath();
				for (String projectPath : projectsByPaths.keySet()) {
					if(filePath.startsWith(projectPath)) {
						IStyleProject styleProject = projectsByPaths.get(projectPath);
						return styleProject.getName() + filePath.substring(projectPath.length()).replace(File.separatorChar, '/');
					}
				}
			} catch (IOException e) {
			}
			return null;
		}

		/**
		 * Walks the same cached, filtered children the tree shows, so only listed CSS and JS files
		 * are added or removed.
		 */
		private void selectSubTree(Object node, boolean checked) {
			for (Object child : ((ITreeContentProvider) treeViewer.getContentProvider()).getChildren(node)) {
				if(child instanceof IFolder) {
					selectSubTree(child, checked);
				}
				else if(child instanceof IFile) {
					String path = ((IFile)child).getFullPath().toString().substring(1);
					if(checked) paths.add(path);
					else paths.remove(path);
				}
				else if(child instanceof File) {
					File file = (File) child;
					if(file.isDirectory()) {
						selectSubTree(child, checked);
					}
					else {
						String path = getRelativePath(file);
						if(checked) paths.add(path);
						else paths.remove(path);
					}
				}
			}
		}
	}

}
