/*
 * RGB colors for highlighting each kind of template content: directives, scripts, expressions,
 * generation, runtime and JSP tags, strings, attributes and plain text.
 */
package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.swt.graphics.RGB;

public class ITemplateColorConstants
{
  public static final RGB DIRECTIVE = new RGB(63, 127, 127);

  public static final RGB SCRIPT = new RGB(191, 95, 63);

  public static final RGB EXPR = new RGB(87, 164, 94);

  public static final RGB GENERATION_TAG = new RGB(63, 95, 191);

  public static final RGB RUNTIME_TAG = new RGB(255, 128, 64);

  public static final RGB JSP_TAG = new RGB(0, 95, 191);

  public static final RGB STRING = new RGB(0, 0, 255);

  public static final RGB ATTRIBUTE = new RGB(127, 0, 127);

  public static final RGB TEXT = new RGB(0, 0, 0);
}
