/*
 * Writes developer diagnostics to standard error, gated by ENABLED. ENABLED needs the
 * dev-environment property set to "true" and the hide property not set to "true". It prints caller
 * stack frames and elapsed-time lines. It can also record whole stack traces with call times in a
 * static map for a later summary. Timer accumulates elapsed milliseconds per id across start/stop
 * pairs. All state lives in static maps shared by every caller.
 */
package com.cyderex.commons.startup.commons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.eclipse.core.runtime.Assert;

public class MFDebugHelper {

  /************************************************************
   * STATIC FIELDS
   ************************************************************/

  public static final boolean ENABLED = ("true".equals(System.getProperty("wr.dev.environment")) && !"true".equals(System.getProperty("wr.hideMFDebug")));

  /**
   * Keys are full stack-trace texts and values are the call times in ms. It is filled only by
   * printOutTraceLine with register true, so it stays empty while ENABLED is false.
   */
  private static final Map<String, List<Long>> TRACE_MAP = new HashMap<String, List<Long>>();

  /** Debug detail level, from the system property wr.debug.level; "" when unset. */
  public static final String DEBUGLEVEL = System.getProperty("wr.debug.level", "");

  /**
   * Appended to messages that are printed without a newline, so the stack frame that follows lands
   * on the same line after the padding.
   */
  public static final String MULTI_SPACE = StringUtils.repeat(" ", 80);

  /************************************************************
   * STATIC UTILITIES
   ************************************************************/

  public static final void printOutTraceLine() {
    printOutTraceLine(null, 2, 1, false);
  }

  public static final void printOutTraceLine(String msg) {
    printOutTraceLine(msg, 2, 1, false);
  }

  public static final void printOutRemove() {
    printOutTraceLine(new StringBuilder("Remove").append(MULTI_SPACE).toString(), 2, 1, false);
  }

  public static final void printOutPending() {
    printOutTraceLine(new StringBuilder("Pending TODO").append(MULTI_SPACE).toString(), 2, 1, false);
  }

  /**
   * Prints msg without a newline, then countLines frames starting at index startLine. For example,
   * startLine 2 and countLines 1 print only elems[2]. With register true, msg is ignored and the
   * call is stored in TRACE_MAP instead of printed.
   */
  public static final void printOutTraceLine(String msg, int startLine, int countLines, boolean register) {

    if (!ENABLED) {
      return;
    }

    Exception exc = new Exception();

    if (!register) {

      if (StringUtils.isNotEmpty(msg)) {
        System.err.print(msg);
      }
      StackTraceElement[] elems = exc.getStackTrace();
      // The min with elems.length stops the loop at the end of a shallow stack instead of
      // overrunning it.
      for (int i = startLine; i < Math.min((startLine + countLines), elems.length); i++) {
        System.err.println(elems[i]);
      }

    } else {
      // The whole trace text is the key, so only calls arriving through identical frames and line
      // numbers share an entry.
      String trace = ExceptionUtils.getStackTrace(exc);
      List<Long> list = TRACE_MAP.get(trace);
      if (list == null) {
        list = new ArrayList<Long>();
        TRACE_MAP.put(trace, list);
      }
      list.add(new Long(System.currentTimeMillis()));

    }

  }

  /**
   * Always returns the current time, even when disabled, so callers can chain t =
   * printOutDeltaT(msg, t). elems[1] is the direct caller. With t0 = t1 - 42, the output reads
   * "msg in 0000000042 [ms]" followed by that frame.
   */
  public static final long printOutDeltaT(String msg, Long t0) {

    long t1 = System.currentTimeMillis();

    if (!ENABLED) {
      return t1;
    }

    Exception exc = new Exception();

    StackTraceElement[] elems = exc.getStackTrace();
    StackTraceElement stackTraceElement = elems[1];

    // With neither a message nor a start time there is nothing to report, so nothing is printed.
    if (StringUtils.isEmpty(msg) && (t0 == null)) {
      return t1;
    }

    if (StringUtils.isEmpty(msg)) {
      msg = "Executed";
    }

    String deltaTMsg = "";
    if (t0 != null) {
      String deltaT = StringUtils.leftPad("" + (t1 - t0), 10, '0');
      deltaTMsg = new StringBuilder(" in ").append(deltaT).append(" [ms]").toString();
    }

    System.err.println(new StringBuilder(msg).append(deltaTMsg).append("      ").append(stackTraceElement).toString());

    return t1;
  }

  public static final void clearTraceMap() {
    TRACE_MAP.clear();
  }

