/*
 * Root of the XPDL model, built from the Package element. The constructor first indexes every
 * element with a non-empty Id into lookup maps by element name, and indexes every Transition by
 * its To attribute. It then reads the header fields, passes the vendor to the active XPDLVersion,
 * and creates the message flows and finally the pools. Pools come last because XPDLPool resolves
 * its process through getWorkflowProcessesElementById and its lanes read getArtifactsElement, so
 * both must be ready by then. The public logger and factory are shared with every child object.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class XPDLProject implements IXPDLElement {

  /**
   * Map key for a process that has no id, used only when the document holds exactly one
   * WorkflowProcess.
   */
  public static final String SINGLETON_WORKFLOW_PROCESS_ID = "$SINGLETON_WORKFLOW_PROCESS_ID$";
  
  public final XPDLWizardHelper.XPDLWizardLogger logger;
  public final XPDLElementFactory factory;

  private String id;
  private String name;
  private String version;
  private String vendor;

  private IXPDLElement.HeaderInfo headerInfo;
  
  private final List<XPDLPool> pools = new ArrayList<XPDLPool>();
  
  /**
   * Insertion order follows document order. A repeated id logs a warning, and the later element
   * then replaces the earlier one.
   */
  private final Map<String, Element> xpdl2source_ElementMap = new LinkedHashMap<String, Element>();
  private final Map<String, Element> xpdl2workflowProcesses_ElementMap = new LinkedHashMap<String, Element>();
  private final Map<String, Element> xpdl2activitySet_ElementMap = new LinkedHashMap<String, Element>();
  private final Map<String, Element> xpdl2dataObject_ElementMap = new LinkedHashMap<String, Element>();
  
  private final Element artifactsElement;
  
  private final List<XPDLMessageFlow> messageFlows = new ArrayList<XPDLMessageFlow>();
  
  /**
   * Maps a To value to its Transition elements. A HashSet is used, so document order is not kept.
   */
  private final Map<String, Collection<Element>> transitionElementsByTo = new HashMap<String, Collection<Element>>(); 

  /**
   * Returns a read-only view. An unknown target gives an empty collection rather than null, and a
   * Transition with no To attribute is filed under "".
   */
  public Collection<Element> getIncomingTransitionElements(String to) {
    Collection<Element> set = transitionElementsByTo.get(to);
    if (set == null) {
      set = new HashSet<Element>();
    }
    return Collections.unmodifiableCollection(set);
  }
  
  public XPDLProject(final Element root, XPDLWizardHelper.XPDLWizardLogger logger) {
    this.logger = logger;
    factory = new XPDLElementFactory(logger);

    try {
      // Registers the lone process under the singleton key when its "id" attribute, spelled in
      // lowercase, is blank. Any throwable here is logged and construction carries on.
      final List<?> workflowProcessTemp = root.selectNodes("//XPDL_NS:WorkflowProcess");
      if (workflowProcessTemp != null && workflowProcessTemp.size() == 1) {
        Element singletonWorkflowProcess = (Element) workflowProcessTemp.get(0);
        if (StringUtils.isBlank(singletonWorkflowProcess.valueOf("@id"))) {
          xpdl2workflowProcesses_ElementMap.put(SINGLETON_WORKFLOW_PROCESS_ID, singletonWorkflowProcess);
        }
      }
    } catch (Throwable exception) {
      logger.logError(exception.getLocalizedMessage(),
          XPDLWizardHelper.XPDLWizardLogger.MessageCode.UNEXPECTED_INTERNAL_ERROR);       
    }
    
    // Matches every element anywhere in the document whose Id attribute is non-empty.
    for(Object child : root.selectNodes("//*[string(@Id) != '']")) {
      final Element elem = (Element) child;
      
      final String qName = elem.getName();

      // This check does not stop the chain below, so Package elements still fall through to the
      // last branch and go into the general map.
      if ("Package".equals(qName)) {
        // NOP
      }
      
      final String id = elem.valueOf("@Id");
      
      if ("DataObject".equals(qName)) {
        if (this.xpdl2dataObject_ElementMap.keySet().contains(id)) {
          this.logger.logWarning(
              "XPDLID(" + qName + ") " + id + " already registered",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.ID_ALREADY_REGISTERED);
        }
        this.xpdl2dataObject_ElementMap.put(id, elem);
      }
      else
      if ("ActivitySet".equals(qName)) {
        if (this.xpdl2activitySet_ElementMap.keySet().contains(id)) {
          this.logger.logWarning(
              "XPDLID(" + qName + ") " + id + " already registered",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.ID_ALREADY_REGISTERED);
        }
        this.xpdl2activitySet_ElementMap.put(id, elem);
      }
      else
      if ("WorkflowProcess".equals(qName)) {
        if (this.xpdl2workflowProcesses_ElementMap.keySet().contains(id)) {
          this.logger.logWarning(
              "XPDLID(" + qName + ") " + id + " already registered",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.ID_ALREADY_REGISTERED);
        }
        this.xpdl2workflowProcesses_ElementMap.put(id, elem);
      }
      else
      if ("Object".equals(qName) || "TransitionRef".equals(qName)) {
        // NOP
      }
      else {
        // Every element not handled above, Package included, goes to the general map; Object and
        // TransitionRef elements are left out of all maps.
        if (this.xpdl2source_ElementMap.keySet().contains(id)) {
          this.logger.logWarning(
              "XPDLID(" + qName + ") " + id + " already registered",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.ID_ALREADY_REGISTERED);
        }
        this.xpdl2source_ElementMap.put(id, elem);
      }
    }
    // Collects transitions across all processes in the document, not only those belonging to one
    // pool.
    for(Object child : root.selectNodes("//XPDL_NS:Transitions/XPDL_NS:Transition")) {
      final Element elem = (Element) child;
      String to = elem.valueOf("@To");
      Collection<Element> set = transitionElementsByTo.get(to);
      if (set == null) {
        set = new HashSet<Element>();
        transitionElementsByTo.put(to, set);
      }
      set.add(elem);
    }
    
    this.id = XPDLElementFactory.readId(root);
    this.name = root.valueOf("@Name");
    this.version = root.valueOf("string(XPDL_NS:PackageHeader/XPDL_NS:XPDLVersion)");
    this.vendor = root.valueOf("string(XPDL_NS:PackageHeader/XPDL_NS:Vendor)");
    this.headerInfo = IXPDLElement.HeaderInfo.createHeaderInfo(root);
    
    // Set before any pool is built, because lane and activity reading calls
    // XPDLVersion.getActiveVersion().
    XPDLVersion.getActiveVersion().setVendor(this.vendor);
    
    // Only a direct Artifacts child counts. Null means fillArtifacts returns without adding
    // anything.
    this.artifactsElement = (Element) root.selectSingleNode("XPDL_NS:Artifacts");
    
    // A missing MessageFlows element gives null, and fillMessageFlows then returns at once.
    fillMessageFlows((Element) root.selectSingleNode("XPDL_NS:MessageFlows"));
    
    // The XPDLPool constructor throws when no process can be resolved. A null from the factory
    // leaves the pool out.
    for(Object child : root.selectNodes("XPDL_NS:Pools/XPDL_NS:Pool")) {
      final Element elem = (Element) child;
      final XPDLPool pool = factory.createXPDLPool(elem, this);
      if (pool != null) {
        this.pools.add(pool);
      }
    }
  }

  private void fillMessageFlows(final Element messageFlowsElement) {
    
    if (messageFlowsElement == null) {
      return;
    }
    
    for(Object child : messageFlowsElement.selectNodes("XPDL_NS:MessageFlow")) {
      final Element elem = (Element) child;
      final XPDLMessageFlow flow = factory.createXPDLMessageFlow(elem, this);
      if (flow != null) {
        this.messageFlows.add(flow);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getProject()
   */
  public XPDLProject getProject() {
    return this;
  }

  /**
   * @return the id
   */
  public String getId() {
    return StringUtils.defaultString(this.id);
  }

  /**
   * @return the name
   */
  public String getName() {
    return StringUtils.defaultString(this.name);
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return StringUtils.defaultString(this.version);
  }


  /**
   * @return the vendor
   */
  public String getVendor() {
    // Unlike the other getters, this one returns the field without defaultString.
    return this.vendor;
  }


  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getDocumentation()
   */
  public String getDocumentation() {
    return StringUtils.defaultString(this.headerInfo.documentation);
  }


  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getDescription()
   */
  public String getDescription() {
    return StringUtils.defaultString(this.headerInfo.description);
  }


  /**
   * @return the headerInfo
   */
  public IXPDLElement.HeaderInfo getHeaderInfo() {
    return this.headerInfo;
  }


  /**
   * @return the pools
   */
  public List<XPDLPool> getPools() {
    return pools;
  }
  
  /**
   * A null id is looked up as "". The three lookups return null when no element has the id.
   */
  public Element getElementById(final String id) {
    return xpdl2source_ElementMap.get(StringUtils.defaultString(id));
  }

  public Element getWorkflowProcessesElementById(final String id) {
    return xpdl2workflowProcesses_ElementMap.get(StringUtils.defaultString(id));
  }
  
  public Element getActivitySetElementById(final String id) {
    return xpdl2activitySet_ElementMap.get(StringUtils.defaultString(id));
  }


  /**
   * @return the artifactsElement
   */
  public Element getArtifactsElement() {
    return this.artifactsElement;
  }


  /**
   * @return the messageFlows
   */
  public List<XPDLMessageFlow> getMessageFlows() {
    return messageFlows;
  }
}
