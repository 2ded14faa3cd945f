/*
 * Base for launch configuration tabs whose widgets are tied to launch attributes through a
 * WidgetLaunchBinder: initializeFrom, performApply and performDefault pass to the binder, with
 * overridable hooks before and after each. While initializeFrom runs, an initializing flag makes
 * performApply, performDefault and reinitialize return early, so widget events fired during
 * loading don't write back. performApply remembers the working copy, which loadDefault later uses
 * to run performDefault on every tab of this kind in the dialog, reload them all, and notify
 * listeners before and after. Validation merges the binder's status and the subclass status into
 * one status that drives isValid and canSave.
 */
package com.cyderex.commons.eclipse.ui.launching;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public abstract class AbstractLaunchConfigurationTab2 extends
    AbstractLaunchConfigurationTab implements ILaunchConfigurationTab2 {

  private WidgetLaunchBinder binder;

  /**
   * True only inside initializeFrom; the finally block there clears it even when the binder
   * throws.
   */
  private boolean initializing;

  /**
   * Latest error or warning chosen by updateStatus; null when neither status is an error or a
   * warning.
   */
  private IStatus status;

  /**
   * Guards loadDefault against re-entry, for example from a listener or a tab that calls
   * loadDefault again.
   */
  private boolean loadingDefaults;

  private IProject fProject;

  /**
   * Reused by reinitialize to reload this tab without the caller passing a configuration.
   */
  private ILaunchConfiguration fLastInitConfiguration;

  /**
   * Cleared by initializeFrom and set by performApply, so loadDefault works only after an apply
   * that follows the most recent initialize.
   */
  private ILaunchConfigurationWorkingCopy fWorkingCopy;

  private final List<ILoadingDefaultsListener> loadingDefaultsListeners = Lists
      .newArrayList();

  public AbstractLaunchConfigurationTab2() {
    // Created in the constructor so the binder exists before any hook or subclass code runs.
    binder = new WidgetLaunchBinder(this);
  }

  protected final WidgetLaunchBinder getBinder() {
    return binder;
  }

  @Override
  public void dispose() {
    loadingDefaultsListeners.clear();
    super.dispose();
  }

  @Override
  public final void updateLaunchConfigurationDialog() {
    super.updateLaunchConfigurationDialog();
  }

  private void reinitialize() {
    if (initializing) {
      return;
    }
    initializeFrom(fLastInitConfiguration);
  }

  @Override
  public final void initializeFrom(ILaunchConfiguration configuration) {
    try {
      initializing = true;
      fLastInitConfiguration = configuration;
      // Dropping the old working copy makes performApply accept any configuration first, and makes
      // loadDefault stop until the next apply.
      fWorkingCopy = null;
      final IFile file = configuration.getFile();
      // A configuration with no workspace file yields a null project.
      setProject(file != null ? file.getProject() : null);
      // The pre hook runs before the binder fills the widgets, and the post hook runs after, so
      // the post hook sees widgets that already show the loaded values.
      doAdditionalPreInitializeFrom(configuration);
      getBinder().initializeFrom(configuration);
      doAdditionalInitializeFrom(configuration);
    } finally {
      initializing = false;
    }
  }

  public final boolean isInitializing() {
    return initializing;
  }

  protected void projectChanged(IProject oldProject, IProject newProject) {
  }

  protected final void loadDefault() {
    // A nested call only logs a warning, so listeners or tabs that trigger loadDefault again
    // cannot recurse.
    if (loadingDefaults) {
      Logs.logWarning(null, "Loop loading defaults", CommonUIPlugin.getDefault().getBundle());
      return;
    }
    loadingDefaults = true;
    try {
      // The started event fires before the working-copy check, and the finally block always sends
      // the finished event, so listeners get both even when this returns early.
      notifyLoadingDefaultsStarted(new LoadingDefaultsStartedEvent(this));
      if (fWorkingCopy == null) {
        Logs.logWarning(null, "Configuration not ready yet", CommonUIPlugin.getDefault().getBundle());
        return;
      }
      ILaunchConfigurationTab[] tabs = getLaunchConfigurationDialog().getTabs();
      if (tabs != null && tabs.length > 0) {
        // Every tab of this kind writes its defaults into the one shared working copy before any
        // tab reloads, so a default from one tab is present when another reloads.
        for (ILaunchConfigurationTab tab : tabs) {
          if (tab instanceof AbstractLaunchConfigurationTab2) {
            ((AbstractLaunchConfigurationTab2) tab).performDefault(fWorkingCopy);
          }
        }
      }
      // This tab reloads from the updated working copy first; the second loop then reloads every
      // tab, including this one, from the configuration each last loaded.
      initializeFrom(fWorkingCopy);
      updateLaunchConfigurationDialog();
      if (tabs != null && tabs.length > 0) {
        for (ILaunchConfigurationTab tab : tabs) {
          if (tab instanceof AbstractLaunchConfigurationTab2) {
            ((AbstractLaunchConfigurationTab2) tab).reinitialize();
          }
        }
      }
    } finally {
      loadingDefaults = false;
      notifyLoadingDefaultsFinished(new LoadingDefaultsFinishedEvent(this));
    }
  }

  protected final boolean isLoadingDefaults() {
    return loadingDefaults;
  }

  protected final void setProject(IProject project) {
    final IProject oldProject = fProject;
    fProject = project;
    doSetProject(project);
    // doSetProject always runs, but the hook fires only on a real change: null to null or the same
    // project twice gives no callback.
    if (!Objects.equal(oldProject, fProject)) {
      projectChanged(oldProject, fProject);
    }
  }

  public final IProject getProject() {
    return fProject;
  }

  protected abstract void doSetProject(IProject project);

  protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
  }

  protected void doAdditionalInitializeFrom(ILaunchConfiguration configuration) {
  }

  public final void performDefault(ILaunchConfigurationWorkingCopy configuration) {
    // Skipped during initialization so widget events raised while loading cannot overwrite the
    // configuration with defaults.
    if (initializing) {
      return;
    }
    doAdditionalPrePerformDefault(configuration);
    // The list holds at least one element, a null entry when the subclass gives no contexts, so
    // the check below passes.
    List<ILaunchAttributeProviderContext> contexts = _getAllAvailableContexts(configuration);
    Preconditions.checkArgument(contexts != null && !contexts.isEmpty());
    getBinder().performDefault(configuration, contexts);
    doAdditionalPerformDefault(configuration, contexts);
  }

  @Override
  public final void performApply(ILaunchConfigurationWorkingCopy configuration) {
    if (initializing) {
      return;
    }
    Preconditions.checkNotNull(configuration);
    try {
      // A different working copy only gets logged: the catch records it as a warning when name and
      // file match, otherwise as an error, and the method then adopts the new configuration
      // anyway.
      Preconditions.checkArgument(fWorkingCopy == null || fWorkingCopy == configuration,
          "Unexpected state: fWorkingCopy=%s ; configuration=%s", fWorkingCopy, configuration);
    } catch (Throwable e) {
      boolean isEquivalent = false;
      try {
        isEquivalent = fWorkingCopy.getName().equals(configuration.getName())
            && Objects.equal(fWorkingCopy.getFile(), configuration.getFile());
      } catch (Throwable e1) {
      }
      if (isEquivalent) {
        Logs.logWarning(e, e.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
      } else {
        Logs.logError(e, e.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
      }
    }
    // Order matters: the binder writes widget values, the subclass adds its attributes, enablers
    // read the updated copy, and validation runs last on the full result.
    fWorkingCopy = configuration;
    getBinder().performApply(configuration);
    doAdditionalPerformApply(configuration);
    getBinder().invokeEnablers(configuration);
    updateStatus(configuration);

  }

  protected final void saveCurrentWorkingCopyConfiguration() {
    try {
      // Failures are logged and not rethrown, so callers continue with the copy unsaved.
      fWorkingCopy.doSave();
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
    }
  }

  /**
   * Default of null means no contexts; _getAllAvailableContexts then substitutes a single null
   * context.
   */
  protected List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts(
      ILaunchConfiguration configuration) {
    return null;
  }

  private List<ILaunchAttributeProviderContext> _getAllAvailableContexts(ILaunchConfiguration configuration) {
    final List<? extends ILaunchAttributeProviderContext> contexts = getAllAvailableContexts(configuration);
    // A null or empty result becomes a one-element list holding null, so the binder still runs
    // once; bindings treat a null context as using the attribute itself.
    return contexts != null && contexts.size() > 0 ? Collections.unmodifiableList(contexts)
        : Collections.<ILaunchAttributeProviderContext> singletonList(null);
  }

  /**
   * The binder's validators run first; then the binder status and the subclass status are
   * compared, with an error beating a warning and the binder winning ties.
   */
  private void updateStatus(ILaunchConfiguration configuration) {
    final List<ILaunchAttributeProviderContext> contexts = _getAllAvailableContexts(configuration);
    Preconditions.checkArgument(contexts != null && !contexts.isEmpty());
    getBinder().invokeValidators(configuration, contexts);
    final IStatus bindingStatus = getBinder().getStatus();
    final IStatus additionalStatus = computeAdditionalStatus(configuration, contexts);
    IStatus firstErrorStatus = null;
    IStatus firstWarningStatus = null;
    for (IStatus s : new IStatus[] { bindingStatus, additionalStatus }) {
      if (s == null) {
        continue;
      }
      if (s.getSeverity() == IStatus.ERROR) {
        if (firstErrorStatus == null) {
          firstErrorStatus = s;
        }
      } else if (s.getSeverity() == IStatus.WARNING) {
        if (firstWarningStatus == null) {
          firstWarningStatus = s;
        }
      }
    }
    // Example: a binder WARNING with a subclass ERROR gives the subclass ERROR; two OK or INFO
    // statuses give null.
    IStatus newStatus = firstErrorStatus != null ? firstErrorStatus : firstWarningStatus;
    // statusChanged fires only when the new status differs from the old under Objects.equal.
    if (Objects.equal(status, newStatus)) {
      return;
    }
    IStatus oldStatus = status;
    status = newStatus;
    statusChanged(oldStatus, newStatus);
  }

  protected void statusChanged(IStatus oldStatus, IStatus newStatus) {
  }

  protected IStatus computeAdditionalStatus(ILaunchConfiguration configuration,
      Iterable<ILaunchAttributeProviderContext> contexts) {
    return null;
  }

  @Override
  public final boolean isValid(ILaunchConfiguration configuration) {
    // The status message goes to the error slot even for a warning, while the info message is
    // cleared.
    setMessage(null);
    updateStatus(configuration);
    if (status != null) {
      setErrorMessage(status.getMessage());
    } else {
      setErrorMessage(null);
    }
    return canSave();
  }

  @Override
  public final boolean canSave() {
    // Only an ERROR blocks saving; a warning or no status allows it.
    if (status != null && status.getSeverity() == IStatus.ERROR) {
      return false;
    }
    return true;
  }

  protected void doAdditionalPerformApply(ILaunchConfigurationWorkingCopy configuration) {
  }

  protected void doAdditionalPrePerformDefault(ILaunchConfigurationWorkingCopy configuration) {
  }

  protected void doAdditionalPerformDefault(ILaunchConfigurationWorkingCopy configuration,
      Iterable<ILaunchAttributeProviderContext> contexts) {
  }

  public static interface ILoadingDefaultsListener {
    void loadingDefaultsStarted(LoadingDefaultsStartedEvent event);

    void loadingDefaultsFinished(LoadingDefaultsFinishedEvent event);
  }

  public final void addLoadingDefaultsListener(ILoadingDefaultsListener listener) {
    // Null listeners and duplicates are ignored, so each listener is notified at most once per
    // event.
    if (loadingDefaultsListeners == null || listener == null || loadingDefaultsListeners.contains(listener)) {
      return;
    }
    loadingDefaultsListeners.add(listener);
  }

  public final void removeLoadingDefaultsListener(ILoadingDefaultsListener listener) {
    if (loadingDefaultsListeners == null || listener == null || !loadingDefaultsListeners.contains(listener)) {
      return;
    }
    loadingDefaultsListeners.remove(listener);
  }

  private final void notifyLoadingDefaultsStarted(LoadingDefaultsStartedEvent event) {
    // Iterating a copy lets listeners add or remove listeners during notification; each failure is
    // logged so the remaining listeners and the loading still run.
    for (ILoadingDefaultsListener listener : Lists.newArrayList(loadingDefaultsListeners)) {
      try {
        listener.loadingDefaultsStarted(event);
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
      }
    }
  }

  private final void notifyLoadingDefaultsFinished(LoadingDefaultsFinishedEvent event) {
    for (ILoadingDefaultsListener listener : Lists.newArrayList(loadingDefaultsListeners)) {
      try {
        listener.loadingDefaultsFinished(event);
      } catch (Throwable exception) {
        Logs.logError(exception, exception.getLocalizedMessage(), CommonUIPlugin.getDefault().getBundle());
      }
    }
  }

  private static abstract class AbstractLoadingDefaultsEvent {

    AbstractLoadingDefaultsEvent(AbstractLaunchConfigurationTab2 tab) {
      this.tab = tab;
      // The field is assigned first and then checked, so a null tab throws before the event can be
      // used.
      Preconditions.checkNotNull(tab);
    }

    /**
     * Captured when the event object is created, just before the constructor body runs.
     */
    public final long time = System.currentTimeMillis();

    public final AbstractLaunchConfigurationTab2 tab;

    @Override
    public final String toString() {
      return getClass().getSimpleName() + " {tab=" + tab + " time=" + time + "}";
    }

  }

  public static final class LoadingDefaultsStartedEvent extends AbstractLoadingDefaultsEvent {

    LoadingDefaultsStartedEvent(AbstractLaunchConfigurationTab2 tab) {
      super(tab);
    }

  }

  public static final class LoadingDefaultsFinishedEvent extends AbstractLoadingDefaultsEvent {

    LoadingDefaultsFinishedEvent(AbstractLaunchConfigurationTab2 tab) {
      super(tab);
    }

  }

}
