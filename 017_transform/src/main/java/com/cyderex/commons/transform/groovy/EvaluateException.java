/*
 * Wraps a failure raised while a Groovy script runs and reduces its cause chain to one
 * EvaluateProblem, with a description and, when one can be found, a source file and location. The
 * constructor builds a map of simplified stacks keyed by throwable through GroovyRuntimeHelper.
 * Problem lookup and the evaluate stack trace printers both read that map. getMessage and
 * printStackTrace show a location banner followed by the causes with raw JVM frames. The
 * printEvaluateStackTrace family prints the cause chain with simplified frames and skips nested
 * EvaluateException links.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.base.Throwables;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Runtime exception which contains an {@link EvaluateProblem} object.
 * 
 */
public final class EvaluateException extends RuntimeException {

  private static final long serialVersionUID = -5446494649627861485L;

  /**
   * Passed to the superclass only when the cause is null.
   */
  private static final String DEFAULT_MESSAGE = "Error during evaluation";

  /**
   * Problem description used when the exception is built without a cause.
   */
  private static final String UNKNOWN_PROBLEM_MESSAGE = "Unknown problem";

  /**
   * Empty enclosing trace for the first cause, so none of its frames count as shared and all of
   * them print.
   */
  private static final StackTraceElement[] EMPTY_STE_ARRAY = new StackTraceElement[0];

  /**
   * Returned for a null or EvaluateException argument, and used as the type hint for toArray.
   */
  private static final EvaluateStackTraceElement[] EMPTY_ESTE_ARRAY = new EvaluateStackTraceElement[0];

  /**
   * Simplified frames per throwable. The map is empty when the cause or scriptClass is null, and
   * throwables without an entry fall back to raw JVM frames.
   */
  private final Map<Throwable, List<EvaluateStackTraceElement>> simplifiedStacks;

  /**
   * Always assigned by the constructor, so it is never null.
   */
  private final EvaluateProblem problem;

  public EvaluateException(Throwable cause, Class<?> scriptClass) {
    super(createCauseMessage(cause), cause);
    // Simplified stacks are only computed when there is both a cause and a script class to match
    // frames against.
    if (cause != null && scriptClass != null) {
      this.simplifiedStacks = GroovyRuntimeHelper.computeSimplifiedStackTraces(cause, EvaluateException.class,
          scriptClass);
    } else {
      this.simplifiedStacks = Collections.emptyMap();
    }
    if (cause != null) {
      EvaluateProblem problem = null;
      // Walks the chain from outermost to innermost, and each link that yields a problem overwrites
      // the previous result, so the deepest such link examined decides. A nested EvaluateException stops the walk and its
      // own causes are not examined here.
      for (Throwable t : Throwables.getCausalChain(cause)) {
        if (t instanceof EvaluateException) {
          break;
        } else if (t instanceof TransformException) {
          // A TransformException always yields a problem, even without a first error, so it
          // replaces any earlier result.
          problem = createProblem((TransformException) t);
        } else {
          // A plain throwable yields a problem only when its simplified stack has a frame of the
          // script class with a positive line. Otherwise the earlier result stays.
          EvaluateProblem located = createProblem(t, simplifiedStacks, scriptClass);
          if (located != null) {
            problem = located;
          }
        }
      }
      if (problem != null) {
        this.problem = problem;
      } else {
        // No link produced a problem, so only the root cause message is kept, with no file or
        // span.
        this.problem = new EvaluateProblem(ExceptionUtils.getRootCauseMessage(cause));
      }
    } else {
      this.problem = new EvaluateProblem(UNKNOWN_PROBLEM_MESSAGE);
    }
  }

  /**
   * Picks the cause's message, then the cause's toString when the message is null, then the
   * default when there is no cause.
   */
  private static String createCauseMessage(Throwable cause) {
    if (cause != null) {
      String message = cause.getMessage();
      if (message == null) {
        message = cause.toString();
      }
      return message;
    }
    return DEFAULT_MESSAGE;
  }

  /**
   * Uses the first compile error's description and location when one exists. Otherwise it uses the
   * exception message with only the source file.
   */
  private static EvaluateProblem createProblem(TransformException e) {
    GroovyProblem error = e.getFirstError();
    if (error != null) {
      return new EvaluateProblem(error.getDescription(), e.getSourceFile(), error.getLocation());
    } else {
      return new EvaluateProblem(e.getMessage(), e.getSourceFile(), null);
    }
  }

