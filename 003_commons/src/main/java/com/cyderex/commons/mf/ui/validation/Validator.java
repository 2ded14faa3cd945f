/*
 * Validates a model in two phases. First, each element from enumerateElements is paired, through
 * lookupChecks, with the checks that apply to it, and the elements are grouped by check. Then each
 * check runs on each element collected for it, using a check context built from the shared fix
 * factory and the problem reporter. Progress is split 10 to collecting and 90 to checking, with
 * one unit for each check and element pair. An exception thrown by a check is handed to
 * handleCheckFault and the run goes on, while cancellation ends it with
 * OperationCanceledException.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The Validator class encapsulate the logic of enumerating all the elements of a model and
 * applying checks and fixes to them.
 * 
 *
 * @param <M> the model type
 * @param <E> the element type
 */
public abstract class Validator<M, E> {
  private final IFixFactory fixFactory;
  
  /**
   * The default is a new FixFactory for each validator, shared by every check context that this
   * validator creates.
   */
  protected Validator() {
    fixFactory = new FixFactory();
  }
  
  protected Validator(IFixFactory fixFactory) {
    this.fixFactory = Preconditions.checkNotNull(fixFactory);
  }
  
  public void validate(M model, final IProblemReporter problemReporter, IProgressMonitor monitor) {
    Preconditions.checkNotNull(model);
    final SubMonitor progress = SubMonitor.convert(monitor, 100);
    MFUIDebug.VALIDATION.debug("Validation started");
    
    // Keys are checks and values are elements in enumeration order; a check returned twice for one
    // element is stored twice and so runs twice on it. Example: element A gets c1 and c2, and B
    // gets c1, so the size is 3 and c1 runs on [A, B].
    ArrayListMultimap<ICheck<? extends E>, E> checks = ArrayListMultimap.create();
    progress.subTask("Collecting validation checks");
    for (E element : enumerateElements(model)) {
      for (ICheck<? extends E> check : lookupChecks(element))
        checks.put(check, element);
    }
    progress.worked(10);
    MFUIDebug.VALIDATION.debug("Found %s checks to run", checks.size());
    
    // The remaining work equals the number of check and element pairs, so each worked(1) in
    // runCheck advances by one pair.
    SubMonitor checkLoopProgress = progress.newChild(90).setWorkRemaining(checks.size());
    checkLoopProgress.subTask("Validating model");
    for (Map.Entry<ICheck<? extends E>, Collection<E>> checkEntry : checks.asMap().entrySet()) {
      ICheck<? extends E> check = checkEntry.getKey();
      Collection<E> checkElements = checkEntry.getValue();
      runCheck(check, checkElements, problemReporter, checkLoopProgress);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    
    MFUIDebug.VALIDATION.debug("Validation completed");
  }
  
  private <T extends E> void runCheck(ICheck<T> check, Collection<? super T> checkElements, IProblemReporter problemReporter, SubMonitor checkLoopProgress) {
    MFUIDebug.VALIDATION.debug("Checking %s on %s elements", check, checkElements.size());
    Iterator<? super T> elementsItr = checkElements.iterator();
    while (elementsItr.hasNext()) {
      Object element = elementsItr.next();
      // The guard skips building and flattening the element string when debugging is off;
      // replaceAll puts multi-line element text on a single log line.
      if (MFUIDebug.VALIDATION.isEnabled())
        MFUIDebug.VALIDATION.debug("- %s", toElementString(element).replaceAll("[\\r\\n]+", " "));
      Class<T> elementType = check.getElementType();
      // Elements that are not of the check's declared type are skipped, but they still count
      // toward progress below.
      if (elementType.isInstance(element)) {
        T typedElement = elementType.cast(element);
        ICheckContext<T> checkContext = createCheckContext(check, typedElement, problemReporter);
        try {
          check.check(checkContext);
        } catch (Throwable e) {
          MFUIDebug.VALIDATION.debug("Check threw exception: %s", e);
          handleCheckFault(check, typedElement, e);
        }
      }
      checkLoopProgress.worked(1);
      // Cancellation is polled after each element, so a canceled run stops partway through a check
      // and the checks after it never run.
      if (checkLoopProgress.isCanceled()) {
        MFUIDebug.VALIDATION.debug("Checks of %s canceled before finishing all elements", check);
        throw new OperationCanceledException("Validation canceled");
      }
    }
  }
  
  protected abstract Iterable<E> enumerateElements(M model);
  protected abstract Collection<ICheck<? extends E>> lookupChecks(E element);
  
  protected <T extends E> ICheckContext<T> createCheckContext(ICheck<T> check, T element, IProblemReporter problemReporter) {
    return new CheckContext<T>(element, fixFactory, problemReporter);
  }
  
  protected void handleCheckFault(ICheck<? extends E> check, E element, Throwable e) {
    Logs.logError(e, String.format("Error checking %s on %s", check, element), MFUIPlugin.getDefault().getBundle());
  }
  
  protected String toElementString(@Nullable Object element) {
    return element != null ? element.toString() : "null";
  }
}
