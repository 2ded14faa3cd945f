package com.cyderex.bpm.ui.explorer.views;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.editors.BPMProjectEditor;
import com.cyderex.bpm.ui.editors.roles.RolesEditor;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * Adds custom nodes for pools, lanes and roles under diagram files, Roles.rl and pool nodes, and
 * forces the standard entries under business modeling projects.
 */
public final class BPMExplorerContentProvider extends MFExplorerContentProvider
{
	/**
	 * The entries of a file system folder, without Eclipse's ".project" file.
	 */
	private static final java.io.FileFilter FILE_FILTER = new java.io.FileFilter()
	{
		public boolean accept(File file)
		{
			return !file.getName().equals(".project");
		}
	};

	/**
	 * Node shown in the explorer for pools, lanes, roles and errors
	 */
	public static final class BPMExplorerCustomNode
	{
		public final String editorId;
		public final IFile editorFile;
		private final String text;
		private final Image image;
		private final int category;
		/**
		 * Path of the element inside editorFile's model, or the role location; null for error
		 * nodes.
		 */
		public final String xPath;

		/**
		 * @param obj
		 * @param category
		 * @param diagramFile
		 */
		public BPMExplorerCustomNode(Object obj, int category, IFile diagramFile)
		{
			this.category = category;
			this.editorFile = diagramFile;
			// Only model elements, throwables and roles are accepted; any other object throws.
			if (obj instanceof IMFElement)
			{
				editorId = BPMProjectEditor.class.getName();
				xPath = ((IMFElement) obj).getXPath();
				text = BPMElementLabelProvider.INSTANCE.getText(obj);
				image = BPMElementLabelProvider.INSTANCE.getGenericImage(obj);
			} else if (obj instanceof Throwable)
			{
				// Error nodes have no editor and no xPath, so they never resolve to a model
				// element.
				editorId = null;
				xPath = null;
				text = ((Throwable) obj).getLocalizedMessage();
				image = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_ERROR_TSK");
			} else if (obj instanceof Role)
			{
				editorId = RolesEditor.class.getName();
				Role r = (Role) obj;
				xPath = r.getLocation();
				text = r.getName();
				image = BPMImages.get(BPMImages.Key.ROLE);
			} else
			{
				throw new RuntimeException("Invalid object");
			}
		}

		/**
		 * @return the model element addressed by this node, or
		 *         <code>null</code> if it cannot be resolved
		 */
		private IMFElement getMFElement()
		{
			try
			{
				// Only diagram files have a diagram model, so role and error nodes resolve to
				// null.
				if (StringUtils.isBlank(xPath) || !isDiagramFile(editorFile))
				{
					return null;
				}
				DiagramsResourceCache.DiagramCachedResource cachedResource = DiagramsResourceCache.INSTANCE
						.getCachedResourceByFile(editorFile);
				IBPMProject model = cachedResource != null ? cachedResource.getModel() : null;
				IMFElement mfElem = model != null ? model.selectSingleElement(xPath) : null;
				// In test mode the cached lookup is cross-checked against the old loader and any
				// xPath mismatch is logged; the cached result is still returned.
				if (DiagramsResourceCache.ENABLE_TEST)
				{
					IBPMProject model2 = BPMHelper.oldGetBPMProject(editorFile);
					IMFElement mfElem2 = model2 != null ? model2.selectSingleElement(xPath) : null;
					String oldXPath = mfElem2 != null ? mfElem2.getXPath() : "";
					String newXPath = mfElem != null ? mfElem.getXPath() : "";
					// Compare old object with new one!
					if (!oldXPath.equals(newXPath))
					{
						WRUIStartupPlugin.logException(new RuntimeException("oldXPath=" + oldXPath + "\n"
								+ "newXPath=" + newXPath), "com.cyderex.bpm.ui");
					}
				}
				return mfElem;
			} catch (Throwable t)
			{
				// Any failure during lookup is treated as an unresolved element.
				return null;
			}
		}

		/**
		 * @return the text
		 */
		public String getText()
		{
			return text;
		}

