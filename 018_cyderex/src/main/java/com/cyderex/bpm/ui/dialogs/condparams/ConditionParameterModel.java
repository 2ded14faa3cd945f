/*
 * Represents one condition row: an id, the parameter descriptor, a current ContentValue and a
 * clone of its starting state. The constructor sets the initial content from the subclass's
 * computeValue and snapshots it. It forwards descriptor parameter changes and content changes to
 * this model's own listeners. Each content-type change from the descriptor resets the content.
 * isChanged compares the current content with the snapshot, and equality uses the id plus the
 * current content.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public abstract class ConditionParameterModel
    implements ParameterDescriptor.IContenValueTypeChange {

  public static interface IConditionParameterModelListener {

    public void conditionParameterModelChanged(ConditionParameterModel conditionParameterModel,
                                               Object arg);
  }

  private final ParameterDescriptor parameterDescriptor;

  public final String id;

  private final ContentValue contentValue;

  private final ContentValue initialContentValue;

  public ConditionParameterModel(AbstractConditionParameterSet.CreationData creationData) {
    // A null id becomes "", so hashCode never fails.
    this.id = StringUtils.defaultString(creationData.id);
    this.parameterDescriptor = creationData.parameterDescriptor;
    this.parameterDescriptor.addParameterChangeListener(new ParameterDescriptor.IParameterChangeListener() {

      public void parameterChanged(ParameterDescriptor parameterDescriptor,
                                   IParameter newParameter,
                                   BOProperty newProperty) {
        // For parameter changes the argument passed on is the descriptor itself.
        ConditionParameterModel.this.notifyConditionParameterModelChanged(parameterDescriptor);
      }
    });

    // Notifications sent during construction reach no one, since the listener list is still empty.
    this.contentValue = new ContentValue(this);
    this.contentValue.addContentValueListener(new ContentValue.IContentValueListener() {

      public void contentValueChanged(Object arg) {
        ConditionParameterModel.this.notifyConditionParameterModelChanged(arg);
      }
    });
    try {
      // computeValue runs inside this superclass constructor, before subclass field initializers
      // run, so implementations must not depend on subclass fields.
      Pair<ContentValue.Type, List<EnumValue>> pair = this.computeValue(creationData);
      this.contentValue.setValue(pair.first, pair.second);
    } finally {
      // The finally block takes the snapshot and registers for type changes even if computing the
      // value throws; the exception still ends construction.
      this.initialContentValue = this.contentValue.getClone();

      this.parameterDescriptor.addContenValueTypeChange(this);
    }
  }

  public abstract String getConditionLabel();

  public abstract Image getConditionImage();

  protected abstract Pair<ContentValue.Type, List<EnumValue>> computeValue(AbstractConditionParameterSet.CreationData creationData);

  public final ParameterDescriptor getParameterDescriptor() {
    return this.parameterDescriptor;
  }

  public final int hashCode() {
    // Only the id is hashed, which stays consistent with equals because equal models share an id.
    return this.id.hashCode();
  }

  public final ContentValue getContentValue() {
    return this.contentValue;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ConditionParameterModel)) {
      return false;
    }

    ConditionParameterModel other = (ConditionParameterModel) obj;
    if (!ObjectUtils.equals(this.id, other.id)) {
      return false;
    }

    // Models with the same id but different content are not equal, which affects List.remove and
    // contains.
    if (!ObjectUtils.equals(this.getContentValue(), other.getContentValue())) {
      return false;
    }

    return true;
  }

  public boolean isChanged() {
    // Reports a change whenever the current content differs from the clone taken at construction.
    return !ObjectUtils.equals(this.initialContentValue, this.contentValue);
  }

  public void contenValueTypeChanged(ParameterDescriptor parameterDescriptor) {
    this.contentValue.reset();
  }

  /***************************************************************************
   * Listeners management
   **************************************************************************/

  private final List<IConditionParameterModelListener> conditionParameterModelChangeListeners = new ArrayList<IConditionParameterModelListener>();

  /**
   * Null listeners and duplicates are ignored, so each listener is called at most once per event.
   */
  public final void addConditionParameterModelChange(IConditionParameterModelListener listener) {
    if (this.conditionParameterModelChangeListeners == null
        || listener == null
        || this.conditionParameterModelChangeListeners.contains(listener)) {
      return;
    }

    this.conditionParameterModelChangeListeners.add(listener);
  }

  public final void removeConditionParameterModelChange(IConditionParameterModelListener listener) {
    if (this.conditionParameterModelChangeListeners == null
        || listener == null
        || !this.conditionParameterModelChangeListeners.contains(listener)) {
      return;
    }

    this.conditionParameterModelChangeListeners.remove(listener);
  }

  protected final void notifyConditionParameterModelChanged(Object arg) {
    // Listeners are called over a copy, so they may add or remove listeners during the callback.
    // Each Throwable is logged so the remaining listeners still run.
    for (IConditionParameterModelListener listener : new ArrayList<IConditionParameterModelListener>(this.conditionParameterModelChangeListeners)) {
      try {
        listener.conditionParameterModelChanged(this, arg);
      } catch (Throwable e) {
        WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
      }
    }
  }
}
