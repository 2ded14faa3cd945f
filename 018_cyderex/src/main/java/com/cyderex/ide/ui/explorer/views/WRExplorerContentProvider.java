/*
 * Supplies the explorer tree's children and parents. At the workspace root it returns either the
 * working sets plus the "others" and CydeRex group nodes, or five project groups that sort open
 * projects by kind and add style and unit projects known only to their plug-ins. Each
 * WebRationProjectsGroup caches the list it was last given and drops projects that have become
 * inaccessible when it is expanded, and getParent searches these caches. Style projects open
 * either as plain files or, in hierarchy mode, as folders followed by layout, page and helper
 * group nodes.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.ui.editors.AbstractWebViewEditorPaletteHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkingSet;

/**
 * Content provider class for the explorer.
 * 
 */
public final class WRExplorerContentProvider extends
		MFExplorerContentProvider {

	/**
	 * Allow to group CydeRex items by category (BPM Project, Web Project, etc.)
	 */
	static final class WebRationProjectsGroup {

		/**
		 * When true, a closed project stays in the group as long as its location still exists on
		 * disk. Only the Other Projects group sets it.
		 */
		private final boolean acceptClosedProjects;
		/**
		 * fChildren is the array handed to the viewer and childrenList is the read-only list that
		 * contains() searches. setChildren always sets both together.
		 */
		private Object[] fChildren;
		private List<?> childrenList;

		/**
		 * the category
		 */
		public final int category;

		/**
		 * the label
		 */
		public final String label;
		
		/**
		 * Constructs a new WebRationProjectsGroup
		 * @param category
		 * 			The group category
		 * @param label
		 * 			The group label
		 * @param acceptClosedProjects
		 * 			Whether closed projects have to be accepted as group element
		 * 			Used for the "Other Projects" group.
		 */
		public WebRationProjectsGroup(int category, String label, boolean acceptClosedProjects) {
			this.acceptClosedProjects = acceptClosedProjects;
			this.category = category;
			this.label = label;
		}

		/**
		 * A null list becomes empty. Returns this, so getChildren(Object) can add the group to its
		 * result in the same expression.
		 */
		private WebRationProjectsGroup setChildren(List<?> children) {
			if (children == null)
				children = Collections.emptyList();
			childrenList = Collections.unmodifiableList(children);
			fChildren = children.toArray();
			return this;
		}

		/**
		 * Returns the group children.
		 * Will remove from the children those that cannot be included in the group
		 * (refer to the constructor doc) or that are closed.
		 * @return the group children
		 */
		public Object[] getChildren() {
			// A group that has never been filled gets an empty list first, so the copy below never
			// starts from a null childrenList.
			if (fChildren == null)
				setChildren(null);
			boolean changed = false;
			// Works on a copy, because childrenList is unmodifiable and removing through its
			// iterator would throw.
			List<Object> newChildrenList = new ArrayList<Object>(childrenList);
			for (Iterator<?> i = newChildrenList.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof IProject) {
					IProject prj = (IProject) obj;
					if (!prj.isAccessible()) {
						// An inaccessible project is removed at once unless this group accepts
						// closed projects and the project really is closed. An open but
						// inaccessible project is removed in every group.
						if (!acceptClosedProjects || prj.isOpen()) {
							i.remove();
							changed = true;
						} else {
							// a closed project is kept only while its location still exists on the file system
							IPath path = prj.getLocation();
							// A null location counts the same as a folder that no longer exists.
							File file = path != null ? path.toFile() : null;
							if (file == null || !file.exists()) {
								i.remove();
								changed = true;
							}
						}
					}
				}
			}
			// The cache is rebuilt only after a removal, so an unchanged group keeps returning the
			// same array.
			if (changed)
				setChildren(newChildrenList);
			return fChildren;
		}
		
		/**
		 * Whether the group contains the specified child 
		 * @param child the child
		 * @return whether the group contains the specified child
		 */
		private boolean contains(Object child) {
			// Matches with equals against the cached list. A group that has never been filled, or
			// a null child, gives false.
			if (childrenList != null && child != null
					&& childrenList.contains(child))
				return true;
			return false;
		}
	}

	/**
	 * WRExplorerComparator reads these categories, 10 to 50, to order the groups. Only Other
	 * Projects keeps closed projects.
	 */
	final WebRationProjectsGroup bpmProjectsGroup = new WebRationProjectsGroup(
			10, "BPM Projects", false);

	final WebRationProjectsGroup webProjectsGroup = new WebRationProjectsGroup(
			20, "Web Projects", false);
	final WebRationProjectsGroup styleProjectsGroup = new WebRationProjectsGroup(
			30, "Style Projects", false);
	final WebRationProjectsGroup componentsProjectsGroup = new WebRationProjectsGroup(
			40, "Components Projects", false);
	final WebRationProjectsGroup otherProjectsGroup = new WebRationProjectsGroup(
			50, "Other Projects", true);
	/**
	 * Absolute path of the /Struts13/WRResources entry of the generator bundle, added as an extra
	 * child of the WRDefault style. It is null when it could not be resolved.
	 */
	private String wrResourcesPath;

	/** The files of a folder shown in the explorer: all but the hidden ones. */
	private static final FileFilter FILE_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return !file.isHidden() && !file.getName().startsWith("."); //$NON-NLS-1$
		}
	};

	/** The files of an installed style shown in the explorer: its own, not the plug-in's. */
	private static final FileFilter STYLE_PROJECT_FILTER = new FileFilter() {
		public boolean accept(File file) {
			return FILE_FILTER.accept(file) && !file.getName().equals("META-INF") && !file.getName().equals("plugin.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	/**
	 * The five groups that getParent searches. Because this is a HashSet, the search order is not
	 * fixed.
	 */
	private final Collection<WebRationProjectsGroup> projectsGroups = new HashSet<WebRationProjectsGroup>();

	/**
	 * Constructs a new <tt>WRExplorerContentProvider</tt> for the specified explorer.
	 * 
	 * @param explorerView
	 *            The explorer view.
	 */
	public WRExplorerContentProvider(MFExplorerView explorerView) {
		super(explorerView);
		
		projectsGroups.add(bpmProjectsGroup);
		projectsGroups.add(webProjectsGroup);
		projectsGroups.add(styleProjectsGroup);
		projectsGroups.add(componentsProjectsGroup);
		projectsGroups.add(otherProjectsGroup);
		try {
			// Any failure is caught, whether from a missing bundle or entry, from the file URL
			// conversion, or from a result that is not a directory. It is logged and leaves the
			// path null, so the WRDefault extra entry is skipped.
			this.wrResourcesPath = new File(FileLocator.toFileURL(Platform.getBundle("com.cyderex.generator.webapp").getEntry("/Struts13/WRResources")).getFile()).getAbsolutePath();
			Assert.isTrue(new File(this.wrResourcesPath).isDirectory());
		} catch (Throwable e) {
			this.wrResourcesPath = null;
			WRUIStartupPlugin.logException(e,
					"com.cyderex.ide.ui");
		}
	}
	
	private boolean showHierarchy() {
		// These three toggles cast explorerView, so this provider must be built for a
		// WRExplorerView.
		return ((WRExplorerView) explorerView).isShowHierarchy();
	}
	
	private boolean showModelFolder() {
		return ((WRExplorerView) explorerView).isShowModelFolder();
	}

	private boolean isShowAllProjects() {
		return ((WRExplorerView) explorerView).isShowAllProjects();
	}

	/** Style projects that are not available have no children. */
	public boolean hasChildren(Object element) {
		if (element instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) element;
			// The availability check comes before super, so an unavailable style project never
			// shows an expand arrow. getChildren returns an empty array for it too.
			if (!styleProject.isAvailable(null))
				return false;
		}
		return super.hasChildren(element);
	}

	/**
	 * Returns the parent for the specified element.
	 * 
	 * @param element
	 *            The element to determine the parent for
	 * @return The parent or <code>null</code>
	 */
	public Object getParent(Object element) {
		// super decides the parent. Only a workspace root parent is replaced below.
		Object parentElement = super.getParent(element);

		// Parent can be the workspace root, so get the parent with which super
		// is dealing...
		if (parentElement instanceof IWorkspaceRoot && !showWorkingSets()) {
			// With working sets hidden, root-level projects actually sit under a project group.
			// The first group whose cached children contain the element is returned, and if none
			// does, the workspace root stays the parent.
			for (WebRationProjectsGroup group : projectsGroups) {
				if (group.contains(element))
					return group;
			}
		}

		return parentElement;
	}

	/**
	 * Returns the children of the specified element
	 * 
	 * @param parentElement
	 *            The element to find children for
	 * @return The child elements
	 */
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IWorkspaceRoot) {
			if (showWorkingSets()) {

				//refresh buffered children
				for (WebRationProjectsGroup group : projectsGroups) {
					// Clears the project lists cached by the grouped mode, so the groups do not
					// keep stale projects while working sets are shown.
					group.setChildren(null);
				}
				
				List<Object> workingSets = new ArrayList<Object>();
				workingSets.addAll(MFExplorerView.getWorkingSets());
				workingSets.add(MFExplorerHelper.getOthersGroup());
				workingSets.add(WRExplorerHelper.getCyderexGroup());
				return workingSets.toArray();
			} else {
				// Starts from everything super lists at the root. Each open project of a known
				// kind is moved out into its own list, and whatever is left becomes Other
				// Projects.
				List<Object> otherProjects = new ArrayList<Object>(Arrays.asList(super.getChildren(parentElement)));
				List<Object> bpmProjects = new ArrayList<Object>();
				List<Object> webProjects = new ArrayList<Object>();
				List<Object> styleProjects = new ArrayList<Object>();
				// Names of the style and components projects already listed, used to skip plug-in
				// entries with the same name.
				Set<String> styleProjectNames = new HashSet<String>();
				List<Object> componentsProjects = new ArrayList<Object>();
				Set<String> componentsProjectNames = new HashSet<String>();

				for (Iterator<Object> i = otherProjects.iterator(); i.hasNext();) {
					// The cast requires that super lists only IProject elements at the root. The
					// order of the checks decides the kind of a project that matches several, web
					// first.
					IProject project = (IProject) i.next();
					if (project.isOpen()){
						if (WRExplorerHelper.isWebProject(project)) {
							webProjects.add(project);
							i.remove();
						}else if(WRExplorerHelper.isStyleProject(project)) {
							styleProjects.add(project);
							styleProjectNames.add(project.getName());
							i.remove();
						}else if(WRExplorerHelper.isUnitsProject(project)) {
							componentsProjects.add(project);
							componentsProjectNames.add(project.getName());
							i.remove();
						}else if(WRExplorerHelper.isBusinessModelingProject(project)) {
							bpmProjects.add(project);
							i.remove();
						}
					}
				}

				// add accessible style project which are not IProject
				for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
					// A style project from the plug-in is skipped if a workspace project of the
					// same name is already listed, so each name appears once.
					if (!styleProjectNames.contains(styleProject.getName())) {
						styleProjects.add(styleProject);
						styleProjectNames.add(styleProject.getName());
					}
				}
				
				// add accessible units project which are not IProject
				for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(null)) {
					String extPrjName = unitProject.getExternalName();
					// Unit projects are matched by external name. Hidden ones are skipped before
					// the duplicate check, so they are never added from the plug-in list.
					if (AbstractWebViewEditorPaletteHandler.getHiddenUnitProjects().contains(extPrjName))
						continue;
					if (!componentsProjectNames.contains(extPrjName)) {
						componentsProjects.add(unitProject);
						componentsProjectNames.add(extPrjName);
					}
				}

				// Unless all projects are shown, Other Projects keeps only closed projects, and
				// open unclassified ones are dropped. For example, an open plain Java project
				// disappears while a closed one stays.
				if (!isShowAllProjects()) {
					for (Iterator<Object> i = otherProjects.iterator(); i.hasNext();) {
						Object obj = i.next();
						if (obj instanceof IProject && ((IProject) obj).isOpen())
							i.remove();
					}
				}

				List<WebRationProjectsGroup> children = new ArrayList<WebRationProjectsGroup>();
				// The edition picks the groups: Standard leaves out BPM, and BPM_Free leaves out
				// web, style and components. Any other edition shows all four.
				if (WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.Standard)
					children.add(this.bpmProjectsGroup.setChildren(bpmProjects));
				
				if (WRUIStartupPlugin.EditionId.BPM_Free != WRUIStartupPlugin.EDITION_ID) {
					children.add(this.webProjectsGroup.setChildren(webProjects));
					children.add(this.styleProjectsGroup
							.setChildren(styleProjects));
					children.add(this.componentsProjectsGroup
							.setChildren(componentsProjects));
				}

				// Other Projects appears, even when empty, while all projects are shown. Otherwise
				// it appears only when it has something to show.
				if (isShowAllProjects() || !otherProjects.isEmpty())
					children.add(this.otherProjectsGroup.setChildren(otherProjects));
				return children.toArray();
			}
		} else if (parentElement instanceof WebRationProjectsGroup) {
			// Returns the cached list, less any projects that have become inaccessible since it
			// was built.
			return ((WebRationProjectsGroup) parentElement).getChildren();
		} else if (parentElement instanceof WorkingSetGroupNode) {
			return ((WorkingSetGroupNode) parentElement).getChildren();
		} else if (parentElement instanceof OtherWorkingSetGroupNode) {
			return WRExplorerHelper.getOtherProjects().toArray();
		} else if (parentElement instanceof IWorkingSet) {
			IWorkingSet set = (IWorkingSet)parentElement;
			// An empty working set returns no children without asking the helper.
			if (set.getElements().length > 0) {
				return WRExplorerHelper.getCydeRexProjects(set).toArray();
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		} else if(parentElement instanceof IUnitProject) {
			IUnitProject unitProject = (IUnitProject)parentElement;
			// Shows only the Units and ValidationRules subfolders that exist, in that order.
			// Because they are returned as File objects, expanding them later goes through the
			// File branch.
			File unitProjectFolder = new File(unitProject.getAbsolutePath());
			File unitsFolder = new File(unitProjectFolder, "Units");
			List<File> files = new ArrayList<File>();
			if(unitsFolder.isDirectory()) {
				files.add(unitsFolder);
			}
			File validationRulesFolder =  new File(unitProjectFolder, "ValidationRules");
			if(validationRulesFolder.isDirectory()) {
				files.add(validationRulesFolder);
			}
			return files.toArray(new File[0]);
		} else if (parentElement instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) parentElement;
			if (!styleProject.isAvailable(null))
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			// listFiles returns null when the path is not a readable directory, and the else
			// branch turns that into an empty result.
			File[] files = new File(styleProject.getAbsolutePath()).listFiles(STYLE_PROJECT_FILTER);
			if (files != null) {
				// WRDefault gets the generator resources folder added as one more entry at the
				// end. For example, three listed files become four, the last being
				// wrResourcesPath.
				if (styleProject.getName().equals("WRDefault") && wrResourcesPath != null) {
					File[] oldFiles = files;
					files = new File[oldFiles.length + 1];
					int i = 0;
					for (; i < oldFiles.length; i++)
						files[i] = oldFiles[i];
					files[i] = new File(wrResourcesPath);
				}
				if (showHierarchy()) {
					List<Object> allNodes = new ArrayList<Object>();
					for (File file : files) {
						// In hierarchy mode only subfolders other than Units, and the Layout.xml
						// file, are kept as files. All other files are left out.
						if ((file.isDirectory() && (!file.getName().equals("Units"))) || (file.getName().equals("Layout.xml")))
							allNodes.add(file);
					}
					Map<IElementLayout.Type, ElementLayoutGroupNode> styleNodes = new EnumMap<IElementLayout.Type, ElementLayoutGroupNode>(IElementLayout.Type.class);
					List<ElementLayoutGroupNode> nodes = new ArrayList<ElementLayoutGroupNode>(8);
					for (IElementLayout.Type type : IElementLayout.Type.values()) {
						// One node per layout type, kept only if it has children.
						ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, styleProject, 1, null, false);
						if (groupNode.getChildren().length > 0) {
							nodes.add(groupNode);
							styleNodes.put(type, groupNode);
						}
					}
					Map<IStylePage.Type, StylePageGroupNode> styleNodes2 = new EnumMap<IStylePage.Type, StylePageGroupNode>(IStylePage.Type.class);
					List<StylePageGroupNode> nodes2 = new ArrayList<StylePageGroupNode>(2);
					for (IStylePage.Type type : IStylePage.Type.values()){
						StylePageGroupNode groupNode = new StylePageGroupNode(type, styleProject, 2);
						if (groupNode.getChildren().length > 0) {
							nodes2.add(groupNode);
							styleNodes2.put(type, groupNode);
						}
					}
					List<HelpersGroupNode> nodes3 = new ArrayList<HelpersGroupNode>(1);
					HelpersGroupNode groupNode = new HelpersGroupNode(styleProject, 3);
					if (groupNode.getChildren().length > 0) {
						nodes3.add(groupNode);
					}
					// The result lists files first, then layout groups, then page groups, then the
					// helpers group.
					allNodes.addAll(nodes);
					allNodes.addAll(nodes2);
					allNodes.addAll(nodes3);
					return allNodes.toArray();
				}else {
					return files;
				}
			} else {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		} else if (parentElement instanceof File) {
			// Hidden and dot-named entries are skipped. A null listing, such as from a plain file
			// or an I/O error, becomes an empty array.
			File[] files = ((File) parentElement).listFiles(FILE_FILTER);
			if (files == null) 
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			return files;
		} else if (parentElement instanceof IStyleUnitType) {
			return ((IStyleUnitType) parentElement).getUnitLayouts().toArray();
		} else if (parentElement instanceof IStyleGroupNode) {
			return ((IStyleGroupNode) parentElement).getChildrenAsResources();
		} else if (parentElement instanceof IProject) {
			IProject project = (IProject) parentElement;
			Object[] children = super.getChildren(project);
			// apply hierarchy filter in case of style projects
			if (showHierarchy()) {
				// The grouped view applies only to a workspace project that the style model maps
				// to an IStyleProject. Any other project falls through to the model-folder check.
				IStyleModelElement styleElem = StylesPlugin.getStyleModel().getElementByResource(project);
				if (styleElem instanceof IStyleProject) {
					List<Object> allNodes = new ArrayList<Object>();
					for (Object child : children) {
						// Keeps folders other than Units, and files that are not .template,
						// .login.page or .error.page. Other resource types are dropped.
						if ((child instanceof IFolder && !((((IFolder) child).getName()).equals("Units"))) || (child instanceof IFile && !((IFile) child).getName().endsWith(".template") && !((IFile)child).getName().endsWith(".login.page") && !((IFile)child).getName().endsWith(".error.page")))
							allNodes.add(child);
					}
					Map <IElementLayout.Type,ElementLayoutGroupNode > styleNodes = new EnumMap<IElementLayout.Type,ElementLayoutGroupNode>(IElementLayout.Type.class); 
					List<ElementLayoutGroupNode> nodes = new ArrayList<ElementLayoutGroupNode>(8);
					for (IElementLayout.Type type : IElementLayout.Type.values()) {
						ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, (IStyleProject) styleElem, 1, null, false);
						if (groupNode.getChildren().length > 0) {
							nodes.add(groupNode);
							styleNodes.put(type, groupNode);
						}
					}
					Map <IStylePage.Type,StylePageGroupNode > styleNodes2 = new EnumMap<IStylePage.Type,StylePageGroupNode>(IStylePage.Type.class); 
					List<StylePageGroupNode> nodes2 = new ArrayList<StylePageGroupNode>(2);
					for (IStylePage.Type type : IStylePage.Type.values()) {
						StylePageGroupNode groupNode = new StylePageGroupNode(type, (IStyleProject) styleElem, 2);
						if (groupNode.getChildren().length > 0) {
							nodes2.add(groupNode);
							styleNodes2.put(type, groupNode);
						}
					}
					List<HelpersGroupNode> nodes3 = new ArrayList<HelpersGroupNode>(1);
					HelpersGroupNode groupNode = new HelpersGroupNode((IStyleProject) styleElem, 3);
					if (groupNode.getChildren().length > 0) {
						nodes3.add(groupNode);
					}
					allNodes.addAll(nodes);
					allNodes.addAll(nodes2);
					allNodes.addAll(nodes3);
					return allNodes.toArray();
				}
			}
			// For web projects with the model folder hidden, only the first child equal to the
			// project's Model folder is skipped. All other children keep their order.
			if (!showModelFolder() && WRExplorerHelper.isWebProject(project)) {
				List<Object> allNodes = new ArrayList<Object>();
				boolean foundModelFolder = false;
				for (Object child : children) {
					if (!foundModelFolder && (child instanceof IFolder)) {
						IFolder folder = (IFolder) child;
						IFolder modelFolder = project.getFolder("Model");
						if (folder.equals(modelFolder)) {
							foundModelFolder = true;
							continue;
						}
					}
					allNodes.add(child);
				}
				return allNodes.toArray();
			} else {
				return children;
			}
		}
		// Elements handled by none of the branches above are left to the inherited provider.
		return super.getChildren(parentElement);
	}
	
}
