/*
 * Keeps four lookups over one model tree in step with that tree: element by raw id, raw ids by
 * final id, elements by QName, and elements by XPath key through an XPathKeyCache. Each register
 * or unregister method first binds the DOM element to its model element through the root and does
 * nothing when binding fails; the plural forms walk the subtree depth first. Entries are keyed by
 * the values read at call time, so an element must be unregistered before its id or name changes
 * and registered again afterwards, or its old entries stay behind.
 */
package com.cyderex.commons.internal.mf;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * The indexes of a model's root element: its elements by id, the ids by final id, the elements by
 * QName and by XPath key. A root element class that cannot inherit them (its superclass is its
 * model's element base) holds one and hands its IMFRootElement index methods to it; the register
 * and unregister methods keep the indexes in step with the element tree.
 */
public final class MFRootIndex {

  /**
   * Used only to bind DOM elements to their model elements; every register and unregister call
   * goes through it.
   */
  private final MFElement root;

  /**
   * Used to resolve name strings to QNames in the name lookups, and to choose the key set given to
   * the cache.
   */
  private final String modelId;

  /**
   * One element per id. Registering a second element with the same id replaces the first.
   */
  private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();
  /**
   * Maps getFinalId(id) to every raw id that resolves to it. A set is removed as soon as it
   * becomes empty.
   */
  private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();
  /**
   * Sets here stay in the map even after their last element is unregistered.
   */
  private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();

  /**
   * Created at construction from MFRegistry's key set for modelId.
   */
  private final XPathKeyCache xpathKeyCache;

  /**
   * @param root the root element whose tree is indexed (elements are bound through it)
   * @param modelId its model: the XPath keys registered for it, and the namespaces of the names
   *        asked for
   */
  public MFRootIndex(MFElement root, String modelId) {
    this.root = root;
    this.modelId = modelId;
    this.xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet(modelId));
  }

  public IMFElement getElementById(String id) {
    // registerId never stores a null key, so a null id is answered without a lookup.
    if (id == null) {
      return null;
    }
    return this.elementsById.get(id);
  }

  public Collection<IMFElement> getElementsWithId() {
    // This is a copy, so callers can iterate over it while ids are registered or unregistered.
    return new HashSet<IMFElement>(this.elementsById.values());
  }

  /**
   * A null name returns null and an unknown name returns an empty set. A known name returns a
   * read-only view that reflects later registrations.
   */
  public Set<IMFElement> getElementsByQName(String qname) {
    if (qname == null) {
      return null;
    }
    // The lookup key is the QName that MFElementHelper builds for this model, not the raw string.
    Set<IMFElement> elems = this.elementsByQName.get(MFElementHelper.getQName(qname, modelId));
    if (elems != null) {
      return Collections.unmodifiableSet(elems);
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Ids are split on whitespace and unknown ids are skipped. An id listed twice yields its element
   * twice.
   */
  public List<IMFElement> getElementsById(String ids) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    // A null ids string reaches the StringTokenizer constructor, which throws
    // NullPointerException.
    for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer.hasMoreTokens();) {
      IMFElement elem = this.elementsById.get(tokenizer.nextToken());
      if (elem != null) {
        elems.add(elem);
      }
    }
    return elems;
  }

  /**
   * Results follow token order, but within one QName the order is that of a HashSet and is not
   * fixed.
   */
  public List<IMFElement> getElementsByQNames(String qnames) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    for (StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r"); tokenizer.hasMoreTokens();) {
      // Each token is resolved the same way as in getElementsByQName, so a name listed twice adds
      // its elements twice.
      Set<IMFElement> qelems = this.elementsByQName.get(MFElementHelper.getQName(tokenizer.nextToken(), modelId));
      if (qelems != null) {
        elems.addAll(qelems);
      }
    }
    return elems;
  }

  public List<IMFElement> getElementsByKey(String name, String value) {
    // The new list can be changed by the caller without touching the cache's collection.
    return new ArrayList<IMFElement>(this.xpathKeyCache.get(name, value));
  }

  /**
   * Returns a copy. An unknown final id gives an empty set, never null.
   */
  public Set<String> getIdsByFinalId(String id) {
    // The argument is reduced with getFinalId first, so any raw id that resolves to the same final
    // id finds the same set.
    Set<String> ids = idsByFinalId.get(MFElementHelper.getFinalId(id));
    if (ids != null) {
      return new HashSet<String>(ids);
    } else {
      return new HashSet<String>();
    }
  }

  /**
   * Only the outer map is copied. The inner sets are the live index sets and must not be modified.
   */
  public Map<String, Set<String>> getIdsByFinalIdMap() {
    return Collections.unmodifiableMap(new HashMap<String, Set<String>>(idsByFinalId));
  }

  /**
   * Whether changing the attribute of the element changes one of the XPath keys.
   */
  public boolean affectKeys(String attributeQName, Element elem) {
    return this.xpathKeyCache.affectKeys(attributeQName, root.bind(elem));
  }

  /**
   * Elements that fail to bind or have no id, or an empty one, are left out of both id indexes.
   */
  public void registerId(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (MFElement.LOG.isTraceEnabled()) {
        MFElement.LOG.trace("Registering id= '" + id + "'");
        MFElement.LOG.trace(modelElem);
      }
      // put replaces any element already registered under this id, and the set below uses add, so
      // the id is counted once either way.
      this.elementsById.put(id, modelElem);
      // For example, with ids i1 and i2 sharing final id f, the set under f becomes {i1, i2}.
      String finalId = MFElementHelper.getFinalId(id);
      Set<String> ids = this.idsByFinalId.get(finalId);
      if (ids == null) {
        ids = new HashSet<String>();
        this.idsByFinalId.put(finalId, ids);
      }
      ids.add(id);
    }
  }

  /**
   * Visits depth first, parent before children. Only Element nodes are followed, so text and other
   * node types are skipped.
   */
  public void registerIds(Element elem) {
    // The parent comes first: for <a id='x'><b id='x'/></a> the child is registered last and keeps
    // id x in elementsById.
    registerId(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        registerIds((Element) node);
      }
    }
  }

  public void unregisterId(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (MFElement.LOG.isTraceEnabled()) {
        MFElement.LOG.trace("Unregistering id= '" + id + "'");
        MFElement.LOG.trace(modelElem);
      }
      // Removes the entry only if it still points to this element, so a newer element that took
      // over the same id stays registered.
      if (this.elementsById.get(id) == modelElem) {
        this.elementsById.remove(id);
      }
      String finalId = MFElementHelper.getFinalId(id);
      Set<String> ids = this.idsByFinalId.get(finalId);
      // A raw id leaves its final-id set only when no element holds it any more; if a newer
      // element kept the id, the set still lists it.
      if (ids != null && !this.elementsById.containsKey(id)) {
        ids.remove(id);
        // Dropping the empty set keeps the map limited to final ids that still have ids.
        if (ids.isEmpty()) {
          this.idsByFinalId.remove(finalId);
        }
      }
    }
  }

  public void unregisterIds(Element elem) {
    // With <a id='x'><b id='x'/></a>, unregistering a leaves x to b, and the entry and its
    // final-id set go when b is visited.
    unregisterId(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterIds((Element) node);
      }
    }
  }

  public void registerQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    // The key is the element's own QName, whereas lookups build the QName from a string and the
    // model id.
    QName qname = elem.getQName();
    if (MFElement.LOG.isTraceEnabled()) {
      MFElement.LOG.trace("Registering qname= '" + qname + "'");
      MFElement.LOG.trace(modelElem);
    }
    Set<IMFElement> elems = this.elementsByQName.get(qname);
    if (elems == null) {
      elems = new HashSet<IMFElement>();
      this.elementsByQName.put(qname, elems);
    }
    // The set is a HashSet, so registering the same element twice keeps one entry.
    elems.add(modelElem);
  }

  public void registerQNames(Element elem) {
    registerQName(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        registerQNames((Element) node);
      }
    }
  }

  /**
   * Keys are registered under the prefixed qualified name. If a node fails to bind, its whole
   * subtree is skipped.
   */
  public void registerKeys(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    this.xpathKeyCache.register(modelElem, elem.getQualifiedName());
    // The descent comes after the bind check, so an unbound node cuts off its children here, while
    // registerIds still visits them.
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        registerKeys((Element) node);
      }
    }
  }

  public void unregisterQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    QName qname = elem.getQName();
    if (MFElement.LOG.isTraceEnabled()) {
      MFElement.LOG.trace("Unregistering qname= '" + qname + "'");
      MFElement.LOG.trace(modelElem);
    }
    Set<IMFElement> elems = this.elementsByQName.get(qname);
    if (elems != null) {
      // Removing an element that was never registered, or was already removed, changes nothing.
      elems.remove(modelElem);
    }
  }

  public void unregisterQNames(Element elem) {
    unregisterQName(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterQNames((Element) node);
      }
    }
  }

  public void unregisterKeys(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = root.bind(elem);
    if (modelElem == null) {
      return;
    }
    // As in registerKeys, the subtree of an unbound element is not visited.
    this.xpathKeyCache.unregister(modelElem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterKeys((Element) node);
      }
    }
  }
}