  /**
   * Not gated by ENABLED, but when disabled the map is empty, so only the banner with count 0
   * prints. Traces are sorted as strings, and each one is preceded by the number of recorded
   * times.
   */
  public static final void printOutTraceMap() {

    List<String> traceList = new ArrayList<String>(TRACE_MAP.keySet());
    Collections.sort(traceList);
    System.err.println(StringUtils.repeat("*", 100));
    System.err.println(new StringBuilder("START TRACE_MAP [").append(traceList.size()).append("]").toString());
    System.err.println(StringUtils.repeat("*", 100));
    for (String trace : traceList) {
      List<Long> times = TRACE_MAP.get(trace);
      System.err.println(new StringBuilder("[").append(times.size()).append("]").toString());
      System.err.println(trace);
    }
    System.err.println(StringUtils.repeat("*", 100));
    System.err.println("END TRACE_MAP");
    System.err.println(StringUtils.repeat("*", 100));
  }

  /**
   * Not gated by ENABLED. It reads the whole file, appends msg and a newline, and rewrites the
   * file, so each call costs time proportional to the file size. The file is created in the
   * working directory on first use. Any failure, including the Assert on createNewFile, is printed
   * and not rethrown.
   */
  public static final void appendIntoMFDebugLogFile(String msg) {
    try {

      File file = new File("./MFDebug.log");
      if (!file.isFile()) {
        Assert.isTrue(file.createNewFile());
        System.err.println(new StringBuilder("Created file ").append(file.getCanonicalPath()).toString());
      }
      String content = FileUtils.readFileToString(file);
      content += msg + "\n";
      FileUtils.writeStringToFile(file, content);

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /************************************************************
   * ENABLED TIMER
   ************************************************************/

  public static final class Timer {

    /**
     * timers holds the accumulated ms per id, starts holds pending start times, and stops holds
     * the time of each id's last stop. A null id is treated as "".
     */
    private static final Map<String, MutableLong> timers = new HashMap<String, MutableLong>();
    private static final Map<String, Long> starts = new HashMap<String, Long>();
    private static final Map<String, Long> stops = new HashMap<String, Long>();

    /**
     * Creates a zero counter on first access. As a result, printOut for an unknown id adds that id
     * to timers and to later printOutAll output.
     */
    private static final MutableLong getMutableLong(String id) {
      id = StringUtils.defaultString(id);
      MutableLong res = timers.get(id);
      if (res == null) {
        res = new MutableLong(0L);
        timers.put(id, res);
      }
      return res;
    }

    public static void resetAll() {
      if (!ENABLED) {
        return;
      }
      timers.clear();
      starts.clear();
      stops.clear();
    }

    public static void reset(String id) {
      if (!ENABLED) {
        return;
      }
      id = StringUtils.defaultString(id);
      timers.remove(id);
      starts.remove(id);
      stops.remove(id);
    }

    public static void start(String id) {
      if (!ENABLED) {
        return;
      }
      id = StringUtils.defaultString(id);
      starts.put(id, System.currentTimeMillis());
    }

    public static void stop(String id) {
      stop(id, true);
    }

    /**
     * A stop with no pending start returns silently. The finally removes the start, so each start
     * is counted at most once. deltaStop is the time since the previous stop of the same id, or 0
     * on the first stop. speed is tot / deltaStop, for example 300 / 150 = 2, and is
     * Long.MAX_VALUE when deltaStop is 0.
     */
    public static void stop(String id, boolean withPrintOut) {

      if (!ENABLED) {
        return;
      }

      id = StringUtils.defaultString(id);

      try {

        Long startTime = starts.get(id);
        if (startTime == null) {
          return;
        }

        long currentT = System.currentTimeMillis();
        long deltaT = currentT - startTime;
        getMutableLong(id).add(deltaT);
        long tot = getMutableLong(id).longValue();

        if (withPrintOut) {

          long deltaStop = 0L;

          Long lastT = stops.get(id);
          if (lastT != null) {
            deltaStop = (currentT - lastT);
          }

          long speed = Long.MAX_VALUE;
          if (deltaStop != 0) {
            speed = (tot / deltaStop);
          }

          // Frame 2 here is the caller of stop(String, boolean). When the one-argument stop is
          // used, that caller is stop(String) itself.
          printOutTraceLine(
              new StringBuilder("DeltaT(").append(id).append("): + ").append(deltaT).append(" = ").append(tot).append("  (speed=").append(speed).append(")").append("  (deltaStop=").append(deltaStop).append(")").append(MULTI_SPACE).toString(), 2, 1, false);
        }
        // Recorded after printing so deltaStop above measures from the previous stop, not this
        // one.
        stops.put(id, currentT);

      } finally {
        starts.remove(id);
      }

    }

    /**
     * Ids are printed in sorted string order.
     */
    public static void printOutAll() {

      if (!ENABLED) {
        return;
      }

      List<String> ids = new ArrayList<String>(timers.keySet());
      Collections.sort(ids);
      for (String id : ids) {
        printOut(id);
      }
    }

    public static void printOut(String id) {

      if (!ENABLED) {
        return;
      }

      id = StringUtils.defaultString(id);
      long tot = getMutableLong(id).longValue();
      printOutTraceLine(new StringBuilder("TotalT(").append(id).append("): ").append(tot).append(MFDebugHelper.MULTI_SPACE).toString(), 2, 1, false);
    }

  }

}
