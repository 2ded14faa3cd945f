/*
 * Holds a single shared list of listeners that want to follow the life cycle of multi-editors:
 * creation, a change of input model, the moment before disposal, and closing. Listeners register
 * and unregister on INSTANCE, and the editor side calls the notify methods. Each notify method
 * walks a snapshot of the list and logs any listener failure, so one bad listener cannot stop the
 * rest.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MFMultiEditorListenerManager {
  public static final MFMultiEditorListenerManager INSTANCE = new MFMultiEditorListenerManager();

  private MFMultiEditorListenerManager() {
  }

  /**
   * No duplicates and no nulls; the add and remove methods both skip null listeners.
   */
  private final List<IMultiEditorListener> multiEditorListeners = new ArrayList();

  /**
   * Adding a listener that is already registered does nothing, so it is still called only once per
   * event.
   */
  public final void addMultiEditorListener(IMultiEditorListener listener) {
    if (this.multiEditorListeners != null && listener != null) {
      if (!this.multiEditorListeners.contains(listener)) {
        this.multiEditorListeners.add(listener);
      }
    }
  }

  /**
   * Removing a listener that was never added does nothing.
   */
  public final void removeMultiEditorListener(IMultiEditorListener listener) {
    if (this.multiEditorListeners != null && listener != null) {
      if (this.multiEditorListeners.contains(listener)) {
        this.multiEditorListeners.remove(listener);
      }
    }
  }

  protected final void notifyMultiEditorCreated(MFMultiEditor multiEditor) {
    // Iterates over a copy so a listener may add or remove listeners during the callback without
    // breaking the loop.
    List<IMultiEditorListener> listeners = new ArrayList(this.multiEditorListeners);

    for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      IMultiEditorListener listener = (IMultiEditorListener)iterator.next();

      try {
        listener.multiEditorCreated(multiEditor);
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Unlike the other notify methods this one is public, so code outside the package can also
   * report an input change.
   */
  public void notifyMultiEditorInputChanged(MFMultiEditor multiEditor, IMFRootElement oldInputModel, IMFRootElement inputModel) {
    List<IMultiEditorListener> listeners = new ArrayList(this.multiEditorListeners);

    for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      IMultiEditorListener listener = (IMultiEditorListener)iterator.next();

      try {
        listener.multiEditorInputChanged(multiEditor, oldInputModel, inputModel);
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  protected final void notifyMultiEditorPreDispose(MFMultiEditor multiEditor) {
    List<IMultiEditorListener> listeners = new ArrayList(this.multiEditorListeners);

    for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      IMultiEditorListener listener = (IMultiEditorListener)iterator.next();

      try {
        listener.multiEditorPreDispose(multiEditor);
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  protected final void notifyMultiEditorClosed(MFMultiEditor multiEditor) {
    List<IMultiEditorListener> listeners = new ArrayList(this.multiEditorListeners);

    for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      IMultiEditorListener listener = (IMultiEditorListener)iterator.next();

      try {
        listener.multiEditorClosed(multiEditor);
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Callbacks for one multi-editor's life cycle; oldInputModel and inputModel carry the previous
   * and the new root model.
   */
  public interface IMultiEditorListener {
    void multiEditorCreated(MFMultiEditor multiEditor);

    void multiEditorInputChanged(MFMultiEditor multiEditor, IMFRootElement oldInputModel, IMFRootElement inputModel);

    void multiEditorPreDispose(MFMultiEditor multiEditor);

    void multiEditorClosed(MFMultiEditor multiEditor);
  }
}