  private static EvaluateProblem createProblem(Throwable e, Map<Throwable, List<EvaluateStackTraceElement>> simplifiedStacks,
      Class<?> scriptClass) {
    List<EvaluateStackTraceElement> stack = simplifiedStacks.get(e);
    if (stack != null) {
      String scriptClassName = scriptClass.getName();
      for (EvaluateStackTraceElement ste : stack) {
        if (scriptClassName.equals(ste.getRuntimeGroovyClassName()) && ste.getLineNumber() > 0) {
          Span location = new Span(new Position(-1, ste.getLineNumber() - 1, 0), 0);
          File sourceFile = ste.getSourceGroovyFile();
          return new EvaluateProblem(e.getMessage(), sourceFile, location);
        }
      }
    }
    return null;
  }

  @Override
  public String getMessage() {
    // The leading line separator puts the banner on its own line when the message follows other
    // text.
    return SystemUtils.LINE_SEPARATOR + getProblemLocationMessage();
  }

  /**
   * Builds a banner such as "--------------- Script Problem at <span start> in <relative path>
   * ---------------". The file is shown only when a location exists.
   */
  private String getProblemLocationMessage() {
    final StringBuffer s = new StringBuffer("--------------- Script Problem at ");
    if (problem.getLocation() != null) {
      s.append(problem.getLocation().toUserFriendlyStartString());
      if (problem.getFile() != null) {
        s.append(" in ");
        s.append(GroovyRuntimeHelper.computeRelativeFilePath(problem.getFile()));
      }
    } else {
      s.append("unknown location");
    }
    s.append(" ---------------");
    return s.toString();
  }

  public EvaluateProblem getProblem() {
    return problem;
  }

  /**
   * Returns the stored simplified frames for t when there are any. Otherwise it wraps each raw JVM
   * frame one to one.
   */
  public EvaluateStackTraceElement[] getEvaluateStackTrace(Throwable t) {
    if (t == null || t instanceof EvaluateException) {
      return EMPTY_ESTE_ARRAY;
    }
    List<EvaluateStackTraceElement> simplifiedStack = simplifiedStacks.get(t);
    if (simplifiedStack != null) {
      return simplifiedStack.toArray(EMPTY_ESTE_ARRAY);
    } else {
      StackTraceElement[] stack = t.getStackTrace();
      EvaluateStackTraceElement[] estack = new EvaluateStackTraceElement[stack.length];
      for (int i = 0; i < stack.length; i++) {
        estack[i] = new EvaluateStackTraceElement(stack[i]);
      }
      return estack;
    }
  }

  /**
   * Starts at this exception's cause, so the EvaluateException itself is never printed.
   */
  public void printEvaluateStackTrace() {
    printEvaluateStackTrace(getCause(), System.err);
  }

  public void printEvaluateStackTrace(PrintStream s) {
    printEvaluateStackTrace(getCause(), new StreamPrinter(s));
  }

  public void printEvaluateStackTrace(PrintWriter s) {
    printEvaluateStackTrace(getCause(), new WriterPrinter(s));
  }

  public void printEvaluateStackTrace(Throwable t) {
    printEvaluateStackTrace(t, System.err);
  }

  public void printEvaluateStackTrace(Throwable t, PrintStream s) {
    printEvaluateStackTrace(t, new StreamPrinter(s));
  }

  public void printEvaluateStackTrace(Throwable t, PrintWriter s) {
    printEvaluateStackTrace(t, new WriterPrinter(s));
  }

  /**
   * Prints t's header and frames under the printer's lock, then hands its cause chain to the
   * "Caused by" printer with t's frames as the enclosing trace.
   */
  private void printEvaluateStackTrace(Throwable t, Printer p) {
    if (t == null) {
      return;
    }
    // NOTE an EvaluateException itself is not printed: jump to its cause,
    //      using the exception's own simplified stacks
    if (t instanceof EvaluateException) {
      EvaluateException ee = (EvaluateException) t;
      // Delegates to the nested exception so that its own simplified stacks are used below it.
      ee.printEvaluateStackTrace(t.getCause(), p);
      return;
    }
    synchronized (p) {
      p.println(t);
      EvaluateStackTraceElement[] trace = getEvaluateStackTrace(t);
      for (int i = 0; i < trace.length; i++) {
        p.println("\tat " + trace[i]);
      }
      Throwable cause = t.getCause();
      if (cause != null) {
        printEvaluateStackTraceAsCause(cause, p, trace);
      }
    }
  }

