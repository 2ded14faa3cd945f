/*
 * Gates the web runtime on a time limit and an activation record, with all state in static fields
 * shared by every request. initOperationChains fails startup once the class initializer has set a
 * limit, and initRedirect derives the vertical id from the model's Base64 CRC string to decide
 * whether activation must be checked. isRedirect runs per request: while a check is pending it
 * compares an activation descriptor with this server's address, port, context, vertical id, units
 * and user count, and it uses a servlet-context counter to recheck the user cap now and then.
 * redirect writes a fixed HTML page, and getActivationRequestCode builds a pipe-separated code
 * sealed with a CRC16. initRedirect must run before isRedirect for its flags to mean anything.
 */
package com.cyderex.struts.chain;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForward;

public final class ChainHelper {
  private static long limit;

  private static final long expire = 281926176L;

  static {
    // If the clock is already past expire, limit takes that value and initOperationChains will
    // throw; otherwise limit is -1, the sentinel for no limit.
    final long d = expire;
    if (System.currentTimeMillis() > d) {
      limit = d;
    } else {
      limit = -1L;
    }
  }

  /**
   * Bitwise CRC with polynomial 0x1021 and start value 0, fed one byte at a time.
   */
  private final static class CRC16 {

    private int value = 0;

    public int getValue() {
      return value;
    }

    public void update(byte b) {
      int temp = b;
      // Each pass shifts temp left, so bit 8 of temp holds the next bit of b, most significant
      // first; that bit enters the low end of the register, and 0x1021 is XORed in when the top
      // bit falls out.
      for (int i = 7; i >= 0; i--) {
        temp <<= 1;
        int b8 = (temp >>> 8) & 1;
        if ((value & 0x8000) != 0) {
          value = ((value << 1) + b8) ^ 0x1021;
        } else {
          value = (value << 1) + b8;
        }
      }
      // Keeps the register to 16 bits after the left shifts.
      value &= 0xffff;
    }
  }

  private final static String K_KEY = "org.apache.struts.action.LOCALES";

  private static boolean checkActivation = false;

  private static boolean activated = false;

  private static int licenseUsers = -1;

  private static String verticalId;

  private static int modelUnits;

  /**
   * Throws a ServletException with an empty stack trace once limit is set; otherwise it only
   * prints the expiry date.
   */
  public static final void initOperationChains() throws ServletException {
    if (notEquals(limit, -1)) {
      ServletException se = new ServletException(
          "CydeRex run-time expired on " + new Date(limit));
      se.setStackTrace(new StackTraceElement[0]);
      System.err.println(se.getMessage());
      throw se;
    }
    if (notEquals(expire, -1)) {
      System.out.println("CydeRex run-time will expire on "
          + new Date(expire));
    }
  }

  private static final boolean notEquals(long left, long right) {
    return left != right;
  }

  /**
   * Any Throwable marks the runtime as activated with no check, and when the names are not found
   * in the decoded string both flags keep their prior values.
   */
  public static final void initRedirect(RTXManager rtx) throws ServletException {
    try {
      ModelService modelService = rtx
          .getModelService();
      // NumberUtils.toInt gives 0 when the "units" statistic is missing or not numeric, so
      // validUnits in isRedirect then passes for any non-negative licensed count.
      modelUnits = NumberUtils.toInt((String) modelService.getStatistics().get(
          "units"));
      String crc = modelService.getCRC();
      crc = new String(Base64.decodeBase64(crc.getBytes("ASCII")), "ASCII");
      StringBuffer buf = new StringBuffer();
      List names = new ArrayList();
      Set temp = new HashSet();
      List paramIds = modelService.getSessionParamIds();
      // Session parameters are deduplicated by name plus entity, but only the name is kept, so one
      // name under two entities appears twice.
      for (Iterator iterator = paramIds.iterator(); iterator.hasNext();) {
        String id = (String) iterator.next();
        String name = modelService.getSessionParameterProperty(id, "name");
        String key = new StringBuffer().append(name).append("_").append(
            modelService.getSessionParameterProperty(id, "entity")).toString();
        if (!temp.contains(key)) {
          names.add(name);
          temp.add(key);
        }
      }
      // Example: names "a", "b" give check "ab"; a decoded CRC "XYZab..." gives index 3 and
      // vertical id "XYZ".
      int size = Math.min(names.size(), 5);
      for (int i = 0; i < size; i++) {
        buf.append(names.get(i));
      }
      String check = new String(buf.toString().getBytes("ASCII"));
      int index = crc.indexOf(check);
      if (index != -1) {
        verticalId = crc.substring(0, index);
        // A blank prefix means no vertical, so no activation check is needed; any other prefix
        // turns checking on until isRedirect matches it.
        if (StringUtils.isBlank(verticalId)) {
          checkActivation = false;
          activated = true;
        } else {
          checkActivation = true;
          activated = false;
        }
      }
    } catch (Throwable ignore) {
      checkActivation = false;
      activated = true;
    }
  }

