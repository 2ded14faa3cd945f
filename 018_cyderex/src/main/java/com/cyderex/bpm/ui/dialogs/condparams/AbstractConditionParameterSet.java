/*
 * Holds the list of condition parameter models for a dialog and reports every change to
 * dialog-level listeners. The list is computed lazily by the subclass and wrapped read-only when
 * modification is not allowed. Models are made through createConditionParameterModel, which
 * attaches one shared listener that forwards each model's changes as CONTENT_VALUE_MODIFIED. The
 * add and delete methods change the list and fire CONDITION_ADDED or CONDITION_REMOVED. Listeners
 * are called over a copy of their list, and each listener's errors are logged.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public abstract class AbstractConditionParameterSet<T extends ConditionParameterModel> {

  public static interface IConditionParametersDialogModelChangeListener {

    /**
     * CONTENT_VALUE_MODIFIED passes the model's own change argument through. The other two kinds
     * pass null as the argument.
     */
    public enum ChangeType {
      CONDITION_ADDED,
      CONDITION_REMOVED,
      CONTENT_VALUE_MODIFIED;
    }

    public void conditionParametersDialogModelChanged(ChangeType changeType,
                                                      ConditionParameterModel conditionParameterModel,
                                                      Object arg);
  }

  /**
   * Input for doCreateConditionParameterModel, which a subclass extends with its own data.
   */
  public static abstract class CreationData {

    /**
     * One counter is shared by every CreationData subclass, so ids are unique across all of them,
     * not per set.
     */
    static int cnt = 0;

    /**
     * The id is the counter in hexadecimal. The first instance gets "0", the eleventh "a" and the
     * seventeenth "10".
     */
    public final String id = Integer.toHexString(cnt++);

    public final IFlowConnector connector;

    public final ParameterDescriptor parameterDescriptor;

    public CreationData(IFlowConnector connector,
                        ParameterDescriptor parameterDescriptor) {
      this.connector = connector;
      this.parameterDescriptor = parameterDescriptor;
    }
  }

  /***************************************************************************
   * Fields
   **************************************************************************/

  private List<T> conditionParameterModelList;

  /**
   * A single listener instance serves all models. This lets deleteConditionParameterModel detach
   * exactly the listener that createConditionParameterModel attached.
   */
  private final ConditionParameterModel.IConditionParameterModelListener conditionParameterModelListener = new ConditionParameterModel.IConditionParameterModelListener() {

    public void conditionParameterModelChanged(ConditionParameterModel conditionParameterModel,
                                               Object arg) {
      AbstractConditionParameterSet.this.notifyConditionParametersDialogModelChanged(IConditionParametersDialogModelChangeListener.ChangeType.CONTENT_VALUE_MODIFIED,
                                                                                     conditionParameterModel,
                                                                                     arg);
    }
  };

  /**
   * When false, the list is read-only and both add and delete fail their assertions.
   */
  private final boolean canModifyModelList;

  public AbstractConditionParameterSet(boolean canModifyModelList) {
    this.canModifyModelList = canModifyModelList;
  }

  /***************************************************************************
   * Getters and setters
   **************************************************************************/

  protected abstract List<T> computeConditionParameterModelList();

  /**
   * The list is computed on the first call only. Later calls return the same list, even if the
   * subclass's source data has changed since.
   */
  public final List<T> getConditionParameterModelList() {
    if (this.conditionParameterModelList == null) {
      this.conditionParameterModelList = this.computeConditionParameterModelList();

      // A subclass must never return null here.
      Assert.isNotNull(this.conditionParameterModelList);

      // Wrapping happens only once, on first computation; the subclass's original list remains the
      // backing list.
      if (!this.canModifyModelList) {
        this.conditionParameterModelList = Collections.unmodifiableList(this.conditionParameterModelList);
      }
    }

    return this.conditionParameterModelList;
  }

  /***************************************************************************
   * Operations' methods
   **************************************************************************/

  protected final T addConditionParameterModel(CreationData data) {
    // The field is used directly below, so getConditionParameterModelList must have been called
    // first to create the list.
    Assert.isTrue(this.canModifyModelList);

    T conditionParameterModel = this.createConditionParameterModel(data);
    this.conditionParameterModelList.add(conditionParameterModel);

    // Listeners are notified only after the model is in the list, so a callback that reads the
    // list sees it.
    this.notifyConditionParametersDialogModelChanged(IConditionParametersDialogModelChangeListener.ChangeType.CONDITION_ADDED,
                                                     conditionParameterModel,
                                                     null);

    return conditionParameterModel;
  }

  /**
   * This method is public, so a model created here gets the forwarding listener but is not added
   * to the list.
   */
  public final T createConditionParameterModel(CreationData data) {
    T conditionParameterModel = this.doCreateConditionParameterModel(data);
    // A null result from the subclass is returned as is, with no listener attached.
    if (conditionParameterModel != null) {
      conditionParameterModel.addConditionParameterModelChange(this.conditionParameterModelListener);
    }
    return conditionParameterModel;
  }

  public abstract T doCreateConditionParameterModel(CreationData data);

  public final T deleteConditionParameterModel(T conditionParameterModel) {
    // A null argument is a no-op that returns null; the assertion is checked only for a real
    // model.
    if (conditionParameterModel != null) {
      Assert.isTrue(this.canModifyModelList);

      // The listener is detached first, so the removed model sends no more CONTENT_VALUE_MODIFIED
      // events.
      conditionParameterModel.removeConditionParameterModelChange(this.conditionParameterModelListener);

      // List.remove matches through ConditionParameterModel.equals, which compares both the id and
      // the content value.
      this.conditionParameterModelList.remove(conditionParameterModel);

      this.notifyConditionParametersDialogModelChanged(IConditionParametersDialogModelChangeListener.ChangeType.CONDITION_REMOVED,
                                                       conditionParameterModel,
                                                       null);
    }

    return conditionParameterModel;
  }

  /***************************************************************************
   * Miscellanea methods
   **************************************************************************/

  public abstract void start();

  /***************************************************************************
   * Listeners management
   **************************************************************************/

  private final List<IConditionParametersDialogModelChangeListener> conditionParametersDialogModelChangeListeners = new ArrayList<IConditionParametersDialogModelChangeListener>();

  /**
   * Null listeners and listeners already registered are ignored, so each listener is called at
   * most once per event.
   */
  public final void addConditionParametersDialogModelChangeListener(IConditionParametersDialogModelChangeListener listener) {
    if (this.conditionParametersDialogModelChangeListeners == null
        || listener == null
        || this.conditionParametersDialogModelChangeListeners.contains(listener)) {
      return;
    }

    this.conditionParametersDialogModelChangeListeners.add(listener);
  }

  public final void removeConditionParametersDialogModelChangeListener(IConditionParametersDialogModelChangeListener listener) {
    if (this.conditionParametersDialogModelChangeListeners == null
        || listener == null
        || !this.conditionParametersDialogModelChangeListeners.contains(listener)) {
      return;
    }

    this.conditionParametersDialogModelChangeListeners.remove(listener);
  }

  protected final void notifyConditionParametersDialogModelChanged(IConditionParametersDialogModelChangeListener.ChangeType changeType,
                                                                   ConditionParameterModel conditionParameterModel,
                                                                   Object arg) {
    // Listeners are called over a copy, so a callback may add or remove listeners without a
    // ConcurrentModificationException. A Throwable from one listener is logged and the others
    // still run.
    for (IConditionParametersDialogModelChangeListener listener : new ArrayList<IConditionParametersDialogModelChangeListener>(this.conditionParametersDialogModelChangeListeners)) {
      try {
        listener.conditionParametersDialogModelChanged(changeType,
                                                       conditionParameterModel,
                                                       arg);
      } catch (Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      }
    }
  }
}