		/**
		 * @return the image
		 */
		public Image getImage()
		{
			return image;
		}

		/**
		 * @return the category
		 */
		public int getCategory()
		{
			return category;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			// All nodes share one hash code, which keeps hashing consistent with equals; hashed
			// lookups then rely entirely on equals.
			return BPMExplorerCustomNode.class.hashCode();
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			// Nodes are equal only when they address the same element of the same file with the
			// same text, image and category.
			if (!(obj instanceof BPMExplorerCustomNode))
			{
				return false;
			}
			BPMExplorerCustomNode o = (BPMExplorerCustomNode) obj;
			if (!ObjectUtils.equals(editorId, o.editorId) || !ObjectUtils.equals(editorFile, o.editorFile)
					|| !ObjectUtils.equals(xPath, o.xPath))
			{
				return false;
			}
			if (!ObjectUtils.equals(getText(), o.getText()))
			{
				return false;
			}
			if (!ObjectUtils.equals(getImage(), o.getImage()))
			{
				return false;
			}
			if (!ObjectUtils.equals(Integer.valueOf(getCategory()), Integer.valueOf(o.getCategory())))
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * Map used to cache the custom children of each parent element
	 */
	private final Map<Object, List<?>> customNodes;

	/**
	 * @param explorerView
	 */
	public BPMExplorerContentProvider(MFExplorerView explorerView)
	{
		super(explorerView);
		// Keyed by parent element; each value is the last computed custom child list.
		customNodes = new HashMap<Object, List<?>>();
	}

	/**
	 * Computes the custom children (pools, lanes or roles) of the given
	 * element.
	 */
	@SuppressWarnings("unchecked")
	private List<?> computeCustomChildren(Object parentElement)
	{
		// Used in order to store custom nodes
		List<BPMExplorerCustomNode> list = new ArrayList<BPMExplorerCustomNode>();
		// Define support variables
		IFile file = null;
		// A null result means the element shows its default children; any list, even empty,
		// replaces them.
		List<?> arrayChildren = null;
		try
		{
			// Children are numbered 0, 1, 2 in model order; the comparator adds 200 to keep that
			// order.
			int cat = 0;
			// Check if this is a file
			if (parentElement instanceof IFile)
			{
				// A zero-length file returns null and falls back to default children.
				file = (IFile) parentElement;
				// Check if the file is empty
				if (file.getLocation().toFile().length() <= 0)
				{
					// The file has a null length -> Exit
					return null;
				} else if (isDiagramFile(file))
				{
					// Load project pools
					IBPMProject diagram = null;
					try
					{
						// A read failure is only traced; a null diagram gives an empty list, so
						// the file shows no children.
						diagram = BPMHelper.readBPMProject(file);
					} catch (Throwable t)
					{
						MFDebugHelper.printOutTraceLine();
					}
					if (diagram == null)
					{
						return list;
					}
					arrayChildren = diagram.getGraphPoolList();
					// Iterate all over the pools
					for (Object element : arrayChildren)
					{
						list.add(new BPMExplorerCustomNode(element, cat, file));
						++cat;
					}
					return list;
				} else if (file.exists() && "Roles.rl".equals(file.getName())
						&& file.getParent() instanceof IProject)
				{
					// Check if there is an active editor in order to find the
					// roles root
					IEditorReference ref = null;
					try
					{
						// An open RolesEditor on this file takes precedence over the cached model;
						// no editor, an empty set or any other failure leaves ref null.
						ref = (IEditorReference) ((Set<?>) MFUIPlugin.getEditorsByFile(RolesEditor.class.getName())
								.get(file)).iterator().next();
					} catch (Throwable tt)
					{
					}
					RolesRoot rolesRoot = null;
					if (null != ref)
					{
						// getEditor(false) does not restore the editor, so an unrestored editor
						// yields null and the cache is used.
						RolesEditor rolesEditor = (RolesEditor) ref.getEditor(false);
						rolesRoot = rolesEditor != null ? rolesEditor.getRolesRoot() : null;
					}
					if (null == rolesRoot)
					{
						// If no roles root are found, load the roles root
						// directly from the file
						RolesResourceCache.RolesCachedResource cachedResource = RolesResourceCache.INSTANCE
								.getCachedResourceByFile(file);
						rolesRoot = cachedResource != null ? cachedResource.getModel() : null;
					}
					if (null != rolesRoot)
					{
						// Iterate all over the roles
						for (Role role : rolesRoot.getRoleList())
						{
							list.add(new BPMExplorerCustomNode(role, cat, file));
							++cat;
						}
						return list;
					}
					// Without a roles root the list is empty rather than null, so default children
					// are not shown either.
					return list;
				}
			} else if (parentElement instanceof BPMExplorerCustomNode)
			{
				// Manage the case in which the parent element is a custom node
				BPMExplorerCustomNode node = (BPMExplorerCustomNode) parentElement;
				file = node.editorFile;
				// Only a pool node has custom children, its lanes; lanes and unresolved nodes fall
				// through to null.
				IMFElement mfElement = node.getMFElement();
				if (mfElement instanceof IPool)
				{
					arrayChildren = ((IPool) mfElement).getGraphLaneList();
					// Iterate all over the lanes
					for (Object element : arrayChildren)
					{
						list.add(new BPMExplorerCustomNode(element, cat, file));
						++cat;
					}
					return list;
				}
			}
			// Return null in order to create a non-custom node
			return null;
		} catch (Throwable t)
		{
			// Any exception replaces partial results with one error node of category 0; file may
			// still be null here.
			if (MFDebugHelper.ENABLED)
			{
				t.printStackTrace();
			}
			// Add the exception details as message
			list.clear();
			list.add(new BPMExplorerCustomNode(t, 0, file));
			return list;
		}
	}

	/**
	 * Returns the custom children of the given element, refreshing the cache.
	 */
	private List<?> getCustomChildren(Object parentElement)
	{
		// Check if the given parent element is null
		if (parentElement == null)
		{
			// Return null in order to create non-custom elements
			return null;
		}
		// Get custom children in order to refresh the map
		List<?> newChildren = computeCustomChildren(parentElement);
		// Children are always recomputed; an equal result returns the cached list instance so
		// existing node objects are kept.
		List<?> currentChildren = this.customNodes.get(parentElement);
		// Then check if the old custom node was not null and the new is null ->
		// Remove the parent element
		if (currentChildren != null && newChildren == null)
		{
			// A parent that no longer has custom children is dropped from the cache.
			customNodes.remove(parentElement);
			// Return null in order to create non-custom elements
			return newChildren;
		}
		// Then check if the new computed children is different than the old one
		if (!ObjectUtils.equals(currentChildren, newChildren))
		{
			// List equality compares nodes by editor, file, xPath, text, image and category.
			customNodes.put(parentElement, newChildren);
			return newChildren;
		} else
		{
			// Return the old children
			return currentChildren;
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.explorer.views.MFExplorerContentProvider#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object parentElement)
	{
		// See if the given element generates a custom children behavior
		List<?> customChildren = getCustomChildren(parentElement);
		// Custom children take priority over every case below, including the workspace root.
		if (customChildren != null)
		{
			return customChildren.toArray();
		}
		// Check if the given element is the workspace root
		else if (parentElement instanceof IWorkspaceRoot)
		{
			// If the workset preference of the view are enabled, show a group
			// node
			if (showWorkingSets())
			{
				// Get working sets
				ArrayList<Object> result = new ArrayList<Object>();
				// With working sets shown, the root lists the working sets followed by the group
				// of remaining projects.
				result.addAll(Arrays.asList(explorerView.getActiveWorkingSets()));
				// Add other project set
				result.add(OtherWorkingSetGroupNode.INSTANCE);
				return result.toArray();
			}
			// Otherwise return all projects as default
			return super.getChildren(parentElement);
		} else if (parentElement instanceof OtherWorkingSetGroupNode)
		{
			// Create the list that show only those projects which
			// have not been added to
			// a working set
			return MFExplorerHelper.getOtherProjects().toArray();
		} else if (parentElement instanceof IWorkingSet)
		{
			// Add projects of the workset and return
			IWorkingSet wSet = (IWorkingSet) parentElement;
			IAdaptable[] elements = wSet.getElements();
			List<IProject> wSetProjects = new ArrayList<IProject>();
			for (IAdaptable element : elements)
			{
				// Null elements and elements that do not adapt to a project are skipped.
				if (element == null)
				{
					continue;
				}
				IProject project = element.getAdapter(IProject.class);
				if (project != null)
				{
					wSetProjects.add(project);
				}
			}
			return wSetProjects.toArray();
		} else if (parentElement instanceof File)
		{
			File[] files = ((File) parentElement).listFiles(FILE_FILTER);
			// listFiles returns null when the path is not a directory or cannot be read.
			if (files == null)
			{
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
			return files;
		} else if (parentElement instanceof IProject &&
				BusinessModelingNature.isBusinessModelingProject((IProject)parentElement))
		{
			// Get default children
			Object[] children = super.getChildren(parentElement);
			if (children == null)
			{
				// Starting from an empty array lets the standard entries be added when the default
				// provider returns null.
				children = new Object[0];
			}
			// Add the Roles.rl file and the Processes, BusinessObjects and
			// Signals folders; the GlobalTasks folder is hidden
			IResource res = ((IProject) parentElement).getFile("Roles.rl");
			// Entries are added as handles whether or not they exist; the contains check avoids
			// duplicates.
			if (!ArrayUtils.contains(children, res))
			{
				children = ArrayUtils.addAll(children, new Object[] { res });
			}
			res = ((IProject) parentElement).getFolder("Processes");
			if (!ArrayUtils.contains(children, res))
			{
				children = ArrayUtils.addAll(children, new Object[] { res });
			}
			res = ((IProject) parentElement).getFolder("BusinessObjects");
			if (!ArrayUtils.contains(children, res))
			{
				children = ArrayUtils.addAll(children, new Object[] { res });
			}
			res = ((IProject) parentElement).getFolder("GlobalTasks");
			if (!ArrayUtils.contains(children, res))
			{
				children = ArrayUtils.addAll(children, new Object[] { res });
			}
			// res still refers to GlobalTasks, so it is removed whether it came from the default
			// children or was just added.
			children = ArrayUtils.removeElement(children, res);
			res = ((IProject) parentElement).getFolder("Signals");
			if (!ArrayUtils.contains(children, res))
			{
				children = ArrayUtils.addAll(children, new Object[] { res });
			}
			// Return children array
			return children;
		}
		// Return default children
		return super.getChildren(parentElement);
	}

	/**
	 * @param res
	 *            - The resource to analyze
	 * @return <code>true</code> if the given resource is a business diagram or
	 *         <code>false</code> otherwise
	 */
	public static final boolean isDiagramFile(IResource res)
	{
		// Check if the given resource is a file
		if (!(res instanceof IFile))
		{
			return false;
		}
		// Check if the given resource is a bpm file
		IFile file = (IFile) res;
		if (!"bpm".equals(file.getFileExtension()))
		{
			return false;
		}
		// Check if the parent is a Processes folder
		IContainer parent = file.getParent();
		if (!(parent instanceof IFolder))
		{
			return false;
		}
		// With the project check below, only files directly inside a top-level Processes folder
		// pass, e.g. P/Processes/a.bpm; P/Processes/sub/a.bpm is rejected there.
		if (!parent.getName().equals("Processes")
				&& !parent.getParent().getName().equals("Processes"))
		{
			return false;
		}
		// Get parent project
		parent = parent.getParent();
		if (!(parent instanceof IProject))
		{
			return false;
		}
		IProject project = (IProject) parent;
		if (project == null || !project.exists()
				|| !BusinessModelingNature.isBusinessModelingProject(project))
		{
			return false;
		}
		return true;
	}
}
