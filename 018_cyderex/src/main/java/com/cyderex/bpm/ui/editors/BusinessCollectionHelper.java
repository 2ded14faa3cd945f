/*
 * Builds a snapshot of business modeling artifacts found across the workspace's projects and
 * presents it as a tree: the workspace, then projects, version folders and their items. The
 * abstract collection's constructor scans each business modeling project under one named folder.
 * It filters that folder's direct files by exact name or by extension, and hands them to an
 * extracter that turns them into display objects. It then records both a container-to-contents map
 * and an item-to-container map. The nested tree content provider reads only those maps and the
 * filtered project array, so later workspace changes are not reflected. The concrete subclasses
 * differ only in folder, file filter and extracter; roles are returned as parsed model objects
 * rather than files.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.RolesResourceCache;
import com.cyderex.bpm.core.roles.Role;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BusinessCollectionHelper {

  public static abstract class AbstractBusinessCollection {
    /**
     * Turns the matched files of one container into the objects shown as its children; a null
     * result leaves that container out of both maps.
     */
    interface _Extracter {
      /**
       * Copies the files, sorts them with the shared case-insensitive comparator only when order
       * is set, and returns them as an IFile array, which is empty when no files are given.
       */
      public static final _Extracter DEFAULT = new _Extracter() {
        @Override
        public Object[] extractContents(Collection<IFile> files, boolean order) {
          List<IFile> list = new ArrayList<IFile>(files);
          if (order) {
            Collections.sort(list, BPMHelper.OBJECT_IGNORECASE_COMPARATOR);
          }
          return list.toArray(new IFile[0]);
        }
      };
      
      public Object[] extractContents(Collection<IFile> files, boolean order);
    }
    
    /**
     * Serves the collection's snapshot to a viewer: the workspace yields the filtered projects, a
     * project or version folder yields its stored contents, and every other element has no
     * children.
     */
    public static final class _TreeContentProvider implements ITreeContentProvider {

      public final AbstractBusinessCollection cache;

      private _TreeContentProvider(AbstractBusinessCollection cache) {
        this.cache = cache;
      }

      /**
       * True when the workspace has no children, which happens when no project produced any
       * contents.
       */
      public boolean isEmpty() {
        return !hasChildren(cache.workspace);
      }

      public Object[] getChildren(Object parentElement) {
        // Workspace, Projects (filtered)
        if (parentElement == cache.workspace) {
          return cache.projects;
        }
        if (parentElement instanceof IProject) {
          // project
          return cache.contentMap.get(parentElement);
        }
        if (parentElement instanceof IFolder) {
          // Version
          return cache.contentMap.get(parentElement);
        }
        // something is wrong, children must have parents!
        if (!cache.contentMap.values().contains(parentElement)) {
          return new Object[0];
        }
        // Processes
        return new Object[0];
      }

      /**
       * Projects map to the workspace; every other element is looked up in the item-to-container
       * map, so elements that were never recorded give null.
       */
      public Object getParent(Object element) {
        // Workspace does not have parent!
        if (element instanceof IProject) {
          return cache.workspace;
        }
        return element != null ? cache.parentMap.get(element) : null;
      }

      /**
       * Only first-level children are examined, through getChildren, so the answer costs one
       * lookup.
       */
      public boolean hasChildren(Object element) {
        if (getChildren(element).length > 0) {
          // first-level children
          return true;
        }
        return false;
      }

      /**
       * The viewer input is expected to be the workspace, which makes the projects the top-level
       * elements.
       */
      public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
      }

      public void dispose() {}

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    }

    public final IWorkspace workspace;

    /**
     * Projects that received contents, sorted when order was requested; projects without the
     * business modeling nature never appear.
     */
    private final IProject[] projects;
    /**
     * Keys are projects and version folders; values are what the extracter returned for their
     * files, and null results are never stored.
     */
    private final Map<IContainer, Object[]> contentMap;
    /**
     * Maps each extracted item back to its container; if the same item comes from two containers,
     * the later put wins.
     */
    private final Map<Object, IContainer> parentMap;
    public final _TreeContentProvider treeContentProvider;

    /**
     * parentFolderName is resolved relative to each project; a non-null exactFileName takes
     * precedence over fileExt, and with both null no file matches.
     */
    public AbstractBusinessCollection(Set<IFile> filesToSkip, boolean order, String parentFolderName, String fileExt, String exactFileName, _Extracter extracter) {
      // A null extracter falls back to the default one, which returns the files themselves.
      if (extracter == null) {
        extracter = _Extracter.DEFAULT; 
      }
      this.workspace = ResourcesPlugin.getWorkspace();
      Map<IContainer, Object[]> contentMapTemp = new HashMap<IContainer, Object[]>();
      Map<Object, IContainer> parentMapTemp = new HashMap<Object, IContainer>();
      for (IProject project : workspace.getRoot().getProjects()) {
        // filter, only business modeling projects
        if (!BusinessModelingNature.isBusinessModelingProject(project)) {
          continue;
        }
        List<IFile> files = new ArrayList<IFile>();
        Set<IFolder> versionFolders = new HashSet<IFolder>();
        try {
          // findMember may give a file or nothing, so only a container is scanned, and only its
          // direct members, not nested folders.
          IResource parentFolder = project.findMember(parentFolderName);
          if (parentFolder instanceof IContainer) {
            for (IResource res : ((IContainer) parentFolder).members()) {
              files.addAll(getFiles(res, filesToSkip, exactFileName, fileExt));
              // Subfolders whose names start with v, under a folder named Processes, are treated
              // as version folders and scanned in the second pass below.
              if (res instanceof IFolder && "Processes".equals(parentFolderName) && res.getName().startsWith("v")) {
                versionFolders.add((IFolder) res);
              }
            }
          }
          // A project with no matching top-level files gets no entry here and therefore is left
          // out of the project list built below.
          if (!files.isEmpty()) {
            Object[] contents = extracter.extractContents(files, order);
            if (contents != null) {
              contentMapTemp.put(project, contents);
              for (Object child : contents)
                parentMapTemp.put(child, project);
            }
          }
          // process versions
          if (!versionFolders.isEmpty()) {
            // A version folder is stored even without matching files, because the default
            // extracter then returns an empty array rather than null.
            for (IFolder folder : versionFolders) {
              List<IFile> vFiles = new ArrayList<IFile>();
              for (IResource res : folder.members()) {
                vFiles.addAll(getFiles(res, filesToSkip, exactFileName, fileExt));
              }
              Object[] contents = extracter.extractContents(vFiles, order);
              if (contents != null) {
                contentMapTemp.put(folder, contents);
                for (Object child : contents) {
                  parentMapTemp.put(child, folder);
                }
              }
            }
          }
        } catch (CoreException e) {}
      }
      // projects
      List<IProject> projectList = new ArrayList<IProject>();
      // The project list comes from the content map's keys with version folders filtered out, so
      // it holds exactly the projects that received contents.
      for (IContainer container : contentMapTemp.keySet()) {
        if (container instanceof IProject) {
          projectList.add((IProject) container);
        }
      }
      if (order) {
        Collections.sort(projectList, BPMHelper.OBJECT_IGNORECASE_COMPARATOR);
      }
      this.projects = projectList.toArray(new IProject[0]);
      // Both maps are wrapped read-only after filling, so the provider and getChildren work on a
      // fixed snapshot.
      this.contentMap = Collections.unmodifiableMap(contentMapTemp);
      this.parentMap = Collections.unmodifiableMap(parentMapTemp);
      // The provider is created last and holds this collection, reading its maps and project array
      // on every call.
      this.treeContentProvider = new _TreeContentProvider(this);
    }

    /**
     * Yields at most one file; a folder, or a file listed in filesToSkip, gives an empty list.
     * With fileExt bo, Order.bo matches, but Order.bom and a file named just bo do not.
     */
    private List<IFile> getFiles(IResource res, Set<IFile> filesToSkip, String exactFileName, String fileExt) {
      List<IFile> result = new ArrayList<IFile>();
      if (res instanceof IFile) {
        // filtering
        if (filesToSkip != null && filesToSkip.contains(res)) {
          return result;
        }
        if (exactFileName != null) {
          IFile file = (IFile) res;
          if (file.getName().equals(exactFileName)) {
            result.add(file);
          }
        } else if (fileExt != null) {
          IFile file = (IFile) res;
          if (file.getName().endsWith("." + fileExt)) {
            result.add(file);
          }
        }
      }
      return result;
    }

    /**
     * Flattens every container's contents into one set, so an item held by several containers, or
     * equal items, appear once; order is not kept.
     */
    public final Set<Object> getChildren() {
      Set<Object> set = new HashSet<Object>();
      for (Object[] subSet : this.contentMap.values()) {
        if (subSet != null) {
          for (Object obj : subSet) {
            set.add(obj);    
          }
        }
      }
      return set;
    }
  }

  /**
  * Caches a set of Roles fetched from all business modeling projects.
  */
  public static final class RolesCollection extends AbstractBusinessCollection {

    /**
     * Skips no files and leaves roles in the order they were read.
     */
    public RolesCollection() {
      this(null, false);
    }

    /**
     * Looks for files named exactly Roles.rl; the extracter replaces each file with the roles
     * parsed from it.
     */
    public RolesCollection(Set<IFile> filesToSkip, boolean order) {
      super(filesToSkip, order, ".", null, "Roles.rl", new _Extracter() {
        @Override
        public Object[] extractContents(Collection<IFile> files, boolean order) {
          List<Role> list = new ArrayList<Role>();
          for (IFile file : files) {
            try {
              RolesResourceCache.RolesCachedResource cachedResource = RolesResourceCache.INSTANCE.getCachedResourceByFile(file);
              // Files that the roles cache has no entry for are skipped without logging; any other
              // failure is logged and the remaining files are still read.
              if (cachedResource == null) {
                continue;
              }
              RolesRoot model = cachedResource.getModel();
              list.addAll(model.getRoleList());
            } catch (Throwable e) {
              WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
            }
          }
          // Sorting by name ignoring case interleaves roles from different files.
          if (order) {
            Collections.sort(list, new Comparator<Role>() {
              @Override
              public int compare(Role o1, Role o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
              }
            });
          }
          // The result holds Role objects, so the item-to-container map links each role to its
          // project or version folder.
          return list.toArray();
        }
      });
    }
  }
  
  /**
   * Business object files ending in .bo under the BusinessObjects folder.
   */
  public static final class BOCollection extends AbstractBusinessCollection {
    
    public BOCollection() {
      this(null, false);
    }
    
    public BOCollection(Set<IFile> filesToSkip, boolean order) {
      super(filesToSkip, order, "BusinessObjects", "bo", null, null);
    }
  }

  /**
   * Files ending in .gt under the GlobalTasks folder.
   */
  public static final class GTCollection extends AbstractBusinessCollection {

    public GTCollection() {
      this(null, false);
    }

    public GTCollection(Set<IFile> filesToSkip, boolean order) {
      super(filesToSkip, order, "GlobalTasks", "gt", null, null);
    }
  }

  /**
   * Files ending in .signal under the Signals folder.
   */
  public static final class SignalCollection extends AbstractBusinessCollection {

    public SignalCollection() {
      this(null, false);
    }

    public SignalCollection(Set<IFile> filesToSkip, boolean order) {
      super(filesToSkip, order, "Signals", "signal", null, null);
    }
  }
  
  /**
   * Files ending in .bpm under Processes; as the only collection using that folder name, it alone
   * also collects version folders.
   */
  public static final class DiagramCollection extends AbstractBusinessCollection {

    public DiagramCollection() {
      this(null, false);
    }

    public DiagramCollection(Set<IFile> filesToSkip, boolean order) {
      super(filesToSkip, order, "Processes", "bpm", null, null);
    }
  }
}