  /**
   * Prints one cause, trimming the bottom frames it shares with the enclosing trace, then recurses
   * down the chain.
   */
  private void printEvaluateStackTraceAsCause(Throwable t, Printer p, EvaluateStackTraceElement[] causedTrace) {
    // NOTE an EvaluateException itself is not printed: see above
    if (t instanceof EvaluateException) {
      EvaluateException ee = (EvaluateException) t;
      // The nested link switches to its own stacks but is still compared against the same
      // enclosing trace.
      ee.printEvaluateStackTraceAsCause(t.getCause(), p, causedTrace);
      return;
    }
    EvaluateStackTraceElement[] trace = getEvaluateStackTrace(t);
    // Compute number of frames in common between this and causedTrace
    int m = trace.length - 1, n = causedTrace.length - 1;
    // For example, a 5-frame trace whose last 3 frames equal the last 3 of causedTrace ends with m
    // = 1. Frames 0 and 1 then print, followed by "... 3 more".
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = trace.length - 1 - m;
    p.println("Caused by: " + t);
    for (int i = 0; i <= m; i++) {
      p.println("\tat " + trace[i]);
    }
    if (framesInCommon != 0) {
      p.println("\t... " + framesInCommon + " more");
    }
    // Recurse if we have a cause
    Throwable cause = t.getCause();
    if (cause != null) {
      // Each cause is compared against its direct enclosing trace only.
      printEvaluateStackTraceAsCause(cause, p, trace);
    }
  }

  @Override
  public void printStackTrace(PrintStream s) {
    printStackTrace(new StreamPrinter(s));
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    printStackTrace(new WriterPrinter(s));
  }

  /**
   * Replaces the standard output: the banner stands in for this exception's header and frames, and
   * the causes follow with raw JVM frames.
   */
  private void printStackTrace(Printer p) {
    synchronized (p) {
      printOwnStackTrace(p);
      Throwable cause = getCause();
      if (cause != null) {
        printStackTraceAsCause(cause, p, EMPTY_STE_ARRAY);
      }
    }
  }

  private void printOwnStackTrace(Printer p) {
    p.println(getProblemLocationMessage());
  }

  /**
   * Static, so it uses raw stack traces and never the simplified ones.
   */
  private static void printStackTraceAsCause(Throwable e, Printer p, StackTraceElement[] causedTrace) {
    StackTraceElement[] trace;
    if (!(e instanceof EvaluateException)) {
      trace = e.getStackTrace();
      // Compute number of frames in common between this and causedTrace
      int m = trace.length - 1, n = causedTrace.length - 1;
      while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
        m--;
        n--;
      }
      int framesInCommon = trace.length - 1 - m;
      p.println("Caused by: " + e);
      for (int i = 0; i <= m; i++) {
        p.println("\tat " + trace[i]);
      }
      if (framesInCommon != 0) {
        p.println("\t... " + framesInCommon + " more");
      }
    } else {
      // A nested EvaluateException prints only its banner and adds no frames, so its cause is
      // compared against the outer trace.
      trace = causedTrace;
      EvaluateException ee = (EvaluateException) e;
      ee.printOwnStackTrace(p);
    }
    // Recurse if we have a cause
    Throwable cause = e.getCause();
    if (cause != null) {
      printStackTraceAsCause(cause, p, trace);
    }
  }

  /**
   * Adapts PrintWriter so one printing routine serves both output kinds.
   */
  private static final class WriterPrinter implements Printer {

    private final PrintWriter out;

    WriterPrinter(PrintWriter out) {
      this.out = out;
    }

    @Override
    public void print(Object o) {
      out.print(o);
    }

    @Override
    public void println(Object o) {
      out.println(o);
    }

  }

  private static final class StreamPrinter implements Printer {

    private final PrintStream out;

    StreamPrinter(PrintStream out) {
      this.out = out;
    }

    @Override
    public void print(Object o) {
      out.print(o);
    }

    @Override
    public void println(Object o) {
      out.println(o);
    }

  }

  /**
   * Common target of the printing methods. Each adapter forwards to its wrapped PrintStream or
   * PrintWriter.
   */
  private interface Printer {

    public void print(Object o);

    public void println(Object o);

  }

}
