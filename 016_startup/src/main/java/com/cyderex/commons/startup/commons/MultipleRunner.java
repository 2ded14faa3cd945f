/*
 * Debounces repeated requests. Each run(context) call starts a thread that sleeps for delay ms.
 * After waking, the thread executes the runnable only if no later run() has replaced it as
 * runningThread; otherwise it reports ABORTED. Execution can be routed through an SWT Display with
 * syncExec. Listeners receive started, slept and finished events on the worker thread. The context
 * lives in one shared field, so a thread reads whichever context was stored last.
 */
package com.cyderex.commons.startup.commons;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

// #######################################################

public final class MultipleRunner {

  /**
   * FAILED covers any Throwable, including an interrupted sleep and runnable errors. For FAILED,
   * the event data is the Throwable; for DONE, it is the runnable's result.
   */
  public enum ExecutionResult {
    DONE, ABORTED, FAILED
  }

  public static abstract class IMultipleRunnable {

    /**
     * context is read when execution starts, so it reflects the latest run() call, not necessarily
     * the one that started this thread.
     */
    public abstract Object run(Object context) throws Throwable;

  }

  public interface IMultipleRunnerListener {
    void notifyThreadStarted(Thread ownerThread);

    void notifyThreadSlept(Thread ownerThread, long delay);

    void notifyThreadFinished(Thread ownerThread, ExecutionResult executionResult, Object data);
  }

  // #######################################################

  private Object context;
  private final IMultipleRunnable runnable;
  private final long delay;
  /**
   * Written under the runner's monitor. It is null when no run is pending or executing.
   */
  private Thread runningThread;
  private final Display display;

  public MultipleRunner(IMultipleRunnable runnable, long delay) {
    this(runnable, delay, null);
  }

  /**
   * @param display if not null the runnable will be executed from the
   *            given Display thread
   * @param runnable the runnable to be executed
   * @param delay the time to wait before executing; a run started meanwhile aborts this one
   */
  public MultipleRunner(IMultipleRunnable runnable, long delay, Display display) {
    // Fields are assigned before validation, but the constructor throws on a null runnable or a
    // negative delay, so no invalid runner escapes.
    this.display = display;
    this.runnable = runnable;
    this.delay = delay;
    if (this.runnable == null) {
      throw new NullPointerException("Runnable must be not null");
    }
    if (this.delay < 0) {
      throw new IllegalArgumentException(new StringBuilder("Invalid delay value '").append(delay).append("'").toString());
    }
  }

  private void setContext(Object context) {
    this.context = context;
  }

  private final Object getContext() {
    return context;
  }

  /**
   * Example with delay 300: calls at t=0 and t=100 start two threads. The first wakes at 300, sees
   * the second thread as runningThread and reports ABORTED. The second executes at 400 with the
   * context passed at t=100.
   */
  public void run(Object context) {

    setContext(context);

    _Runnable content = new _Runnable();
    Thread newThread = new Thread(content);
    // Set before start so the worker knows its own identity for the supersede check.
    content.setOwnerThread(newThread);

    // From this point, previously started runs will be aborted
    synchronized (this) {
      runningThread = newThread;
    }

    newThread.start();

  }

  private final class _Runnable implements Runnable {

    Thread ownerThread;

    void setOwnerThread(Thread ownerThread) {
      this.ownerThread = ownerThread;
    }

    public void run() {

      try {

        if (ownerThread == null)
          throw new NullPointerException("Missing owner thread");

        notifyThreadStarted();

        // Sleep to skip multiple calls
        Thread.sleep(delay);
        notifyThreadSlept(delay);

        // Once a thread passes this check it executes, even if run() is called again meanwhile.
        // The newer thread then runs after its own delay.
        if (runningThread != ownerThread) {
          notifyThreadFinished(ExecutionResult.ABORTED, null);
          return;
        }

        Object result = execute();
        notifyThreadFinished(ExecutionResult.DONE, result);

      } catch (Throwable e) {
        notifyThreadFinished(ExecutionResult.FAILED, e);
      } finally {
        // Cleared only if this thread still owns the slot, so a newer pending thread is not
        // erased.
        synchronized (MultipleRunner.this) {
          if (runningThread == ownerThread) {
            runningThread = null;
          }
        }
      }

    }

