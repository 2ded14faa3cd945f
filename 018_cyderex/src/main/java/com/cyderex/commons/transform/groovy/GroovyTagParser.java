/*
 * Prepares tag source for compilation as a Groovy template. It adds a fixed delimiters directive
 * at the top and removes any delimiters directive the source itself declares. The removed line is
 * kept so GroovyTag can parse the expanded output with the source's own delimiters.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Parses tag sources into {@link GroovyTag} instances, compiling them as
 * Groovy templates.
 */
public class GroovyTagParser {

  private static final String LN = SystemUtils.LINE_SEPARATOR;
  /**
   * The directive type's name plus a trailing space, so a match requires the name to be followed
   * by a space.
   */
  private static final String DELIMITERS_DIRECTIVE_NAME =
          new StringBuffer(String.valueOf(GroovyTemplateParser.getDelimitersDirectiveType().getName())).append(" ").toString();
  private static final String DELIMITERS_DIRECTIVE =
          new StringBuffer("#?").append(DELIMITERS_DIRECTIVE_NAME).
                  append("$$, $$, $$=, $$").toString();
  /**
   * Set on each transform call and read right after in parse, so one instance handles one source
   * at a time.
   */
  private String delimsDirective;

  public final GroovyTag parse(Reader reader, String name, GroovyClassLoader2 classLoader) throws IOException, TransformException {
    GroovyTemplateParser templateParser = new GroovyTemplateParser(null);
    GroovyTemplate template = templateParser.parse(transform(reader), name, classLoader, null, null);
    return new GroovyTag(template, delimsDirective);
  }

  private Reader transform(Reader reader) throws IOException {
    delimsDirective = "";
    String source = IOUtils.toString(reader);
    StringBuffer transformed = new StringBuffer(DELIMITERS_DIRECTIVE);
    if (source.length() > 0) {
      BufferedReader bufReader = new BufferedReader(new StringReader(source));
      String line = null;
      while ((line = bufReader.readLine()) != null) {
        boolean delimsLine = false;
        // A "#?" line loses that prefix. If the rest starts with the directives name it is
        // captured, with a line separator, and dropped (the last one wins); otherwise it is kept
        // without the prefix.
        if (line.startsWith("#?")) {
          line = StringUtils.substringAfter(line, "#?");
          if (line.startsWith(DELIMITERS_DIRECTIVE_NAME)) {
            delimsDirective = new StringBuffer("#?").append(line).append(LN).toString();
            delimsLine = true;
          }
        }
        if (!delimsLine) {
          // Each line is preceded by a separator, so the fixed directive sits alone on the first
          // line and every source line moves down by one. Empty source yields the directive plus
          // one separator.
          transformed.append(LN);
          transformed.append(line);
        }
      }
    } else {
      transformed.append(LN);
    }
    return new StringReader(transformed.toString());
  }
}
