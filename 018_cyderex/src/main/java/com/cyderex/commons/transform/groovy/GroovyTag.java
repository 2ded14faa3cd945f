/*
 * Holds a compiled tag template plus the delimiters directive line captured from the tag source.
 * expand evaluates the template with the tag's attributes and context, then parses that output
 * again as template nodes under the tag's own delimiters. It prints those nodes in the caller's
 * format.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.EvaluateException;
import com.cyderex.commons.transform.TransformException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a parsed and compiled tag
 */
public final class GroovyTag {

  private GroovyTemplate template;
  private String delimsDirective;

  public GroovyTag(GroovyTemplate template, String delimsDirective) {
    this.template = template;
    this.delimsDirective = delimsDirective;
  }

  /**
   * Legacy entry point: converts the property map to a GroovyTemplateFormat and delegates.
   */
  public final void expand(Map attributes,
                           boolean standalone,
                           List ancestorTags,
                           Map props,
                           Writer writer,
                           List variables) throws IOException, TransformException
  {
    GroovyTemplateFormat format = GroovyTemplateFormat.fromLegacyMap(props);
    expand(attributes, standalone, ancestorTags, variables, writer, format);
  }

  public final void expand(Map attributes,
                           boolean standalone,
                           List ancestorTags,
                           List variables,
                           Writer writer,
                           GroovyTemplateFormat format) throws IOException, TransformException {
    Map map = new HashMap();
    map.put("tag", attributes);
    map.put("standalone", Boolean.valueOf(standalone));
    map.put("ancestorTags", ancestorTags);
    map.put("_iterateVars", variables);
    // INDEX is shared by all tags, so each expansion in this class loader gets the next number,
    // starting at 1, as a string.
    map.put("_wr_tag_index", Long.toString(INDEX++));
    StringWriter sw = new StringWriter();
    try {
      template.evaluate(map, sw);
    } catch (EvaluateException e) {
      throw new TransformException(e, GroovyProblem.fromEvaluateProblem(
              e.getProblem()), template.getTemplateFile());
    }
    // Prepending the captured directive makes the parser read the generated text with the
    // delimiters the tag source declared. An empty directive adds nothing.
    try {
      StringReader reader = new StringReader(
              new StringBuffer(String.valueOf(delimsDirective)).append(
                      sw.toString()).toString());
      GroovyTemplateNode[] nodes = new GroovyTemplateParser(null).parseNodes(reader, null, null, null, null);
      GroovyTemplateFormat newFormat = new GroovyTemplateFormat(format);
      // Hides the prepended directive so it does not reappear in the printed output.
      newFormat.setHideDelimitersDirective(true);
      GroovyTemplatePrinter.print(nodes, writer, newFormat);
    } catch (TemplateException e) {
      throw new TransformException(e, e.getProblems(), template.getTemplateFile());
    }
  }

  public final GroovyTemplate getTemplate() {
    return template;
  }

  private static long INDEX = 1;
}
