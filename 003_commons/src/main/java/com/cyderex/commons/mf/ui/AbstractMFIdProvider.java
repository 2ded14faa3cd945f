/*
 * Generates unique element ids for a model root by joining a per-prefix counter with a per-user
 * suffix that is kept in the project's team properties file. Initialization binds the provider to
 * a root element and a project, resolves the suffix (it may choose a free one and write it back),
 * then moves each prefix counter past ids already in use. Each id request walks the counter upward
 * until the composed id clashes with no element, reserved id or existing final id. Changes to the
 * team file and repository mapping events, passed on by one listener shared by all instances,
 * re-read the suffix, and dispose detaches the instance.
 */
package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.collections.SortedProperties;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.TestRunnerHelper;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.model.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.core.IRepositoryProviderListener;
import org.eclipse.team.internal.core.RepositoryProviderManager;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractMFIdProvider implements IMFIdProvider,
    IResourceChangeListener, IResourceDeltaVisitor {
  /**
   * Team file looked up at the top level of the bound project; it maps user or user-and-branch
   * keys to id suffixes.
   */
  private static final String PROJECT_TEAM_PROPERTIES_FILENAME = "ProjectTeam.properties";
  protected static final Log LOG = LogFactory.getLog(MFElement.class);
  private IMFRootElement rootElem;
  private IProject project;
  /**
   * Next counter value per id prefix, shared by every id request on this instance and advanced by
   * reinit and by incrementing requests.
   */
  private final Map<String, MutableInt> lastIndicesMap = Maps.newHashMap();
  /**
   * Appended to every generated id; kept non-null, and empty when there is no project or the team
   * file is removed.
   */
  private String suffix = "";
  /**
   * Set only while this instance writes the team file, so resourceChanged ignores the event caused
   * by its own write.
   */
  private boolean updating;
  /**
   * One listener for all instances, created on the first doInit and registered once with the
   * repository provider manager.
   */
  private static RepositoryProviderListener sharedRepositoryListener;
  private boolean initDone;

  protected final IMFRootElement getRootElem() {
    return rootElem;
  }

  /**
   * Pinned to identity so subclasses cannot merge distinct providers inside the shared listener's
   * HashSet.
   */
  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  @Override
  public final boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * Callable once: a second call fails the state check. The flag is set in finally, so an init
   * that threw still blocks any retry.
   */
  @Override
  public final void init(IMFRootElement rootElem, IProject project) {
    try {
      Preconditions
          .checkState(
              !initDone,
              "%s already initialized using project %s",
              this,
              project);
      doInit(rootElem, project);
    } finally {
      initDone = true;
    }
  }

  /**
   * Order matters: the fields are set before the hook and before the suffix lookup, which reads
   * project. The suffix is resolved before reinit because every composed id ends with it.
   */
  protected final void doInit(IMFRootElement rootElem, IProject project) {
    this.rootElem = rootElem;
    this.project = project;
    try {
      // A failing subclass hook is only logged, so init still goes on.
      handleInitializing(rootElem, project);
    } catch (Throwable exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    }
    // Saves a newly chosen suffix and shows the team dialog.
    updateSuffix(true, true);
    reinit();
    if (sharedRepositoryListener == null) {
      sharedRepositoryListener = new RepositoryProviderListener();
      RepositoryProviderManager.getInstance().addListener(
          sharedRepositoryListener);
    }
    sharedRepositoryListener.addIdProvider(this);
  }

  /**
   * Subclass hook, empty by default, called after the root and project are stored.
   */
  protected void handleInitializing(
      IMFRootElement rootElem,
      IProject project) {

  }

  /**
   * Moves each known prefix counter past ids already present without using one up. For example,
   * with REQ1 and REQ2 taken and the counter at 0, the call finds REQ3 and leaves the counter at
   * 2, so the next request starts at 3.
   */
  public final void reinit() {
    Set<String> idPrefixSet = computeAllCurrentIdPrefixSet();
    for (String idPrefix : idPrefixSet) {
      getFirstFreeId(null, idPrefix, null, false);
    }
  }

  protected abstract Set<String> computeAllCurrentIdPrefixSet();

  /**
   * saveProperties controls whether a missing entry gets a suffix chosen and written to the file;
   * showWarning controls whether the user is told about it. The change-event path passes false for
   * both and only reads.
   */
  private final void updateSuffix(boolean saveProperties, boolean showWarning) {
    if (project == null) {
      suffix = "";
      return;
    }
    try {
      // A test suffix is used only when the team file is not accessible.
      if (!project.getFile(PROJECT_TEAM_PROPERTIES_FILENAME).isAccessible()) {
        String testSuffix = TestRunnerHelper.getProjectTestSuffix();
        if (!Strings.isNullOrEmpty(testSuffix)) {
          suffix = testSuffix;
          return;
        }
      }
    } catch (Exception exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    }

    try {
      // With no team repository user, the current suffix is kept; the last line then turns null
      // into empty.
      final String username = MFPlugin.getTeamRepositoryUsername(project);
      if (username != null) {
        final String branchName = MFPlugin.getBranchName(project);
        final boolean hasBranch = StringUtils.isNotBlank(branchName);
        // the team properties key is the username, qualified by the branch when there is one
        String key =
            username + (hasBranch ? ("$$$" + branchName) : StringUtils.EMPTY);
        final SortedProperties props = new SortedProperties();
        final SortedProperties allProps = new SortedProperties();
        final IFile propsFile = project.getFile(PROJECT_TEAM_PROPERTIES_FILENAME);
        final Map<String, Set<Pair<String, String>>> conflictingsMap = new HashMap<String, Set<Pair<String, String>>>();
        if (propsFile.exists()) {
          InputStream inStream = null;
          try {
            inStream = propsFile.getContents();
            props.load(inStream);
            allProps.putAll(props);
          } finally {
            IOUtils.closeQuietly(inStream);
          }
          // Only when the local file lacks this key are the joined entries merged in, filling
          // conflictingsMap for the dialog.
          if (props.getProperty(key) == null) {
            Map<String, String> joinResultMap = new HashMap<String, String>();
            try {
              MFPlugin.fillJoinPropertiesMap(
                  propsFile,
                  joinResultMap,
                  conflictingsMap);
            } catch (Throwable e) {
              Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
            // allProps holds local plus joined entries, so a suffix taken elsewhere counts as
            // used.
            allProps.putAll(joinResultMap);
          }
        }

        if ("".equals("2")) {
          List<String> keys = new ArrayList<String>();
          for (Object k : allProps.keySet()) {
            keys.add("" + k);
          }
          Collections.sort(keys);
          for (String k : keys) {
            System.out.println(k + "=" + allProps.getProperty(k));
          }
        }

        suffix = allProps.getProperty(key);
        // Read-only path: an unknown key simply leaves the suffix empty.
        if (!saveProperties) {
          suffix = StringUtils.defaultString(suffix);
          return;
        }
        if (suffix == null) {
          // The list is never empty, because getFreeSuffixes moves on to longer suffixes until one
          // is free.
          List<String> freeSuffixes = getFreeSuffixes(allProps, "");
          int index = RandomUtils.nextInt(freeSuffixes.size());
          suffix = freeSuffixes.get(index);
          if (allProps.values().contains(suffix)) {
            throw new RuntimeException("Suffix '" + suffix + "' already used");
          }
        }
        // Writes even when the suffix came from the joined entries, so the local file gains the
        // user's entry.
        if (props.getProperty(key) == null) {
          try {
            // Raised before the write so the resulting resource event is skipped; lowered in
            // finally even if the write fails.
            updating = true;
            props.setProperty(key, suffix);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            props.store(out, "Examplesoft team properties");
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            if (propsFile.exists()) {
              // Forced write that keeps local history.
              propsFile.setContents(in, true, true, null);
            } else {
              propsFile.create(in, true, null);
            }
            if (showWarning) {
              // Runs later on the UI thread, so the message reads the suffix field as it is then,
              // not as it was when scheduled.
              PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                  MessageDialog
                      .openInformation(
                          Workbenches.getActiveShell(),
                          "Team Working",
                          "The suffix '"
                              + AbstractMFIdProvider.this.suffix
                              + "' has been associated  with the username "
                              + username
                              + (hasBranch ? (" for the branch " + branchName)
                                  : "")
                              + "."
                              + SystemUtils.LINE_SEPARATOR
                              + "Please commit the file "
                              + PROJECT_TEAM_PROPERTIES_FILENAME
                              + " as soon as possible");

                  // conflictingsMap keys are suffixes; their pair sets supply branch names only
                  // when a suffix has more than one pair.
                  if (conflictingsMap != null && !conflictingsMap.isEmpty()) {
                    Set<String> conflictingSuffixes = new HashSet<String>();
                    Set<String> conflictingBranchNames = new HashSet<String>();
                    for (Map.Entry<String, Set<Pair<String, String>>> entry : conflictingsMap
                        .entrySet()) {
                      String suffix = entry.getKey();
                      conflictingSuffixes.add('-' + suffix);
                      Set<Pair<String, String>> set = entry.getValue();
                      if (set != null && set.size() > 1) {
                        for (Pair<String, String> p : set) {
                          String tagName = p.second;
                          if (!StringUtils.isBlank(tagName)) {
                            conflictingBranchNames.add('-' + tagName);
                          }
                        }
                      }
                    }
                    List<String> suffixesList =
                        new ArrayList<String>(conflictingSuffixes);
                    Collections.sort(suffixesList);
                    // Each list shows at most seven sorted entries, then "..." when more exist.
                    if (suffixesList.size() > 7) {
                      suffixesList =
                          new ArrayList<String>(suffixesList.subList(0, 7));
                      suffixesList.add("...");
                    }
                    List<String> branchNamesList =
                        new ArrayList<String>(conflictingBranchNames);
                    Collections.sort(branchNamesList);
                    if (branchNamesList.size() > 7) {
                      branchNamesList =
                          new ArrayList<String>(branchNamesList.subList(0, 7));
                      branchNamesList.add("...");
                    }
                    MessageDialog
                        .openWarning(
                            Workbenches.getActiveShell(),
                            "Team Working",
                            "The following suffixes are associated multiple times with different users:\n"
                                + StringUtils.join(suffixesList, '\n')
                                + "\n\n"
                                + "Please review and fix the file ProjectTeam.properties in the following branches:\n"
                                + StringUtils.join(branchNamesList, '\n'));
                  }
                }
              });
            }
          } finally {
            updating = false;
          }
        }
      }
    } catch (Throwable e) {
      Logs.logError(
          e,
          "Unable to read team properties",
          MFUIPlugin.getDefault().getBundle());
    }
    // Guarantees a non-null suffix after any failure or early exit above.
    suffix = StringUtils.defaultString(suffix);
  }

  /**
   * Returns the single-letter suffixes after the given prefix that are not yet used as values in the
   * properties; when all of them are taken, moves on to the next prefix.
   */
  public static List<String> getFreeSuffixes(Properties props, String prefix) {
    // Example: if "a" through "z" are all used, prefix "" moves to "a" and yields free "aa" to
    // "az"; if those are also full, "a" goes to "b"; once "za" to "zz" are full, prefix "z" goes
    // to "aa", giving three letters.
    List<String> suffixes = new ArrayList<String>();
    for (char c = 'a'; c <= 'z'; c++) {
      String suffix = prefix + c;
      if (!props.containsValue(suffix)) {
        suffixes.add(suffix);
      }
    }
    if (suffixes.isEmpty()) {
      if (prefix.equals("")) {
        return getFreeSuffixes(props, "a");
      } else if (prefix.equals(StringUtils.repeat("z", prefix.length()))) {
        return getFreeSuffixes(props, StringUtils.repeat("a", prefix.length() + 1));
      } else if (prefix.endsWith("z")) {
        // For a prefix ending in "z", the letter before it is raised and "a" is appended, so "az"
        // becomes "ba".
        String prefixPreamble = prefix.substring(0, prefix.length() - 2);
        char c = (char) (prefix.charAt(prefix.length() - 2) + 1);
        return getFreeSuffixes(props, prefixPreamble + c + "a");
      } else {
        String prefixPreamble = prefix.substring(0, prefix.length() - 1);
        char c = (char) (prefix.charAt(prefix.length() - 1) + 1);
        return getFreeSuffixes(props, prefixPreamble + c);
      }
    }
    return suffixes;
  }

  @Override
  public final FirstFreeId getFirstFreeId(
      String parentId,
      String idPrefix,
      Set<String> reservedIds,
      boolean incrementIndex) {
    // Arguments: a null parentId becomes empty, and a non-blank one is trimmed and ended with the
    // path separator; a null reservedIds means nothing is reserved.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(idPrefix));
    parentId = StringUtils.defaultString(parentId).trim();
    if (!StringUtils.isBlank(parentId)) {
      parentId += Constants.ID_SEPARATOR_PATH;
    }
    if (reservedIds == null) {
      reservedIds = Collections.emptySet();
    }
    MutableInt index = lastIndicesMap.get(idPrefix);
    if (index == null) {
      index = new MutableInt();
      lastIndicesMap.put(idPrefix, index);
    }
    // Holds the counter value from before the last increment, so a non-incrementing call can leave
    // the counter just below the free id it returned.
    MutableInt initialValue = new MutableInt(0);
    String id = "";
    String finalId = "";
    Preconditions.checkState(!Strings.isNullOrEmpty(idPrefix));
    // Each pass raises the counter by one; the id is rejected if an element already has the full
    // id, either form is reserved, or any element anywhere uses the same final id.
    do {
      initialValue.setValue(index.intValue());
      finalId = computeFinaleId(idPrefix, index, suffix);
      id = parentId + finalId;
    } while (rootElem.getElementById(id) != null
        || reservedIds.contains(id)
        || reservedIds.contains(finalId)
        || !rootElem.getIdsByFinalId(finalId).isEmpty());

    IMFIdProvider.FirstFreeId result =
        new IMFIdProvider.FirstFreeId(
            id,
            index.intValue(),
            idPrefix);
    // When not incrementing, the counter is set back so the next request will yield the same id
    // again unless it is taken by then.
    if (!incrementIndex) {
      index.setValue(initialValue.intValue());
    }
    return result;
  }

  /**
   * Increments the shared counter before composing, so with prefix REQ, counter 2 and suffix b it
   * returns REQ3b and leaves the counter at 3. It appends the suffix field.
   */
  protected String computeFinaleId(String idPrefix, MutableInt index, String otherSuffix) {
    index.increment();
    return idPrefix + index + suffix;
  }

  @Override
  public final FirstFreeId getFirstFreeId(
      String parentId,
      Class<? extends IMFElement> publicType,
      Set<String> reservedIds,
      boolean incrementIndex) {
    String idPrefix = getIdPrefixFor(publicType);
    // A type with no prefix is logged and given the fallback prefix, so ids are still produced.
    if (idPrefix == null || idPrefix.equals("")) {
      Logs
          .logError("Missing id prefix for public type " + publicType);
      idPrefix = "boh";
    }
    return getFirstFreeId(parentId, idPrefix, reservedIds, incrementIndex);
  }

  public abstract String getIdPrefixFor(Class<? extends IMFElement> publicType);

  public final void resourceChanged(IResourceChangeEvent event) {
    // Skips events caused by this instance's own team file write.
    if (updating) {
      return;
    }
    if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
      try {
        event.getDelta().accept(this);
      } catch (CoreException e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Returning false for any other project keeps the walk out of it; the team file is matched by
   * name anywhere inside the bound project.
   */
  public boolean visit(IResourceDelta delta) throws CoreException {
    if (delta != null) {
      IResource resource = delta.getResource();
      if (resource instanceof IProject) {
        return resource.equals(project);
      }
      if (resource instanceof IFile
          && resource.getName().equals(PROJECT_TEAM_PROPERTIES_FILENAME)) {
        if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
          // Additions and content changes re-read the suffix without saving or prompting; a
          // removal clears it.
          updateSuffix(false, false);
        } else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
          suffix = "";
        } else if ((delta.getKind() & IResourceDelta.CHANGED) != 0) {
          updateSuffix(false, false);
        }
      }
    }
    return true;
  }

  /**
   * A repository provider newly mapped to this project may bring a username, so the suffix is
   * resolved again and saved, with no dialog.
   */
  protected final void providerMapped(RepositoryProvider provider) {
    if (project != null && project.equals(provider.getProject())) {
      updateSuffix(true, false);
    }
  }

  @Override
  public final void dispose() {
    removeListeners();
  }

  /**
   * Removes the instance from the workspace, the shared listener and the plugin's registry. The
   * shared listener itself stays registered.
   */
  public final void removeListeners() {
    IWorkspace ws = ResourcesPlugin.getWorkspace();
    ws.removeResourceChangeListener(this);
    sharedRepositoryListener.removeIdProvider(this);
    MFUIPlugin.removeIdProvider(this);
  }

  /**
   * Passes repository mapping events on to every provider currently registered; unmapping is
   * ignored.
   */
  private static final class RepositoryProviderListener
      implements IRepositoryProviderListener {
    private Set<AbstractMFIdProvider> activeIdProviders =
        new HashSet<AbstractMFIdProvider>();

    public RepositoryProviderListener() {
    }

    public void addIdProvider(AbstractMFIdProvider idProvider) {
      activeIdProviders.add(idProvider);
    }

    public void removeIdProvider(AbstractMFIdProvider idProvider) {
      activeIdProviders.remove(idProvider);
    }

    public void providerMapped(RepositoryProvider provider) {
      for (AbstractMFIdProvider idProvider : activeIdProviders) {
        idProvider.providerMapped(provider);
      }
    }

    public void providerUnmapped(IProject project) {
    }
  }
}
