/*
 * Builds shared SWT fonts once, when the class loads, from the JFace default font. It provides
 * plain, italic, bold and bold-italic variants, plus four fonts whose heights come from getHeight.
 * getHeight reads a system property and falls back to a per-OS default. The deprecated registry
 * field reads the workbench's current theme during class loading.
 */
package com.cyderex.commons.startup.commons;

import com.cyderex.commons.eclipse.ui.graphics.FontProvider;
import com.cyderex.commons.eclipse.ui.graphics.JFaceFont;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.graphics.Font;
import org.eclipse.ui.PlatformUI;

public class FontHelper {

  /************************************************************
   * STATIC UTILITIES
   ************************************************************/

  @Deprecated
  public static final FontRegistry FONT_REGISTRY = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry();

  /**
   * The four style variants keep the default font's height; only the fonts below set a height.
   */
  public static final Font BASE_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).get();
  public static final Font ITALIC_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).italic().get();
  public static final Font BOLD_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).bold().get();
  public static final Font BOLD_ITALIC_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT).bold().italic().get();

  /**
   * Returns the system property parsed as an int. Any failure falls back to an OS default: an
   * unset property gives null, which parseInt rejects, and non-numeric text fails the same way.
   * For example, "9" yields 9, while an unset property yields defaultMacOS on macOS and
   * defaultWinOS on every other OS, Linux included.
   */
  public static int getHeight(String systemPropertyName, int defaultMacOS, int defaultWinOS) {

    int result = 8;

    try {
      result = Integer.parseInt(System.getProperty(systemPropertyName));
    } catch (Exception e) {
      // Execute OS check
      if (SystemUtils.IS_OS_MAC) {
        result = defaultMacOS;
      } else {
        result = defaultWinOS;
      }
    }

    return result;
  }

  /**
   * The height can be set at launch, e.g.
   * -Dcom.cyderex.commons.startup.commons.FontHelper.CONTENT_FIGURE_FONT=9; otherwise it is 11 on
   * macOS and 7 elsewhere.
   */
  public static final Font CONTENT_FIGURE_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT) //
      .height(getHeight("com.cyderex.commons.startup.commons.FontHelper.CONTENT_FIGURE_FONT", 11, 7)) //
      .get();

  /**
   * Both OS defaults are 8, so only the system property can change this height.
   */
  public static final Font GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT) //
      .height(getHeight("com.cyderex.commons.startup.commons.FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT", 8, 8)) //
      .bold() //
      .get();

  public static final Font GRAPH_TOOL_BAR_FAMILY_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT) //
      .height(getHeight("com.cyderex.commons.startup.commons.FontHelper.GRAPH_TOOL_BAR_FAMILY_FONT", 10, 10)) //
      .bold() //
      .get();

  public static final Font FLOW_CODE_FONT = FontProvider.fromJFace(JFaceFont.DEFAULT_FONT) //
      .height(getHeight("com.cyderex.commons.startup.commons.FontHelper.FLOW_CODE_FONT", 8, 8)) //
      .get();

}
