/*
 * Wraps the diagram root and serves as the lookup hub for the whole model. The pool, scenario and
 * graphical embedded process getters select from the element tree. Every id, QName and key lookup,
 * and every register or unregister call, is forwarded unchanged to one MFRootIndex. The index and
 * the MFUpdater are both built with this root and the model id, so they are tied to this instance.
 * The id provider has no default and stays null until setIdProvider is called.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.commons.internal.mf.MFRootIndex;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Root of a process diagram (BPMProject). As the root of every model of the framework it keeps
 * the indexes by id, by final id, by QName and by XPath key, which the register and unregister
 * methods keep in step with the element tree.
 */
public class BPMProject extends BPMElement implements IBPMProject {

  public static final QName QNAME = getQName("BPMProject");

  private static final Class<IBPMProject> PUBLIC_TYPE = IBPMProject.class;

  public BPMProject(Element elem, String modelId) {
    super(elem, modelId);
  }

  public Class<IBPMProject> getPublicType() {
    return PUBLIC_TYPE;
  }

  public List<IPool> getPoolList() {
    return selectElements("Pool");
  }

  /**
   * The pools in the order of the poolOrder attribute, as the diagram shows them.
   */
  public List<IPool> getGraphPoolList() {
    // The pool set is the same as getPoolList; ordered sorts it using the string value of the
    // poolOrder attribute.
    return ordered(getPoolList(), valueOf("@poolOrder"));
  }

  public List<IScenario> getScenarioList() {
    return selectElements("Scenario");
  }

  /**
   * The embedded processes that are edited in their own diagram: those of the embedded
   * subprocesses with a standalone editor.
   */
  public List<IEmbeddedProcess> getAllGraphicalEmbeddedProcessList() {
    // The .// path searches at any depth, including inside other embedded processes. A subprocess
    // counts only when gr:hasStandaloneEditor is exactly the lowercase string true, the same test
    // as EmbeddedSubprocess.hasStandaloneEditor.
    return selectElements(".//EmbeddedSubprocess[string(@gr:hasStandaloneEditor) = 'true']/EmbeddedProcess");
  }

  /**
   * The indexes by id, final id, QName and XPath key (see MFRootIndex).
   */
  private final MFRootIndex index = new MFRootIndex(this, IBPMElement.MODEL_ID);
  /**
   * Field initializers run only after super(elem, modelId) returns, so index and modelUpdater are
   * still null while the BPMElement constructor runs. Nothing reached from that constructor may
   * use them.
   */
  private final MFUpdater modelUpdater = new MFUpdater(IBPMElement.MODEL_ID, this);

  public final MFUpdater getModelUpdater() {
    return this.modelUpdater;
  }

  /**
   * Null until setIdProvider is called; nothing in this class creates one.
   */
  private IMFIdProvider idProvider;

  public final IMFIdProvider getIdProvider() {
    return this.idProvider;
  }

  public final void setIdProvider(IMFIdProvider idProvider) {
    this.idProvider = idProvider;
  }

  public final IMFElement getElementById(String id) {
    return index.getElementById(id);
  }

  public final Collection<IMFElement> getElementsWithId() {
    return index.getElementsWithId();
  }

  public final Set<IMFElement> getElementsByQName(String qname) {
    return index.getElementsByQName(qname);
  }

  public final List<IMFElement> getElementsById(String ids) {
    return index.getElementsById(ids);
  }

  @SuppressWarnings("unchecked")
  public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
    // Unchecked cast: the caller chooses T and nothing checks it, so a wrong T fails with
    // ClassCastException only when an element is taken from the set.
    return (Set<T>) getElementsByQName(qualifiedName);
  }

  protected final List<IMFElement> getElementsByQualifiedNames(String qnames) {
    // The same index query as getElementsByQNames, under a protected name.
    return getElementsByQNames(qnames);
  }

  public final List<IMFElement> getElementsByQNames(String qnames) {
    return index.getElementsByQNames(qnames);
  }

  public final List<IMFElement> getElementsByKey(String name, String value) {
    return index.getElementsByKey(name, value);
  }

  public final Set<String> getIdsByFinalId(String id) {
    return index.getIdsByFinalId(id);
  }

  public final Map<String, Set<String>> getIdsByFinalIdMap() {
    return index.getIdsByFinalIdMap();
  }

  protected final boolean affectKeys(String attributeQName, Element elem) {
    return index.affectKeys(attributeQName, elem);
  }

  /**
   * Each register and unregister method forwards to the index without checks of its own. Pairing
   * additions with registration and removals with unregistration is therefore the caller's duty.
   */
  public final void registerId(Element elem) {
    index.registerId(elem);
  }

  public final void registerIds(Element elem) {
    index.registerIds(elem);
  }

  public final void unregisterId(Element elem) {
    index.unregisterId(elem);
  }

  public final void unregisterIds(Element elem) {
    index.unregisterIds(elem);
  }

  public final void registerQName(Element elem) {
    index.registerQName(elem);
  }

  public final void registerQNames(Element elem) {
    index.registerQNames(elem);
  }

  public final void registerKeys(Element elem) {
    index.registerKeys(elem);
  }

  public final void unregisterQName(Element elem) {
    index.unregisterQName(elem);
  }

  public final void unregisterQNames(Element elem) {
    index.unregisterQNames(elem);
  }

  public final void unregisterKeys(Element elem) {
    index.unregisterKeys(elem);
  }

  /**
   * The process root is never a leaf root, which matches the empty leaf-root map in the initializer.
   */
  public boolean isLeafRootElement() {
    return false;
  }

}
