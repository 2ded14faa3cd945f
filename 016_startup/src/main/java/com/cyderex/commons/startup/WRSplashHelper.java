/*
 * Supplies the startup splash with shared fonts, colors and portal URLs, plus helpers that size
 * label fonts, open the proxy dialog and read developer settings from system properties. Static
 * fields are set in textual order when the class loads, so the URLs come from the static block
 * before any font or color is built. The two debug flags change behaviour: Configuration.DEBUG
 * lets system properties override the URLs, while DEBUG makes the font getters build a fresh font
 * on each call instead of returning the shared instance. getSplashLabelsFont keeps its result in
 * SPLASH_LABEL_FONT, so its first non-debug call fixes the font for every later call.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Splitter;
import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.startup.commons.dialogs.AbstractStartupWizardCommunityEndingPagePart;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.internal.dialogs.ConfigureProxyDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * {@link WRSplashHelper} is an helper class that contains utility methods to manage the startup splash
 */
public final class WRSplashHelper {

  private WRSplashHelper() {
  }

  /**
   * True only when MFDebugHelper.ENABLED is set and a system property named after this class's
   * simple name, "WRSplashHelper", equals "true".
   */
  public static final boolean DEBUG = MFDebugHelper.ENABLED && "true".equals(System.getProperty(WRSplashHelper.class.getSimpleName()));

  public static final String REGISTER_URL = AbstractStartupWizardCommunityEndingPagePart.REGISTER_URL;
  /**
   * Both URL constants are final but are assigned in the static block below, which lets a debug
   * override replace them before they are fixed.
   */
  public static final String GET_PASSWORD_URL;
  public static final String LICENSING_AND_PRICES_URL;

  static {
    String getPasswordUrlTemp = "http://www.product-vendor.example/portal/retrievePassword.do";
    String licensingAndPricesUrlTemp = "http://www.product-vendor.example/portal/pricelistPage/en/Licensing%20and%20Prices";

    // Overrides are read only in Configuration.DEBUG mode, so in normal runs the built-in defaults
    // always apply.
    if (Configuration.DEBUG) {
      getPasswordUrlTemp = System.getProperty("activationDebug.GET_PASSWORD_URL", getPasswordUrlTemp);
      licensingAndPricesUrlTemp = System.getProperty("activationDebug.LICENSING_AND_PRICES_URL", licensingAndPricesUrlTemp);
    }

    // A blank value, for example an override given as an empty property, turns the constant into
    // null rather than an empty URL.
    GET_PASSWORD_URL = StringUtils.isNotBlank(getPasswordUrlTemp) ? getPasswordUrlTemp : null;
    LICENSING_AND_PRICES_URL = StringUtils.isNotBlank(licensingAndPricesUrlTemp) ? licensingAndPricesUrlTemp : null;

    if (Configuration.DEBUG) {
      final List<String> lines = new ArrayList<>();

      lines.add(WRUIStartupPlugin.class.toString());
      lines.add(new StringBuilder("GET_PASSWORD_URL = ").append(GET_PASSWORD_URL).toString());
      lines.add(new StringBuilder("LICENSING_AND_PRICES_URL = ").append(LICENSING_AND_PRICES_URL).toString());

      // In debug mode the class name and both resolved URLs are joined with newlines and printed
      // as one message.
      Engine.printOutCommand(StringUtils.join(lines, "\n"), true);
    }
  }

  public static final Font VERSION_SPLASH_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                             .height(14)
                                                             .bold()
                                                             .get();
  public static final Font BUILD_ID_SPLASH_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                              .height(8)
                                                              .get();
  /**
   * Filled by the first non-debug call of getSplashLabelsFont and never reset, so it is not final.
   */
  private static Font SPLASH_LABEL_FONT = null;

  /**
   * macOS gets a 13-point height and other systems get 10.
   */
  public static final Font SPLASH_ERROR_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                           .height(SystemUtils.IS_OS_MAC ? 13 : 10)
                                                           .bold()
                                                           .get();
  public static final Font SPLASH_HEADER_01_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                               .height(16)
                                                               .get();
  public static final Font SPLASH_HEADER_02_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                               .height(10)
                                                               .get();
  public static final Font SPLASH_DAYS_LEFT_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                               .height(14)
                                                               .get();
  public static final Font SPLASH_MAC_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                                                         .height(12)
                                                         .get();
  /** Edition label and version on the splash, drawn over a SHADOW_COLOR copy. */
  public static final Font SPLASH_FONT = VERSION_SPLASH_FONT;
  public static final Color SHADOW_COLOR = new Color(null, 64, 64, 64);

  public static final Color SHELL_ERROR_COLOR = new Color(null, 210, 0, 0);

  public static final Color SPLASH_DAYS_LEFT_COLOR = new Color(null, 135, 18, 0);

