package com.cyderex.commons.eclipse.ui.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Helper class to dealing with {@code WorkspaceModifyOperation}s.
 */
public final class WorkspaceModifyOperations {

  /**
   * This operation holds no state, so one shared instance is returned for every empty request.
   */
  private static final WorkspaceModifyOperation EMPTY_OP = new EmptyWorkspaceModifyOperation();

  /**
   * Private constructor to prevent instantiation.
   */
  private WorkspaceModifyOperations() {}

  /**
   * Creates a composite {@code WorkspaceModifyOperation} from a list of
   * {@code WorkspaceModifyOperation}s.
   * <p>
   * The list of operations is not transactional in any way: if any given
   * operation fails then the previously run operations remain run.
   *
   * @param operations the list of workspace operations which make this new
   *          composite operation
   * @return the compositwe operation
   */
  public static WorkspaceModifyOperation compose(List<WorkspaceModifyOperation> operations) {
    // An empty list returns the shared no-op instead of a composite that would report zero work
    // units.
    if (operations.isEmpty()) {
      return newEmptyOperation();
    } else {
      return new CompositeWorkspaceModifyOperation(operations);
    }
  }

  /**
   * Creates a new empty WorkspaceModifyOperation that just do nothing.
   *
   * @return an empty workspace operation
   */
  public static WorkspaceModifyOperation newEmptyOperation() {
    return EMPTY_OP;
  }

  /**
   * The composite workspace modify operation.
   *
   * @see WorkspaceModifyOperations#compose(List)
   */
  private static final class CompositeWorkspaceModifyOperation extends WorkspaceModifyOperation {

    private List<WorkspaceModifyOperation> operations;

    /**
     * Creates a new composite modify operation that run a list of sub
     * operations.
     *
     * @param operations the list of sub operations
     */
    CompositeWorkspaceModifyOperation(List<WorkspaceModifyOperation> operations) {
      // The list is kept by reference, so changes made to it after compose() show up when the
      // operation runs.
      this.operations = operations;
    }

    @Override
    protected void execute(IProgressMonitor monitor)
                                                    throws CoreException,
                                                    InvocationTargetException,
                                                    InterruptedException {
      // One work unit per sub-operation. For example, three operations report 3 units, one after
      // each completes.
      monitor.beginTask("Executing", operations.size());
      try {
        for (WorkspaceModifyOperation operation : operations) {
          // All sub-operations share this monitor. An exception ends the loop, skips the remaining
          // operations and leaves earlier ones applied.
          operation.run(monitor);
          monitor.worked(1);
        }
      } finally {
        // Runs even when a sub-operation throws, so the task is always closed.
        monitor.done();
      }
    }
  }

  /**
   * The empty workspace modify operation singleton.
   * 
   * @see WorkspaceModifyOperations#newEmptyOperation()
   */
  private static final class EmptyWorkspaceModifyOperation extends WorkspaceModifyOperation {
    /**
     * Does nothing. Only used through newEmptyOperation().
     */
    @Override
    protected void execute(IProgressMonitor monitor)
                                                    throws CoreException,
                                                    InvocationTargetException,
                                                    InterruptedException {}
  }

}
