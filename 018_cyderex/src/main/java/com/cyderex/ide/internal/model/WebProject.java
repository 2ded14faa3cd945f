/*
 * Wraps the root WebProject element of a model. Its getters reach the top-level children by
 * relative path, and the view lists go one level deeper through the WebModel child. It owns one
 * MFRootIndex and one MFUpdater, both bound to this element and to IWebMLElement.MODEL_ID. Every
 * lookup and every register or unregister method is final and forwards straight to that one index,
 * so queries and updates share its state. The id provider is kept here only through its setter and
 * getter.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFRootIndex;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Root element of the web project model, as the root of every model of the framework (see the
 * bpmroles Roles): it keeps indexes by id, by final id, by QName and by XPath key, and the register
 * and unregister methods keep these in step with the element tree.
 */
public class WebProject extends WebMLElement implements IWebProject {

  public static final QName QNAME = getQName("WebProject");

  private static final Class<IWebProject> PUBLIC_TYPE = IWebProject.class;

  public WebProject(Element elem, String modelId) {
    super(elem, modelId);
  }

  public Class<IWebProject> getPublicType() {
    return PUBLIC_TYPE;
  }

  public IWebModel getWebModel() {
    return selectSingleElement("WebModel");
  }

  public IDataModel getDataModel() {
    return selectSingleElement("DataModel");
  }

  public IServiceDataProviders getServiceDataProviders() {
    return selectSingleElement("ServiceDataProviders");
  }

  public IRunningProfiles getRunningProfiles() {
    return selectSingleElement("RunningProfiles");
  }

  public IBPMResources getBPMResources() {
    return selectSingleElement("BPMResources");
  }

  public List<IDeploymentConfiguration> getDeploymentConfigurationList() {
    return selectElements("DeploymentConfiguration");
  }

  public List<IDeploymentPlan> getDeploymentPlanList() {
    return selectElements("DeploymentPlan");
  }

  /**
   * The path steps through the WebModel child, so this returns the same kind of views as
   * WebModel.getSiteViewList without calling getWebModel first; the next two getters work the same
   * way.
   */
  public List<ISiteView> getSiteViewList() {
    return selectElements("WebModel/SiteView");
  }

  public List<IModuleView> getModuleViewList() {
    return selectElements("WebModel/ModuleView");
  }

  public List<IServiceView> getServiceViewList() {
    return selectElements("WebModel/ServiceView");
  }

  /**
   * The indexes by id, final id, QName and XPath key (see MFRootIndex).
   */
  private final MFRootIndex index = new MFRootIndex(this, IWebMLElement.MODEL_ID);
  /**
   * Java runs field initializers in text order, after the WebMLElement constructor has returned.
   * Because this field comes after index, index already exists when this MFUpdater is built with
   * this, while during that superclass constructor both fields are still null.
   */
  private final MFUpdater modelUpdater = new MFUpdater(IWebMLElement.MODEL_ID, this);

  public final MFUpdater getModelUpdater() {
    return this.modelUpdater;
  }

  /**
   * Has no initializer and only setIdProvider assigns it, so getIdProvider returns null until a
   * provider has been set.
   */
  private IMFIdProvider idProvider;

  public final IMFIdProvider getIdProvider() {
    return this.idProvider;
  }

  public final void setIdProvider(IMFIdProvider idProvider) {
    this.idProvider = idProvider;
  }

  /**
   * The lookups are final and all read the single index, so a subclass cannot answer a query from
   * anywhere else.
   */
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

  /**
   * The cast checks nothing: the caller chooses T, and if the set for that name holds elements of
   * another type, the error shows up only as a ClassCastException where an element is read as T.
   */
  @SuppressWarnings("unchecked")
  public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
    return (Set<T>) getElementsByQName(qualifiedName);
  }

  /**
   * Protected alias that returns exactly what getElementsByQNames returns for the same string.
   */
  protected final List<IMFElement> getElementsByQualifiedNames(String qnames) {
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
   * Like the lookups, each register and unregister call hands the element to the same index and
   * does no work of its own.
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
   * The web project is never a leaf root, which matches the empty leaf-root map in the initializer.
   */
  public boolean isLeafRootElement() {
    return false;
  }

}