  public static final void checkDev() {
    // Does nothing unless the system property wr.dev.environment is exactly "true".
    if (!"true".equals(System.getProperty("wr.dev.environment"))) {
      return;
    }
    final IProduct product = Platform.getProduct();
    final Bundle brandingBundle = product.getDefiningBundle();
    final Dictionary mfHeaders = brandingBundle.getHeaders();
    // Reads the Require-Bundle manifest header of the bundle that defines the running product, as
    // a comma-separated string.
    String requiredBundles = (String) mfHeaders.get("Require-Bundle");

    // StringUtils.remove cuts every occurrence as a substring, so an id such as
    // "com.cyderex.commons.startup.ui" would be left as ".ui".
    requiredBundles = StringUtils.remove(requiredBundles, "com.cyderex.commons.startup");
    requiredBundles = StringUtils.remove(requiredBundles, "com.cyderex.commons.libs");

    // omitEmptyStrings drops the empty pieces left where ids were removed, for example between
    // ",,", but pieces are not trimmed.
    for (String requiredBundle : Splitter.on(',').omitEmptyStrings().split(requiredBundles)) {
      if (requiredBundle.contains("cyderex")) {
        if (requiredBundle.equals("com.cyderex.commons.lib.apache.commons.lang")) {
          continue;
        }
        else if (requiredBundle.equals("com.cyderex.commons.lib.apache.commons.httpclient")) {
          continue;
        }
        else if (requiredBundle.equals("com.cyderex.commons.lib.google.guava")) {
          continue;
        }
        else if (requiredBundle.equals("com.cyderex.commons.base")) {
          continue;
        }
      }
    }
  }

  /**
   * Delegates to ConfigureProxyDialog and returns its result unchanged.
   */
  public static boolean showConfigureProxyDialog(Shell shellValue) {
    return ConfigureProxyDialog.showDialog(shellValue);
  }

  // This method is to minimize the Font instance on a single label of the splash
  public static Font getSplashLabelsFont(String splashLabel, int width, int height) {
    // After the first non-debug call, the label and sizes passed in are ignored and the cached
    // font is returned.
    if (SPLASH_LABEL_FONT == null) {
      final int lines = StringUtils.countMatches(splashLabel, "\n") + 1;

      // Shares the height among the lines, for example 40 pixels and a two-line label give 20;
      // integer division has already rounded down.
      int fontHeight = (int) Math.floor(height / lines);

      if (lines == 1) {
        // A single line keeps a 6-pixel margin, so a height of 30 gives 24.
        fontHeight = Math.min(fontHeight, height - 6);
      }

      Font font = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                              .height(fontHeight)
                              .bold()
                              .get();
      int splashWidth = 0;

      for (String splashLabel_ : Splitter.on("\n").split(splashLabel)) {
        // The widest line decides the width, measured with the candidate bold font on the current
        // display.
        splashWidth = Math.max(splashWidth, Controls.textExtent(splashLabel_, Displays.getDisplay(), font).x);
      }

      // Shrink the font when the widest line does not fit the available width
      if (splashWidth > width && "".equals("")) {
        // Drops one unit of height for every 6 pixels of overflow, never below 6; for example
        // width 200, measured 260 and height 20 give 20 - 10 = 10.
        fontHeight = Math.max(fontHeight - ((splashWidth - width) / 6), 6);
        font = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                           .height(fontHeight)
                           .bold()
                           .get();
      }

      // In debug mode the font is returned without caching, so each call measures again.
      if (DEBUG) {
        return font;
      }

      SPLASH_LABEL_FONT = font;
    }

    return SPLASH_LABEL_FONT;
  }

  public static Font getVersionSpalshFont() {
    // In debug mode a new 14-point bold font is built on each call instead of the shared
    // VERSION_SPLASH_FONT.
    if (DEBUG) {
      return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                         .height(14)
                         .bold()
                         .get();
    }

    return VERSION_SPLASH_FONT;
  }

  public static Font getBuildIdSplashFont() {
    // In debug mode a new 8-point font is built on each call instead of the shared
    // BUILD_ID_SPLASH_FONT.
    if (DEBUG) {
      return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                         .height(8)
                         .get();
    }

    return BUILD_ID_SPLASH_FONT;
  }

  public static Font GET_SPLASH_LINUX_FONT() {
    Integer test9264_value = null;

    try {
      // An absent property makes trim throw a NullPointerException and non-numeric text throws
      // NumberFormatException; both are caught, which leaves the value null.
      test9264_value = Integer.parseInt(System.getProperty("test9264").trim());
    }
    catch (Exception ignore) {}

    // A parsed value such as " 11 " becomes an 11-point font; otherwise the method returns null.
    if (test9264_value != null) {
      return FontProvider.fromJFace(JFaceFont.DEFAULT_FONT)
                         .height(test9264_value)
                         .get();
    }

    return null;
  }

}
