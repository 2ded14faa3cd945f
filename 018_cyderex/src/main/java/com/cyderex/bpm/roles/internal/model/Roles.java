/*
 * Keeps in-memory indexes over the dom4j tree of a bpmroles root element: model elements by id
 * attribute, id sets grouped by the value getFinalId gives them, model elements by element QName,
 * and key lookups handed to an XPathKeyCache. The register and unregister methods bind each dom4j
 * element to its model element before indexing it. Their plural forms walk the element and its
 * child elements depth-first. The lookup methods only read these maps, so an element is found only
 * after it has been registered. Removal must run while the element still carries the id it was
 * registered under.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IRole;
import com.cyderex.bpm.roles.model.IRoles;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;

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

public class Roles extends BPMRolesElement implements IRoles {

  /**
   * QName of the root element; BPMRolesModelInitializer maps it to this class both as an element
   * class and as the only root class.
   */
  public static final QName QNAME = getQName("Roles", "bpmroles");

  private static final Class<IRoles> PUBLIC_TYPE = IRoles.class;

  public Roles(Element elem, String modelId) {
    super(elem, modelId);
  }

  public Class<IRoles> getPublicType() {
    return PUBLIC_TYPE;
  }

  public List<IRole> getRoleList() {
    return selectElements("Role", null);
  }

  /**
   * Maps each non-empty id attribute to the model element last registered under it; registering a
   * second element with the same id replaces the first.
   */
  private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();
  /**
   * Groups each registered id under the value getFinalId returns for it, so several ids can share
   * one group.
   */
  private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();
  /**
   * Holds a set of model elements for each element QName, filled by registerQName and trimmed by
   * unregisterQName.
   */
  private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();
  /**
   * Built when this object is constructed from the key set registered under bpmroles, which
   * BPMRolesModelInitializer.init registers.
   */
  private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
      .getKeySet("bpmroles"));
  private final MFUpdater modelUpdater = new MFUpdater(
      "bpmroles", this);

  public final MFUpdater getModelUpdater() {
    return this.modelUpdater;
  }

  private IMFIdProvider idProvider;

  public final IMFIdProvider getIdProvider() {
    return this.idProvider;
  }

  public final void setIdProvider(IMFIdProvider idProvider) {
    this.idProvider = idProvider;
  }

  public final IMFElement getElementById(String id) {
    if (id == null) {
      return null;
    }
    return this.elementsById.get(id);
  }

  public final Collection<IMFElement> getElementsWithId() {
    // Returns a new set copied from the map values, so changing the result leaves the id index
    // untouched.
    return new HashSet<IMFElement>(this.elementsById.values());
  }

  /**
   * Returns null for a null name, an empty set for a name nobody registered, and otherwise a
   * read-only view that also shows later registrations.
   */
  public final Set<IMFElement> getElementsByQName(String qname) {
    if (qname == null) {
      return null;
    }
    Set<IMFElement> elems = this.elementsByQName
        .get(getQName(qname));
    if (elems != null) {
      return Collections.unmodifiableSet(elems);
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Splits the string on whitespace and keeps the order of the tokens, skipping unknown ids. For
   * example "a  b" with only b registered yields just b's element, and a repeated token adds its
   * element twice.
   */
  public final List<IMFElement> getElementsById(String ids) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer
        .hasMoreTokens();) {
      String id = tokenizer.nextToken();
      IMFElement elem = this.elementsById.get(id);
      if (elem != null) {
        elems.add(elem);
      }
    }
    return elems;
  }

  /**
   * Each whitespace-separated name adds its whole element set, in HashSet iteration order; an
   * element reached through two tokens appears twice.
   */
  public final List<IMFElement> getElementsByQNames(String qnames) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    for (StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r"); tokenizer
        .hasMoreTokens();) {
      String qname = tokenizer.nextToken();
      Set< IMFElement> qelems = this.elementsByQName.get(getQName(qname));
      
      if (qelems != null) {
        elems.addAll(qelems);
      }
    }
    return elems;
  }

  public final List<IMFElement> getElementsByKey(String name, String value) {
    return new ArrayList<IMFElement>(this.xpathKeyCache.get(name, value));
  }

  /**
   * Passes the id through getFinalId first, so every id in the same group returns the same set;
   * the result is a fresh copy and is empty when nothing is registered.
   */
  public final Set<String> getIdsByFinalId(String id) {
    String finalId = this.getFinalId(id);
    Set<String> ids = idsByFinalId.get(finalId);
    if (ids != null) {
      return new HashSet<String>(ids);
    } else {
      return new HashSet<String>();
    }
  }

  /**
   * Only the outer map is copied and made read-only; the inner sets are the same set objects the
   * index keeps using.
   */
  public final Map<String, Set<String>> getIdsByFinalIdMap() {
    return Collections
        .unmodifiableMap(new HashMap<String, Set<String>>(idsByFinalId));
  }

  /**
   * The framework's names for the QName index (the elements of one or several qualified names)
   * and for the check whether an attribute change touches an XPath key.
   */
  @SuppressWarnings("unchecked")
  public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
    return (Set<T>) getElementsByQName(qualifiedName);
  }

  protected final List<IMFElement> getElementsByQualifiedNames(String qnames) {
    return getElementsByQNames(qnames);
  }

  /**
   * Passes the key cache the model element bound to elem, not the dom4j element.
   */
  protected final boolean affectKeys(String attributeQName, Element elem) {
    return xpathKeyCache.affectKeys(attributeQName, bind(elem));
  }

  /**
   * Does nothing for a null element, an element that binds to no model element, or a missing or
   * empty id attribute. Otherwise it indexes the element by id and adds the id to its final-id
   * group, creating the group on first use.
   */
  public final void registerId(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder().append("Registering id= '").append(id)
            .append("'").toString());
        LOG.trace(modelElem);
      }
      this.elementsById.put(id, modelElem);
      String finalId = this.getFinalId(id);
      Set<String> ids = this.idsByFinalId.get(finalId);
      if (ids == null) {
        ids = new HashSet<String>();
        this.idsByFinalId.put(finalId, ids);
      }
      ids.add(id);
    }
  }

  /**
   * Registers elem and then recurses into child elements only, skipping text and other nodes; elem
   * must not be null because nodeCount is called on it.
   */
  public final void registerIds(Element elem) {
    this.registerId(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.registerIds((Element) node);
      }
    }
  }

  /**
   * Removes the id only while it still maps to this same model element, compared by identity. If
   * another element has since taken the id, the method returns before touching the final-id group.
   */
  public final void unregisterId(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder().append("Unregistering id= '").append(id)
            .append("'").toString());
        LOG.trace(modelElem);
      }
      if (this.elementsById.get(id) == modelElem) {
        this.elementsById.remove(id);
      } else {
        return;
      }
      String finalId = this.getFinalId(id);
      Set<String> ids = this.idsByFinalId.get(finalId);
      if (ids != null) {
        ids.remove(id);
        // Drops a group once its last id is gone, so getIdsByFinalIdMap never shows a group left
        // empty by unregistering.
        if (ids.isEmpty()) {
          this.idsByFinalId.remove(finalId);
        }
      }
    }
  }

  public final void unregisterIds(Element elem) {
    this.unregisterId(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.unregisterIds((Element) node);
      }
    }
  }

  /**
   * Adds the bound model element to the set for its element QName; because the set is a HashSet,
   * registering the same element twice has no further effect.
   */
  public final void registerQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    QName qname = elem.getQName();
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder().append("Registering qname= '").append(qname)
          .append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = this.elementsByQName.get(qname);
    if (elems == null) {
      elems = new HashSet<IMFElement>();
      this.elementsByQName.put(qname, elems);
    }
    elems.add(modelElem);
  }

  public final void registerQNames(Element elem) {
    this.registerQName(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.registerQNames((Element) node);
      }
    }
  }

  /**
   * Registers the element with the key cache under its qualified name and recurses by itself.
   * Unlike registerIds and registerQNames, an element that binds to no model element stops the
   * walk for its whole subtree.
   */
  public final void registerKeys(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    this.xpathKeyCache.register(modelElem, elem.getQualifiedName());
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.registerKeys((Element) node);
      }
    }
  }

  /**
   * Removes only this model element from the set for its QName; other elements with the same name
   * stay indexed.
   */
  public final void unregisterQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    QName qname = elem.getQName();
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder().append("Unregistering qname= '")
          .append(qname).append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = this.elementsByQName.get(qname);
    if (elems != null) {
      elems.remove(modelElem);
    }
  }

  public final void unregisterQNames(Element elem) {
    this.unregisterQName(elem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.unregisterQNames((Element) node);
      }
    }
  }

  /**
   * Works like registerKeys: an element that binds to no model element ends the walk for its
   * subtree.
   */
  public final void unregisterKeys(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    this.xpathKeyCache.unregister(modelElem);
    int n = elem.nodeCount();
    for (int i = 0; i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
        this.unregisterKeys((Element) node);
      }
    }
  }

  /**
   * Consistent with BPMRolesModelInitializer, which leaves its leaf-root class map empty.
   */
  public boolean isLeafRootElement() {
    return false;
  }

}
