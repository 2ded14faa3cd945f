/*
 * Splits one step of a path expression, such as "ns:item[@a='1']", into a namespace URI, a local
 * name, a star flag and the bracketed conditions. A prefix is resolved through the XPath namespace
 * map of a DocumentFactory. isComplex reports true when the conditions use positions, are
 * malformed, or when neither a name nor '*' was found.
 */
package com.cyderex.commons.dom;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;

public final class XPathParts {

  private String localName;

  private String namespaceURI;

  private String conditions;

  private boolean complexConditions;

  private boolean star;

  /**
   * Decompose an xpath part by applying a naive logic (:[0-9]*[)
   * 
   * @param docFactory the factory whose XPath namespace URIs resolve the prefix
   * @param parts
   */
  public XPathParts(DocumentFactory docFactory, String parts) {
    //1. Extract the conditions
    int squareIndex = parts.indexOf('[');
    // Everything from the first '[' becomes the conditions, but only when the string ends with
    // ']'. For example, "a[@x][1]" gives the conditions "[@x][1]" and leaves "a".
    if (squareIndex != -1 && parts.endsWith("]")) {
      conditions = parts.substring(squareIndex);
      complexConditions = evaluateConditionsComplexity(conditions);
      parts = parts.substring(0, squareIndex);
    }

    //2. Extract the name
    List<String> tokens = Lists.newArrayList(Splitter.on(':').split(parts));
    // One token must be a plain name or '*'. Anything else sets neither field, so isComplex
    // returns true.
    if (tokens.size() == 1) {
      if (Elements.isPrefixOrName(tokens.get(0))) {
        localName = tokens.get(0);
      } else if (tokens.get(0).equals("*")) {
        star = true;
      }
    } else if (tokens.size() == 2 && Elements.isPrefixOrName(tokens.get(0))
        && Elements.isPrefixOrName(tokens.get(1))) {

      // An unknown prefix or a missing map leaves localName null, which also makes the step
      // complex.
      Map<?, ?> namespaceURIs = docFactory.getXPathNamespaceURIs();
      if (namespaceURIs != null) {
        namespaceURI = (String) namespaceURIs.get(tokens.get(0));
        if (namespaceURI != null) {
          localName = tokens.get(1);
        }
      }
    }
  }

  /**
   * Decomposes an xpath part whose prefix is resolved by the shared {@link FastDocumentFactory}.
   */
  public XPathParts(String parts) {
    this(FastDocumentFactory.getInstance(), parts);
  }

  private boolean evaluateConditionsComplexity(String conditions) {
    String s = conditions;
    if (s.length() == 0) {
      return true;
    }
    while (s.length() > 0) {
      if (s.charAt(0) == '[') {
        int squareIndex = s.indexOf(']');
        if (squareIndex == -1) {
          return true;
        }
        String condition = s.substring(1, squareIndex);
        if (condition.length() == 0) {
          return true;
        }
        if (CharMatcher.JAVA_DIGIT.matchesAllOf(condition)) {
          return true;
        }
        if (condition.indexOf("position()") != -1) {
          return true;
        }
        if (condition.indexOf("last()") != -1) {
          return true;
        }
        s = s.substring(squareIndex + 1);
      } else {
        // Text between or after brackets, such as the trailing "]" left over from "[a[1]]", counts
        // as complex.
        return true;
      }
    }
    return false;
  }

  public boolean isComplex() {
    // && binds tighter than ||, so this reads: complexConditions || (!star && localName == null).
    if (complexConditions || !star && localName == null) {
      return true;
    }
    return false;
  }

  public String getLocalName() {
    return localName;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getConditions() {
    // Null when the step had no trailing bracketed part.
    return conditions;
  }

  public boolean isStar() {
    return star;
  }

}
