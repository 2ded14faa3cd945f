/*
 * Validates a dom4j Document by walking its elements from the root element and routing each one to
 * registered checks. A check that names QNames is indexed under each of those names, and a check
 * that names none applies to every element; in both cases the check's filterXMLElement must accept
 * the element. Registered checks are kept in two insertion-ordered collections that addCheck and
 * removeCheck update.
 */
package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Optional;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A Validator for XML files using dom4j.
 * It uses a routing algorithm to dispatch elements to filtered processors (checks)
 * according to a QName filter and additional runtime filters.
 */
public abstract class XMLValidator extends TreeBasedValidator<Document, Element> {
  /**
   * Because this is a set multimap, adding the same check under one QName twice keeps a single
   * entry, and insertion order is kept for each QName.
   */
  private final SetMultimap<QName, IXMLCheck> checksByQName = LinkedHashMultimap.<QName, IXMLCheck>create();
  private final Set<IXMLCheck> checksForAllQNames = Sets.newLinkedHashSet();
  
  /**
   * Protected constructor, uses a default fix factory.
   */
  protected XMLValidator() {
    super();
  }

  /**
   * Constructor, uses a given fix factory
   * 
   * @param fixFactory the fix factory
   */
  protected XMLValidator(IFixFactory fixFactory) {
    super(fixFactory);
  }

  public void addCheck(IXMLCheck check) {
    Optional<Set<QName>> filterQNames = check.getXMLElementQNames();
    // A QName set that is present but empty registers the check under no name, so the check never
    // runs.
    if (filterQNames.isPresent()) {
      for (QName qname : filterQNames.get())
        checksByQName.put(qname, check);
    } else
      checksForAllQNames.add(check);
  }

  public void removeCheck(IXMLCheck check) {
    // Removal recomputes the QNames from the check, so it undoes addCheck only if
    // getXMLElementQNames returns the same set as when the check was added.
    Optional<Set<QName>> filterQNames = check.getXMLElementQNames();
    if (filterQNames.isPresent()) {
      for (QName qname : filterQNames.get())
        checksByQName.remove(qname, check);
    } else
      checksForAllQNames.remove(check);
  }
  
  @Override
  protected Element locateModelRootElement(Document document) {
    return document.getRootElement();
  }

  @Override
  protected List<Element> enumerateElementChildren(Element element) {
    return Elements.elements(element);
  }

  @Override
  protected Collection<ICheck<? extends Element>> lookupChecks(Element element) {
    Map<QName,Collection<IXMLCheck>> cks = checksByQName.asMap();
    List<ICheck<? extends Element>> checks = Lists.newArrayList();
    QName elementQName = element.getQName();
    // The containsKey test avoids iterating the null that asMap().get returns for an unregistered
    // QName; checks tied to a QName come before the checks for every QName in the result.
    if (cks.containsKey(elementQName))
      for (IXMLCheck check : cks.get(elementQName))
        if (check.filterXMLElement(element))
          checks.add(check);
    
    for (IXMLCheck check : checksForAllQNames)
      if (check.filterXMLElement(element))
        checks.add(check);
    return Collections.unmodifiableList(checks);
  }
  
  @Override
  protected String toElementString(Object element) {
    // A dom4j element is logged as its XML text, which the debug output then flattens onto one
    // line.
    return element instanceof Element ? ((Element)element).asXML() : super.toElementString(element);
  }
}
