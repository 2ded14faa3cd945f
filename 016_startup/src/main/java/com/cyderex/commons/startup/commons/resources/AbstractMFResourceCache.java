/*
 * Keeps an in-memory index of workspace files with one extension, mapping each file path to a
 * cached resource and each id read from a file to the resources declaring it. The index fills
 * lazily: a lookup by file registers that file, and a lookup by an unknown id scans the
 * workspace's files of that extension until one declares the id. A resource-change listener added
 * in the constructor reacts to removals, additions and content changes by posting work to the SWT
 * display thread, which unregisters and re-registers the file. Subclasses supply readIds and
 * createMFCachedResource, and all map access goes through methods synchronized on this instance.
 */
package com.cyderex.commons.startup.commons.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractMFResourceCache<M, R extends IMFCachedResource<M>> implements IMFResourceCache<M, R> {
  /**
   * Gates the stack traces, trace lines and timing messages printed throughout the class.
   */
  protected static boolean DEBUG = "".equals("2");

  static {
    if (DEBUG) {
      MFDebugHelper.printOutTraceLine("Disable DEBUG flag                               ");
    }
  }
  
  /**
   * registerFile and unregisterFile keep these three maps in step: id to the resources declaring
   * it, path to resource, and resource to the id set it was registered with.
   */
  private final Map<String, Set<R>> id2crs = new HashMap<String, Set<R>>();
  private final Map<String, R> file2cr = new HashMap<String, R>();
  private final Map<R, Set<String>> cr2Ids = new HashMap<R, Set<String>>();
  /**
   * Lower-cased extension without the dot, compared with the lower-cased extension of each file.
   */
  private final String affectedExtension;

  
  protected final void catchException(Throwable e) {
    if (DEBUG && e != null) {
      e.printStackTrace();
    }
  }

  private static final void logError(String msg) {
    Logs.logError(msg, WRUIStartupPlugin.getDefault().getBundle());
  }

  private static final void printOut(String msg) {
    System.err.println(msg);
  }

  public AbstractMFResourceCache(String affectedExtension) {
    this.affectedExtension = StringUtils.defaultString(affectedExtension).toLowerCase();
    Assert.isTrue(StringUtils.isNotBlank(this.affectedExtension));
    // Listens to post-change and pre-refresh events; an event without a delta is ignored.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
      @Override
      public void resourceChanged(final IResourceChangeEvent event) {
        if (DEBUG) {
          ResourceChangeListenerTester.printOut(event, null, System.err);
        }

        final IResourceDelta eventDelta = event.getDelta();
        if (eventDelta == null) {
          return;
        }
        
        try {
          eventDelta.accept(new IResourceDeltaVisitor() {
            @Override
            public boolean visit(IResourceDelta delta) throws CoreException {
              try {
                if (delta == null) {
                  // NB: Try the next one!
                  return true;
                }
                IResource resource = delta.getResource();
                // Returning true descends into projects and folders; returning false for a file
                // ends only that branch, so the visit goes on to sibling resources.
                if (!(resource instanceof IFile)) {
                  // NB: Try the next one!
                  return true;
                }
                IFile file = (IFile) resource;
                if (!isAffected(file)) {
                  // NB: Do NOT try the next one!
                  return false;
                }
                int kind = delta.getKind();
                if (DEBUG) {
                  ResourceChangeListenerTester.printOut(event, delta, System.err);
                }
        
                // Ok, file affected!
                if ((kind & IResourceDelta.REMOVED) != 0) {
                  // Removal is checked first; an added file and a file with changed content take
                  // the same unregister-then-register path.
                  notifyFileRemoved(file);
                } else if ((kind & IResourceDelta.ADDED) != 0) {
                  notifyFileChanged(file);
                } else if ((kind & IResourceDelta.CHANGED) != 0) {
                  // Only content changes count; changes to markers or other attributes are
                  // ignored.
                  int flag = delta.getFlags();
                  if ((flag & IResourceDelta.CONTENT) != 0) {
                    notifyFileChanged(file);
                  } else {
                    //an unmanaged change kind
                  }
                } else {
                  //an unmanaged change kind
                }
                
                // Do NOT try the next one!
                return false;
              } catch (final Throwable e) {
                // A failure for one file is swallowed so that the remaining files of the delta are
                // still visited.
                catchException(e);
                
                // Do NOT try the next one!
                return false;
              }
            }
          });
        } catch (final CoreException e) {
          catchException(e);
        }
      }

    }, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_REFRESH);
  }
  
  @Override
  public final synchronized Set<R> getCachedResourcesById(String id, boolean checkingExistingFile) {
    // An id that is not yet a key triggers a workspace scan that registers files until one
    // declares it; an indexed id is not rescanned, while an id no file declares is scanned again
    // on every call.
    if (id != null) {
      if (!id2crs.keySet().contains(id)) {
        searchFor(id);
      }
    }
    Set<R> cachedResourceSet = id != null? id2crs.get(id) : null;
    if (cachedResourceSet == null) {
      // A null or unknown id gives an empty set rather than null.
      cachedResourceSet = new HashSet<R>();
    } else if (cachedResourceSet.isEmpty()) {
      //Normally never occurs
      logError("Invalid empty cached resources set");
    }

    // When requested, resources whose file handle is null or whose file no longer exists are left
    // out of a copy; the index itself is not changed.
    if (checkingExistingFile) {
      Set<R> existingResourceSet = new HashSet<R>();
      for (R cachedResource : cachedResourceSet) {
        IFile file = cachedResource.getFile();
        if (file == null) {
          if (MFDebugHelper.ENABLED) {
            MFDebugHelper.printOutTraceLine("WARNING: the following cached resource has no file. " + cachedResource
              + "                            ");
          }
        } else if (!file.exists()) {
          if (MFDebugHelper.ENABLED) {
            MFDebugHelper.printOutTraceLine("WARNING: the following cached resource has no existing file. "
              + cachedResource + "                            ");
          }
        } else {
          existingResourceSet.add(cachedResource);
        }
      }
      return Collections.unmodifiableSet(existingResourceSet);
    } else {
      // A read-only view of the index's own set, so later registrations change what the caller
      // sees.
      return Collections.unmodifiableSet(cachedResourceSet);
    }
  }
  
  @Override
  public final synchronized R getCachedResourceById(String id, boolean checkingExistingFile) {
    Set<R> set = getCachedResourcesById(id, checkingExistingFile);
    if (set == null || set.isEmpty()) {
      return null;
    }
    // When several resources declare the same id, a warning is logged and whichever one the
    // HashSet iterates first is returned.
    if (set.size() > 1) {
      Exception exc = new Exception("Too many cached resources found");
      Logs.logWarning(exc, WRUIStartupPlugin.getDefault().getBundle());
    }
    return set.iterator().next();
  }

  static final String getFilePath(IFile file) {
    if (file == null) {
      return null;
    }

    // The workspace-relative full path, such as /project/folder/name.ext, is the key used in
    // file2cr and by each cached resource.
    return file.getFullPath().toString();
  }

  @Override
  public final synchronized R getCachedResourceByFile(IFile file) {
    String filePath = getFilePath(file);
    
    // Only files with the affected extension are registered, and a path already present is
    // returned without rereading it; a file that yielded no ids never gets an entry, so it is read
    // again on every call.
    if (file != null && isAffected(file)
      && !file2cr.keySet().contains(filePath)) {
      registerFile(file);
    }
    
    return file2cr.get(filePath);
  }

  protected boolean isAffected(IFile file) {
    if (file == null) {
      return false;
    }
    // Rejects names with nothing before the last dot, such as .ext, so a bare dot-file is not
    // indexed.
    if (StringUtils.isBlank(StringUtils.substringBeforeLast(file.getName(), "."))) {
      // NB: to avoid .* file
      return false;
    }
    // A file without an extension gives an empty string, which cannot match the non-blank affected
    // extension.
    String ext = StringUtils.defaultString(file.getFileExtension()).toLowerCase();
    return affectedExtension.equals(ext);
  }

  public final synchronized void invalidCachedResourceByFile(IFile file) {
    if (DEBUG) {
      printOut("invalidCachedResourceByFile(" + file+ ")");
    }

    unregisterFile(file);
  }

  protected abstract CachedResourceIds readIds(IFile file);

  protected abstract R createMFCachedResource(IFile file);

  public final synchronized void clearWeakModels() {
    if (DEBUG) {
      printOut("clearWeakModels()");
    }
    
    // Visits only registered resources, that is, those that had at least one id.
    for (R cachedResource : cr2Ids.keySet()) {
      cachedResource.clearWeakModel();
    }
  }

  //
  // IFile operations
  //

  private void searchFor(String id) {
    // Stops at the first file declaring the id; each file visited before it is registered along
    // the way, and the files after it stay unread until needed.
    Collection<IFile> files = getAvailableFiles();
    for (IFile file : files) {
      R cachedResource = getCachedResourceByFile(file);
      if (cachedResource == null) {
        continue;
      }
      Set<String> ids = cachedResource.getIds();
      if (ids.contains(id)) {
        return;
      }
    }
    //Id not found!
  }

  public Collection<IFile> getAvailableFiles() {
    Collection<IFile> files = new HashSet<IFile>();
    // Searches every project for file names matching *.ext, with derived resources included.
    FileTextSearchScope searchScope =
      FileTextSearchScope.newSearchScope(
        ResourcesPlugin.getWorkspace().getRoot().getProjects(), 
        new String[]{"*." + affectedExtension}, 
        true);
    IFile[] filesAsArray = searchScope.evaluateFilesInScope(null);
    if (filesAsArray != null) {
      files.addAll(Arrays.asList(filesAsArray));
    }
    return files;
  }
  
  /**
   * A read failure is logged and, like an unaffected file, yields an empty id set, which
   * registerFile takes as a reason not to register.
   */
  private final CachedResourceIds internalReadIds(IFile file) {
    if (DEBUG) {
      printOut("readIds(" + file + ")");
    }

    try {
      if (isAffected(file)) {
        return readIds(file);
      }
    } catch (Throwable e) {
      logError(e.getLocalizedMessage());
    }
    
    return new CachedResourceIds();
  }
  

  /**
   * Uses the current thread's display if it has one, else the default display, and queues the
   * runnable there, so the index is updated later on the UI thread rather than inside the change
   * notification.
   */
  private final void asyncExec(Runnable runnable) {
    Display display = Display.getCurrent();
    if (display == null) {
      display = Display.getDefault();
    }
    if (display == null) {
      throw new RuntimeException("Display not found");
    } else {
      display.asyncExec(runnable);
    }
  }
  
  private final void notifyFileRemoved(final IFile file) {
    asyncExec(new Runnable() {
      @Override
      public void run() {
        try {
          doNotifyFileRemoved(file);
        } catch (Throwable e) {
          catchException(e);
        }
      }
    });
  }
  
  private final synchronized void doNotifyFileRemoved(IFile file) {
    if (DEBUG) {
      printOut("notifyFileRemoved(" + file + ")");
    }

    unregisterFile(file);
  }

  private final void notifyFileChanged(final IFile file) {
    try {
      // A zero-length file, or one whose length cannot be read, is skipped, and any earlier
      // registration of it is left in place.
      if (file.getLocation().toFile().length() == 0) {
        // Has no content
        return;
      } 
    } catch (Throwable e) {
      //skip the file;
      return;
    }
    asyncExec(new Runnable() {
      @Override
      public void run() {
        try {
          doNotifyFileChanged(file);
        } catch (Throwable e) {
          catchException(e);
        }
      }
    });
  }

  private final synchronized void doNotifyFileChanged(IFile file) {
    if (DEBUG) {
      printOut("notifyFileChanged(" + file + ")");
    }

    // Unregistering first means registerFile finds no existing entry and reads the ids again from
    // the new content.
    unregisterFile(file);
    registerFile(file);
  }

  private final R getMFCachedResource(String filePath) {
    if (filePath == null) {
      return null;
    }

    R cachedResource = file2cr.get(filePath);
    if (cachedResource == null) {
      return null;
    }

    IFile crFile = cachedResource.getFile();
    String crFilePath = getFilePath(crFile);

    // Checks that a resource is stored under its own path; a mismatch throws, and the caller's
    // catch logs it.
    if (!filePath.equals(crFilePath)) {
      throw new RuntimeException("File mismatch: found " + crFilePath + " instead of " + filePath);
    }

    return cachedResource;
  }

  /**
   * Removes the cached resource of the file from the maps and disposes it,
   * logging any inconsistency found.
   * 
   * @param file
   */
  private final synchronized void unregisterFile(IFile file) {
    if (file == null) {
      return;
    }

    if (DEBUG) {
      printOut("unregisterFile(" + file + ")");
    }

    long t = System.currentTimeMillis();
    try {
      String filePath = getFilePath(file);
      R cachedResource = getMFCachedResource(filePath);
      if (cachedResource == null) {
        // Not found!
        return;
      }

      // Removes the resource from every id set it was registered under and drops ids left with no
      // resources.
      Set<String> ids1 = cr2Ids.get(cachedResource);
      if (ids1 != null) {
        for (String id : ids1) {
          Set<R> cachedResourceSet = id2crs.get(id);
          if (cachedResourceSet != null) {
            if (!cachedResourceSet.contains(cachedResource)) {
              logError(IMFCachedResource.class.getSimpleName() + " not found: '" + cachedResource + "' by id '" + id + "'");
            } else {
              cachedResourceSet.remove(cachedResource);
            }
            if (cachedResourceSet.isEmpty()) {
              id2crs.remove(id);
            }
          }
        }
      }

      // Check consistency:
      for (Map.Entry<String, Set<R>> entry : id2crs.entrySet()) {
        // Scans every id for leftover references to this resource; any found is logged only, not
        // removed.
        String id = entry.getKey();
        Set<R> crs = entry.getValue();
        if (crs != null) {
          if (crs.contains(cachedResource)) {
            logError(IMFCachedResource.class.getSimpleName() + " found: '" + cachedResource + "' by id '" + id + "'");
          }
        }
      }

      file2cr.remove(filePath);
      cr2Ids.remove(cachedResource);

      // The resource leaves all three maps before its ids are cleared and it is disposed, so a
      // repeated unregister finds nothing and does not dispose it again.
      cachedResource.setIds(null);
      cachedResource.dispose();
    } catch (Exception e) {
      Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
    } finally {
      if (DEBUG) {
        printOut("unregisteredFile(" + file + ") in " + (System.currentTimeMillis() - t));
      }
    }
  }

  /**
   * Creates the cached resource of the file and maps it by file path and by
   * each of its ids. Files without ids are not registered.
   * 
   * @param file
   */
  private final synchronized void registerFile(IFile file) {
    if (file == null) {
      return;
    }

    if (DEBUG) {
      printOut("registeringFile(" + file + ")");
    }

    long t = System.currentTimeMillis();
    try {
      String filePath = getFilePath(file);
      R cachedResource = getMFCachedResource(filePath);
      // Registering an already mapped path is logged and ignored; callers that need fresh ids
      // unregister first.
      if (cachedResource != null) {
        // Already mapped!!!
        logError("File already registered '" + file + "'");
        return;
      }

      cachedResource = createMFCachedResource(file);

      CachedResourceIds cachedResourceIds = internalReadIds(cachedResource.getFile());
      Set<String> ids = cachedResourceIds.ids;

      // The resource created above is then put in no map at all.
      if (ids == null || ids.isEmpty()) {
        // No id: the file is not registered
        return;
      }

      // Set Ids before registration
      cachedResource.setIds(cachedResourceIds);

      file2cr.put(filePath, cachedResource);
      // cr2Ids keeps the same set that the resource wraps read-only, so unregisterFile walks
      // exactly these ids.
      cr2Ids.put(cachedResource, ids);

      for (String id : ids) {
        // A blank id is warned about but still indexed.
        if (StringUtils.isBlank(id)) {
          Exception exc = new Exception("Found a blank id");
          Logs.logWarning(exc, WRUIStartupPlugin.getDefault().getBundle());
        }
        Set<R> cachedResourceSet = id2crs.get(id);
        if (cachedResourceSet == null) {
          cachedResourceSet = new HashSet<R>();
          id2crs.put(id, cachedResourceSet);
        } else {
          if (cachedResourceSet.contains(cachedResource)) {
            // Already registered!
            logError("File already registered '" + cachedResource + "' for id '" + id + "'");
            continue;
          }
        }
        cachedResourceSet.add(cachedResource);
      }
    } catch (Exception e) {
      Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
    } finally {
      if (DEBUG) {
        printOut("registeredFile(" + file + ") in " + (System.currentTimeMillis() - t));
      }
    }
  }

  /**
   * Value returned by readIds: the ids a file declares and its main id, where a blank main id
   * means none.
   */
  public static final class CachedResourceIds {
    public final String mainId;
    public final Set<String> ids;

    /**
     * The empty result used when a file is unaffected or cannot be read.
     */
    private CachedResourceIds() {
      this(null, new HashSet<String>());
    }

    /**
     * A null main id becomes the empty string; a non-blank main id must be in the set or the
     * constructor throws, so main id a with the set {b} fails while {a, b} passes.
     */
    public CachedResourceIds(String mainId, Set<String> ids) {
      this.mainId = StringUtils.defaultString(mainId);
      this.ids = ids;
      if (this.ids != null) {
        if (!StringUtils.isBlank(this.mainId)) {
          if (!this.ids.contains(mainId)) {
            throw new RuntimeException("Missing main id into id set");
          }
        }
      }
    }

    /**
     * Builds the result for a file declaring a single id, which is both the main id and the only
     * member.
     */
    public CachedResourceIds(String mainId) {
      this(mainId, new HashSet(Collections.singleton(mainId)));
    }
  }
}