    /**
     * syncExec blocks the worker until the UI thread has run the block. The result and any error
     * come back through one-element arrays. The error is rethrown on the worker so run() reports
     * FAILED.
     */
    private Object execute() throws Throwable {
      if (display != null) {

        final Object[] result = new Object[1];
        final Throwable[] errors = new Throwable[1];

        display.syncExec(new Runnable() {
          public void run() {
            try {
              result[0] = runnable.run(getContext());
            } catch (Throwable e) {
              errors[0] = e;
            }
          }
        });

        if (errors[0] != null)
          throw errors[0];

        return result[0];

      } else
        return runnable.run(getContext());
    }

    private void notifyThreadStarted() {
      MultipleRunner.this.notifyThreadStarted(ownerThread);
    }

    private void notifyThreadSlept(long delay) {
      MultipleRunner.this.notifyThreadSlept(ownerThread, delay);
    }

    private void notifyThreadFinished(ExecutionResult executionResult, Object data) {
      MultipleRunner.this.notifyThreadFinished(ownerThread, executionResult, data);
    }

  }

  // #######################################################

  public static abstract class MultipleRunnerAdapter implements IMultipleRunnerListener {
    /**
     * No-op defaults, so subclasses override only the events they need.
     */
    public void notifyThreadStarted(Thread ownerThread) {
    }

    public void notifyThreadSlept(Thread ownerThread, long delay) {
    }

    public void notifyThreadFinished(Thread ownerThread, ExecutionResult executionResult, Object data) {
    }
  }

  // #######################################################

  private final List<IMultipleRunnerListener> listeners = new ArrayList<IMultipleRunnerListener>();

  /**
   * Null and duplicate listeners are ignored, so each listener is notified at most once per event.
   */
  public final void addListener(IMultipleRunnerListener listener) {

    if ((listeners == null) || (listener == null)) {
      return;
    }

    if (listeners.contains(listener)) {
      return;
    }

    listeners.add(listener);
  }

  public final void removeListener(IMultipleRunnerListener listener) {

    if ((listeners == null) || (listener == null)) {
      return;
    }

    if (!listeners.contains(listener)) {
      return;
    }

    listeners.remove(listener);
  }

  protected final void notifyThreadStarted(Thread ownerThread) {

    // Iterates over a copy so listeners may add or remove listeners during notification. A
    // listener that throws is logged and the remaining listeners are still notified.
    for (IMultipleRunnerListener listener : new ArrayList<IMultipleRunnerListener>(listeners)) {
      try {
        listener.notifyThreadStarted(ownerThread);
      } catch (Throwable e) {
        Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
      }
    }

  }

  protected final void notifyThreadSlept(Thread ownerThread, long delay) {

    for (IMultipleRunnerListener listener : new ArrayList<IMultipleRunnerListener>(listeners)) {
      try {
        listener.notifyThreadSlept(ownerThread, delay);
      } catch (Throwable e) {
        Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
      }
    }

  }

  protected final void notifyThreadFinished(Thread ownerThread, ExecutionResult executionResult, Object data) {

    for (IMultipleRunnerListener listener : new ArrayList<IMultipleRunnerListener>(listeners)) {
      try {
        listener.notifyThreadFinished(ownerThread, executionResult, data);
      } catch (Throwable e) {
        Logs.logError(e, WRUIStartupPlugin.getDefault().getBundle());
      }
    }

  }

  // #######################################################

  public static final class MultipleRunnerListenerTest implements IMultipleRunnerListener {

    /**
     * Prints each event to standard output.
     */
    public void notifyThreadStarted(Thread ownerThread) {
      System.out.println(new StringBuilder("notifyThreadStarted(").append(ownerThread).append(")").toString());
    }

    public void notifyThreadSlept(Thread ownerThread, long delay) {
      System.out.println(new StringBuilder("notifyThreadSlept(").append(ownerThread).append(", ").append(delay).append(")").toString());
    }

    public void notifyThreadFinished(Thread ownerThread, ExecutionResult executionResult, Object data) {
      System.out.println(new StringBuilder("notifyThreadFinished(").append(ownerThread).append(", ").append(executionResult).append(", ").append(data).append(")").toString());
    }

  }

  // #######################################################

}
