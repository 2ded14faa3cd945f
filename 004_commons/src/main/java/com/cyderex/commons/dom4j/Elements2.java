package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("javadoc")
public final class Elements2 {

  private Elements2() {
  }

  /**
   * Decorate the attribute of an element as a set of tokens.
   * <p>
   * The attribute is handled as a space separated set of tokens, similar to what html class attributes are, and is
   * exposed as a {@link TokenList} containing all the tokens found in the attribute.
   * <p>
   * This allows to avoid tricky handling of strings with token structure, like adding, removing or toggling tokens.
   *
   * @param elem the element owning the attribute
   * @param qName An attribute {@link QName}. Not the tokens but the attribute.
   * @return A token list backed by the attribute.
   */
  public static TokenList attributeTokens(Element elem, QName qName) {
    return new AttributeTokenList(elem, qName);
  }

  public static TokenList attributeTokens(Element elem, String attrName) {
    // A plain name gives a QName with no namespace.
    return attributeTokens(elem, QName.get(attrName));
  }

  /**
   * This is a strict ancestor test: an element does not contain itself, and a detached element
   * returns false.
   */
  public static boolean contains(Element possibleAncestor, Element possibleDescendant) {
    Preconditions.checkNotNull(possibleAncestor);
    // A null possibleDescendant fails here with NullPointerException.
    Element temp = possibleDescendant.getParent();
    while (temp != null) {
      // Compares identity, not equals.
      if (temp == possibleAncestor) {
        return true;
      }
      temp = temp.getParent();
    }
    return false;
  }
}