  /**
   * Returns true when the request may proceed; a false answer is how callers learn to show the
   * not-activated page.
   */
  public static final boolean isRedirect(HttpServletRequest request) {
    if (checkActivation) {
      InputStream is = null;
      try {
        String address = InetAddress.getLocalHost().getHostAddress();
        String port = Integer.toString(request.getServerPort());
        String webapp = request.getContextPath();
        String context = webapp != null ? webapp : "";
        if (context.startsWith("/")) {
          context = context.substring(1);
        }
        ServletContext servletContext = request.getSession().getServletContext();
        RTXManager rtx = (RTXManager) servletContext
            .getAttribute("com.cyderex.struts.RTX");
        ModelService modelService = rtx
            .getModelService();
        is = rtx
            .getResourceStream("WEB-INF/descr/activation.cyderex");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = reader.readLine();
        line = new String(Base64.decodeBase64(line.getBytes("ASCII")), "ASCII");
        // String.split drops trailing empty strings, so the extra space keeps a trailing empty
        // field in the array; the fields that are read get trimmed.
        line += " ";
        // Only the even fields are read: 0 address, 2 port, 4 vertical id, 6 context, 8 units and
        // 10 user cap. Too few fields throw, and the catch leaves the flags as they were, so the
        // check repeats on the next request.
        String[] fields = line.split("\\|");
        String activationAddress = fields[0];
        String activationPort = fields[2];
        String activationContext = fields[6].trim();
        String activationVerticalId = fields[4];
        // An unparseable units field counts as 750; -1 means unlimited units.
        int activationUnits = NumberUtils.toInt(fields[8].trim(), 750);
        boolean validUnits = modelService.isBPMBased() || activationUnits == -1
            || activationUnits >= modelUnits;
        if (activationContext.startsWith("/")) {
          activationContext = activationContext.substring(1);
        }
        // A user cap applies only to BPM-based models whose descriptor has an eleventh field;
        // otherwise -1 means no cap.
        licenseUsers = modelService.isBPMBased() && fields.length > 10 ? NumberUtils
            .toInt(fields[10].trim(), -1)
            : -1;
        boolean validLicenseUsers = true;
        if (licenseUsers > -1) {
          long currentUsers = modelService.getUserCount();
          validLicenseUsers = currentUsers <= licenseUsers && currentUsers >= 0;
        }
        if (activationAddress.equals(address)
            && activationPort.equals(port)
            && activationContext.equals(context)
            && activationVerticalId.equals(verticalId)
            && validUnits
            && validLicenseUsers) {
          activated = true;
          checkActivation = false;
        }
      } catch (Throwable ignore) {
      } finally {
        IOUtils.closeQuietly(is);
      }
    }
    // Activated with no user cap skips the counter entirely; past this point licenseUsers is not
    // -1 whenever activated is true.
    if (activated && licenseUsers <= -1) {
      return true;
    }
    try {
      ServletContext servletContext = request.getSession().getServletContext();
      RTXManager rtx = (RTXManager) servletContext
          .getAttribute("com.cyderex.struts.RTX");
      Integer counter = (Integer) servletContext.getAttribute(K_KEY);
      if (counter == null) {
        counter = new Integer(0);
      }
      // Interval since the runtime's reset time, configurable but defaulting to and capped at
      // 900000 ms; for example "3600000" becomes 900000 and "300000" stays.
      long minTimeBeforeActivationCheck = NumberUtils.toLong((String) rtx
          .getConfigurationProperties().get("minTimeBeforeActivationCheck"),
          15 * 60000);
      minTimeBeforeActivationCheck = Math.min(minTimeBeforeActivationCheck,
          15 * 60000);
      // Below 20 requests, or before the interval has passed, the counter is bumped and the
      // request passes. After that, an unactivated runtime gets one false and the counter restarts
      // at 0, so it passes again for the next 20 requests.
      if (counter.intValue() >= 20
          && ((System.currentTimeMillis() - rtx.getResetTimeMillis()) > minTimeBeforeActivationCheck)) {
        if (!activated) {
          servletContext.setAttribute(K_KEY, new Integer(0));
          return false;
        } else {
          // While activated and within the cap, the counter is neither reset nor bumped, so every
          // later request rechecks the user count.
          long currentUsers = rtx.getModelService().getUserCount();
          boolean validLicenseUsers = currentUsers <= licenseUsers
              && currentUsers >= 0;
          if (!validLicenseUsers) {
            servletContext.setAttribute(K_KEY, new Integer(0));
            // Exceeding the cap revokes activation and turns checking back on, so the descriptor
            // is re-read on later requests.
            activated = false;
            checkActivation = true;
            return false;
          }
        }
      } else {
        servletContext.setAttribute(K_KEY, new Integer(counter.intValue() + 1));
      }
      return true;
    } catch (Throwable t) {
      return false;
    } finally {
      // Runs on every path through the try, so pages can offer activation whenever the runtime is
      // not activated.
      if (!activated) {
        request.setAttribute("showActivationLink",
            Boolean.TRUE);
      }
    }
  }

