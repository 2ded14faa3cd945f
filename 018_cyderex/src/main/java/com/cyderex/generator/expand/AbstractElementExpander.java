/*
 * Base for expanders that match elements by qualified name: it stores the names, parsed from a
 * pipe-separated string or given directly, and finds the expand factory of an element's document,
 * failing if there is none.
 */
package com.cyderex.generator.expand;

import org.apache.commons.lang.StringUtils;
import org.dom4j.QName;

/**
 * A class that performs a generic DOM mapper by element qnames.
 * 
 *
 */
abstract class AbstractElementExpander {
  private final QName[] qnames;

  protected AbstractElementExpander(String names) {
    this(toQNames(names));
  }

  protected AbstractElementExpander(QName qname) {
    this(new QName[] { qname });
  }

  protected AbstractElementExpander(QName[] qnames) {
    this.qnames = qnames;
  }
  
  protected static QName[] toQNames(String names) {
    if (names == null) {
      return null;
    }
    // For example "a|b" gives QNames a and b; empty segments between separators are dropped by the
    // split.
    String[] temp = StringUtils.split(names, '|');
    QName[] qnames = new QName[temp.length];
    for (int i = 0; i < temp.length; i++) {
      qnames[i] = QName.get(temp[i]);
    }
    return qnames;
  }

  public QName[] getQNames() {
    return qnames;
  }
  
  protected ExpandDocumentFactory getFactory(ExpandElement element) {
    assert element != null;
    ExpandDocument doc = element.getDocument();
    // Only an ExpandedDocument supplies a factory; any other document, or none at all, throws.
    if (doc != null && doc instanceof ExpandedDocument) {
      ExpandDocumentFactory factory = ((ExpandedDocument)doc).getDocumentFactory();
      if (factory == null) {
        throw new RuntimeException("DOM expansion requires an expand factory.");
      }
      return factory;
    } else {
      throw new RuntimeException("Expansion is only possible in expandable documents.");
    }
  }
}
