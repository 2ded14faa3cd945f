/*
 * Decides whether one model element matches a search and, if so, wraps it in a result object that
 * the subclass builds. getResultElement reads the search kind and scope from SearchPatternData. It
 * then tries the id attribute, the name attribute, the attributes listed by the element's
 * clipboard handler, or the element text, and stops at the first check that matches. Every check
 * gets its patterns from the ISearchProcessingContext, and attribute checks pass their values
 * through searchIntoValue and searchAttributes. getChildren yields the elements to visit next, and
 * uses the same clipboard handler to learn which child tags exist.
 */
package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardDirtyAttributeDescriptor;
import com.cyderex.commons.mf.ui.search.SearchPatternData.LimitTo;
import com.cyderex.commons.mf.ui.search.SearchPatternData.SearchFor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

public abstract class AbstractElementProcessor<E extends IMFElement> {

  protected static final String ID = "id";

  protected static final String NAME = "name";

  /**
   * Collects children tag by tag, in the order of the clipboard handler's child-type map keys. A
   * child that is an IBag is not returned itself. The elements it selects with "*" are added in
   * its place, so bags are flattened one level. The unchecked suppression covers treating those
   * selections as E.
   */
  @SuppressWarnings("unchecked")
  public List<? extends IMFElement> getChildren(E element) {
    List<E> children = Lists.newArrayList();
    AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) element
        .getClipboardHandler();
    Map<String, ?> childNodeTypesMap = clipboardHandler.getChildNodeTypesMap();
    for (String childTag : childNodeTypesMap.keySet()) {
      List<E> selectElements = element.selectElements(childTag);
      for (E child : selectElements) {
        if (child instanceof IBag) {
          Collection<? extends E> coll = ((IBag) child).selectElements("*");
          children.addAll(coll);
        } else {
          children.add(child);
        }
      }
    }
    fillCustomChildren(children, element);
    return children;
  }

  /**
   * Hook that runs after the clipboard-driven children are gathered, so subclasses can append
   * extra children to the list. The default adds nothing.
   */
  protected void fillCustomChildren(List<E> children, E element) {
  }

  /**
   * Returns a new result element for the first check that matches, or null when none does. LimitTo
   * only matters for IDENTIFIER: DECLARATIONS tests the id attribute, REFERENCES tests reference
   * attributes, and ALL tests both in that order. NAME tests only the name attribute.
   * SearchFor.ALL tests the id, the name, the extra-search attributes and then the element text.
   * It never reads LimitTo and never calls the reference check.
   */
  public ISearchResultElement getResultElement(IFile file, E elem,
      SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    SearchFor searchFor = data.getSearchFor();
    LimitTo limitTo = data.getLimitTo();
    if (searchFor == SearchFor.IDENTIFIER) {
      if (limitTo == LimitTo.DECLARATIONS || limitTo == LimitTo.ALL) {
        if (getResultElementByIdentifier(file, elem, data,
            searchResultElementsContainer, searchProcessingContext)) {
          return createMFSearchResultElement(file, elem,
              searchResultElementsContainer);
        }
      }
      if (limitTo == LimitTo.REFERENCES || limitTo == LimitTo.ALL) {
        if (getResultElementByReference(file, elem, data,
            searchResultElementsContainer, searchProcessingContext)) {
          return createMFSearchResultElement(file, elem,
              searchResultElementsContainer);
        }
      }
    } else if (searchFor == SearchFor.NAME) {
      if (getResultElementByName(file, elem, data,
          searchResultElementsContainer, searchProcessingContext)) {
        return createMFSearchResultElement(file, elem,
            searchResultElementsContainer);
      }
    } else if (searchFor == SearchFor.ALL) {
      if (getResultElementByIdentifier(file, elem, data,
          searchResultElementsContainer, searchProcessingContext)) {
        return createMFSearchResultElement(file, elem,
            searchResultElementsContainer);
      }
      if (getResultElementByName(file, elem, data,
          searchResultElementsContainer, searchProcessingContext)) {
        return createMFSearchResultElement(file, elem,
            searchResultElementsContainer);
      }
      if (getResultElementByExtraAttributes(file, elem, data,
          searchResultElementsContainer, searchProcessingContext)) {
        return createMFSearchResultElement(file, elem,
            searchResultElementsContainer);
      }
      if (searchText(elem, data, searchProcessingContext)) {
        return createMFSearchResultElement(file, elem,
            searchResultElementsContainer);
      }
    }
    return null;
  }

  protected abstract AbstractMFSearchResultElement createMFSearchResultElement(
      IFile file, E elem,
      SearchResultElementsContainer searchResultElementsContainer);

  /**
   * Matches against the element's id attribute; the file argument is not read.
   */
  protected static final boolean getResultElementByIdentifier(IFile file,
      IMFElement elem, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    return searchIntoValue(elem.valueOf("@" + ID), data,
        searchResultElementsContainer, searchProcessingContext);
  }

  /**
   * Matches against the element's name attribute; the file argument is not read.
   */
  protected static final boolean getResultElementByName(IFile file,
      IMFElement elem, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    return searchIntoValue(elem.valueOf("@" + NAME), data,
        searchResultElementsContainer, searchProcessingContext);
  }

  /**
   * Walks the clipboard handler's attributes to copy. It tests only descriptors that report
   * isIdRefsType or are dirty descriptors, and returns true at the first attribute whose value
   * matches.
   */
  protected final boolean getResultElementByReference(IFile file,
      IMFElement elem, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem
        .getClipboardHandler();
    for (Iterator iterator = clipboardHandler.getAttributesToCopy()
        .iterator(); iterator.hasNext();) {
      IClipboardAttributeDescriptor attrDescr = (IClipboardAttributeDescriptor) iterator
          .next();
      if (attrDescr.isIdRefsType() || attrDescr instanceof IClipboardDirtyAttributeDescriptor) {
        if (searchAttribute(elem, attrDescr, data, searchResultElementsContainer,
            searchProcessingContext))
          return true;
      }
    }
    return false;
  }

  /**
   * Same walk as the reference check, but filtered by canUsedByExtraSearch. Only the SearchFor.ALL
   * branch uses it.
   */
  private final boolean getResultElementByExtraAttributes(IFile file, E elem,
      SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem
        .getClipboardHandler();
    for (Iterator iterator = clipboardHandler.getAttributesToCopy()
        .iterator(); iterator.hasNext();) {
      IClipboardAttributeDescriptor attrDescr = (IClipboardAttributeDescriptor) iterator
          .next();
      if (attrDescr.canUsedByExtraSearch()
          && searchAttribute(elem, attrDescr, data, searchResultElementsContainer,
              searchProcessingContext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the attribute named by the descriptor. Subclasses can override this to search a
   * different value for a descriptor.
   */
  protected boolean searchAttribute(IMFElement elem,
      IClipboardAttributeDescriptor attrDescr, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    return searchIntoValue(elem.valueOf('@' + attrDescr.getAttributeName()),
        data, searchResultElementsContainer, searchProcessingContext);
  }

  /**
   * The value is replaced by MFElementHelper.getFinalId only for IDENTIFIER or ALL searches with
   * useFinalId set, so NAME searches always compare the raw value. The value is then matched as a
   * space-separated token list.
   */
  protected static final boolean searchIntoValue(String value,
      SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer,
      ISearchProcessingContext searchProcessingContext) {
    SearchFor searchFor = data.getSearchFor();
    if ((searchFor == SearchFor.IDENTIFIER || searchFor == SearchFor.ALL)
        && data.useFinalId()) {
      value = MFElementHelper.getFinalId(value);
    }
    return searchAttributes(value, data, " ", searchProcessingContext);
  }

  /**
   * Matches the element's whole text against each pattern, without splitting it into tokens. A
   * null element, or null or empty text, never matches.
   */
  protected static final boolean searchText(IMFElement elem,
      SearchPatternData data, ISearchProcessingContext searchProcessingContext) {
    if (elem == null)
      return false;
    String text = elem.getText();
    if (Strings.isNullOrEmpty(text))
      return false;
    String patterns[] = searchProcessingContext.getPatterns(data);
    int patternCount = patterns.length;
    for (int i = 0; i < patternCount; i++) {
      String pattern = patterns[i];
      if (evaluate(text, pattern, data.isExactMatch(), data.isCaseSensitive()))
        return true;
    }

    return false;
  }

  /**
   * Exact mode compares whole strings, and substring mode uses contains. Case-insensitive variants
   * use equalsIgnoreCase or compare lower-cased copies. For example, value "OrderItem" with
   * pattern "item" matches only when both exactMatch and caseSensitive are false.
   */
  private static final boolean evaluate(String value, String pattern,
      boolean exactMatch, boolean caseSensitive) {
    if (exactMatch) {
      if (caseSensitive) {
        if (value.equals(pattern)) {
          return true;
        }
      } else if (value.equalsIgnoreCase(pattern)) {
        return true;
      }
    } else if (caseSensitive) {
      if (value.contains(pattern)) {
        return true;
      }
    } else if (value.toLowerCase().contains(pattern.toLowerCase())) {
      return true;
    }
    return false;
  }

  /**
   * Exact mode splits the value on any of splitSeparatorChars, dropping empty tokens, and needs
   * one token equal to a pattern. Substring mode ignores the split and searches the whole value.
   * For "a b c", pattern "b" matches in exact mode. Pattern "a b" fails in exact mode because no
   * single token equals it, but it matches in substring mode.
   */
  protected static final boolean searchAttributes(String attributeValue,
      SearchPatternData data, String splitSeparatorChars,
      ISearchProcessingContext searchProcessingContext) {
    String values[] = StringUtils.split(attributeValue, splitSeparatorChars);
    String patterns[] = searchProcessingContext.getPatterns(data);
    int patternCount = patterns.length;
    for (int i = 0; i < patternCount; i++) {
      String pattern = patterns[i];
      if (data.isExactMatch()) {
        if (data.isCaseSensitive()) {
          if (ArrayUtils.contains(values, pattern)) {
            return true;
          }
        } else {
          int valueCount = values.length;
          for (int j = 0; j < valueCount; j++) {
            String value = values[j];
            if (value.equalsIgnoreCase(pattern))
              return true;
          }

        }
      } else if (data.isCaseSensitive()) {
        if (attributeValue.contains(pattern)) {
          return true;
        }
      } else if (attributeValue.toLowerCase().contains(pattern.toLowerCase())) {
        return true;
      }
    }
    return false;
  }
}