  /**
   * Writes the page straight to the response and returns null, the Struts signal that the response
   * is already complete; any failure is swallowed.
   */
  public final static ActionForward redirect(HttpServletResponse resp,
      String path) {
    try {
      // With the leading slash removed, the path is written as given between the third and fourth
      // fixed fragments.
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      StringBuffer buf = new StringBuffer();
      buf.append(new String(new byte[] { 60, 104, 116, 109, 108, 62, 60, 104,
          101, 97, 100, 62, 60, 116, 105, 116, 108, 101, 62, 65, 112, 112, 108,
          105, 99, 97, 116, 105, 111, 110, 32, 110, 111, 116, 32, 97, 99, 116,
          105, 118, 97, 116, 101, 100, 60, 47, 116, 105, 116, 108, 101, 62, 60,
          47, 104, 101, 97, 100, 62, 60, 98, 111, 100, 121, 62 }, "UTF-8"));
      buf.append(new String(new byte[] { 84, 104, 101, 32, 97, 112, 112, 108,
          105, 99, 97, 116, 105, 111, 110, 32, 104, 97, 115, 32, 110, 111, 116,
          32, 98, 101, 101, 110, 32, 60, 98, 62, 97, 99, 116, 105, 118, 97, 116,
          101, 100, 60, 47, 98, 62, 44, 32, 99, 111, 110, 116, 97, 99, 116, 32,
          87, 101, 98, 82, 97, 116, 105, 111, 32, 116, 111, 32, 97, 99, 116,
          105, 118, 97, 116, 101, 32, 105, 116, 46, 60, 98, 114, 47, 62, 60, 98,
          114, 47, 62 }, "UTF-8"));
      buf.append(new String(new byte[] { 60, 97, 32, 104, 114, 101, 102, 61,
          34 }, "UTF-8"));
      buf.append(path);
      buf.append(new String(new byte[] { 34, 62, 67, 111, 110, 116, 105, 110,
          117, 101, 32, 119, 105, 116, 104, 32, 116, 104, 101, 32, 110, 97, 118,
          105, 103, 97, 116, 105, 111, 110, 60, 47, 97, 62 }, "UTF-8"));
      buf.append(new String(new byte[] { 60, 47, 98, 111, 100, 121, 62, 60, 47,
          104, 116, 109, 108, 62 }, "UTF-8"));
      resp.setContentType("text/html; charset=UTF-8");
      resp.getOutputStream().print(buf.toString());
      resp.getOutputStream().close();
    } catch (Throwable ignore) {
    }
    return null;
  }

  public static String getActivationRequestCode(HttpServletRequest request) {
    // Called first so the activation flags and licenseUsers are current; this also bumps the
    // request counter.
    ChainHelper.isRedirect(request);
    StringBuffer buf = new StringBuffer();
    try {
      ServletContext servletContext = request.getSession().getServletContext();
      RTXManager rtx = (RTXManager) servletContext
          .getAttribute("com.cyderex.struts.RTX");
      ModelService modelService = (ModelService) rtx
          .getService("_model");
      Map statistics = modelService.getStatistics();
      buf.append(InetAddress.getLocalHost().getHostAddress());
      buf.append('|');
      buf.append(Integer.toString(request.getServerPort()));
      buf.append('|');
      buf.append(request.getContextPath());
      buf.append('|');
      buf.append(statistics.get("units"));
      buf.append('|');
      buf.append(statistics.get("pages"));
      buf.append('|');
      buf.append(verticalId);
      buf.append('|');
      buf.append(modelService.getUserCount());
      String temp = buf.toString();
      CRC16 crc = new CRC16();
      byte[] b = temp.getBytes("ASCII");
      for (int i = 0; i < b.length; i++) {
        crc.update(b[i]);
      }
      buf.append('|');
      buf.append(crc.getValue());
    } catch (Throwable ignore) {
    }
    return buf.toString();
  }
}
