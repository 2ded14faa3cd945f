/*
 * Expands module instance units in a dom4j project model by cloning the referenced module's
 * contents into the place where each instance is used, then rewiring links and variables around
 * the copies. The constructor indexes every element below the project by id, by link target and by
 * layout unit id, and sorts the modules into content, hybrid and operation sets. replaceModules
 * must be called afterwards and drives the expansion. Content and hybrid instances each go through
 * a wrapper that tracks the chain of modules being expanded, then through an inner method that
 * clones the module, routes incoming links through the input collector and outgoing links through
 * the output collectors, and finally detaches the instance. Problems in the model are collected as
 * GenerationException objects rather than thrown, while recursion and unexpected failures are
 * thrown, wrapped with the module and instance names.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.GenerationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModulesHelper extends AbstractModulesHelper
{
  /**
   * Flags of one module instance unit, read once from its attributes and applied to the top-level
   * elements cloned from its module.
   */
  private static final class ModuleInstanceInfo
  {
    public final String id;
    public final String name;
    public final boolean isLandmark;
    public final boolean ignoreMasterPage;
    public final boolean isSecure;
    public final boolean isProtected;

    /**
     * id is null when the instance has no id attribute, name defaults to empty, and each flag is
     * true only for the exact string "true".
     */
    public ModuleInstanceInfo(Element miu)
    {
      this.id = miu.attributeValue("id");
      this.name = miu.attributeValue("name", "");
      this.isLandmark = "true".equals(miu.attributeValue("landmark"));
      this.ignoreMasterPage = "true".equals(miu.attributeValue("ignoreMasterPage"));
      this.isSecure = "true".equals(miu.attributeValue("secure"));
      this.isProtected = "true".equals(miu.attributeValue("protected"));
    }

    /** Propagates the module instance flags to an element cloned from the module. */
    public void update(Element element)
    {
      // A landmark inside the module stops being one when the instance itself is not a landmark;
      // this can clear the flag on a copy but never sets it.
      if ((!this.isLandmark) && ("true".equals(element.attributeValue("landmark")))) {
        element.addAttribute("landmark", "false");
      }
      // Only pages carry ignoreMasterPage, and the flag is only ever added here, never removed.
      if ((element.getName().equals("Page")) && (this.ignoreMasterPage)) {
        element.addAttribute("ignoreMasterPage", "true");
      }
      if (this.isSecure)
        element.addAttribute("secure", "true");
      // Copies from a protected instance are tagged with that instance's id.
      if (this.isProtected)
        element.addAttribute("protectedMiuId", this.id);
    }
  }

  /**
   * Element names that registerElement files in incomingLinkMap: Link, OKLink and KOLink, filled
   * by the static block.
   */
  private static final Set<String> LINK_TAGS = new HashSet();

  /**
   * OKLink and KOLink; an incoming link with one of these names is always routed through a copy of
   * the input collector, even from the same page.
   */
  private static final Set<String> OP_LINK_TAGS = new HashSet();
  private Element projectElement;
  private boolean expandHybridModules;
  /**
   * Every registered element by its id; a later element with the same id replaces the earlier
   * entry, which is how clones and requalified elements become reachable.
   */
  private Map<String, Element> elementIdMap;
  /**
   * All ModuleInstanceUnit elements found by fillInfo, including those inside module definitions;
   * instances pruned in replaceModules are also removed from this set.
   */
  private Set<Element> moduleInstanceUnits;
  /**
   * Links keyed by their to attribute, so each key yields every link pointing at that element.
   */
  private MultiValueMap incomingLinkMap;
  /**
   * layout:Unit elements keyed by unitId, so an instance id yields the layout units that place
   * that instance.
   */
  private MultiValueMap layoutUnitMap;
  /**
   * Module ids by kind; a hybrid module with a content page is counted only among the content
   * modules.
   */
  private Set<String> contentModules;
  private Set<String> hybridModules;
  private Set<String> operationModules;
  private List<Element> modules;
  private List<GenerationException> generationExceptions;
  /**
   * Shared with every ElementCloner created here and exposed through getIdConversionMap.
   */
  private Map<String, String> idConversionMap;
  /**
   * Instance id to instance name for protected hybrid instances, turned into ProtectedModule
   * elements at the end of replaceModules.
   */
  private Map<String, String> protectedModuleinstances;

  public ModulesHelper(Element projectElement, boolean expandHybridModules)
  {
    this.projectElement = projectElement;
    this.expandHybridModules = expandHybridModules;
    this.generationExceptions = new ArrayList();
    this.moduleInstanceUnits = new HashSet();
    this.elementIdMap = new HashMap();
    this.incomingLinkMap = new MultiValueMap();
    this.contentModules = new HashSet();
    this.hybridModules = new HashSet();
    this.operationModules = new HashSet();
    this.idConversionMap = new HashMap();
    this.layoutUnitMap = new MultiValueMap();
    this.protectedModuleinstances = new HashMap();
    // Modules are searched only in the module views directly under WebModel; collectModules
    // gathers the three module kinds into modules.
    List<Element> mvs = projectElement.selectNodes("WebModel/ModuleView");
    this.modules = new ArrayList();
    for (Element mv : mvs) {
      collectModules(mv, this.modules, new String[] { "HybridModule", "OperationModule", "ContentModule" });
    }

    // hybrid modules with a content page are handled as content modules
    for (Element module : this.modules)
    {
      if (module.getName().equals("ContentModule")) {
        this.contentModules.add(module.attributeValue("id"));
      } else if (module.getName().equals("HybridModule")) {
        if (!StringUtils.isBlank(module.attributeValue("contentPage")))
          this.contentModules.add(module.attributeValue("id"));
        else
          this.hybridModules.add(module.attributeValue("id"));
      } else if (module.getName().equals("OperationModule")) {
        this.operationModules.add(module.attributeValue("id"));
      }
    }
    // Indexing runs over the whole project, so elements inside module definitions are registered
    // too and can be found by getById when they are cloned.
    fillInfo(projectElement);
  }

  /**
   * Depth-first walk over child elements; each descendant is registered before its own children
   * are visited, while the element passed in is only checked for being a module instance and is
   * not registered itself.
   */
  private void fillInfo(Element element) {
    if (element.getName().equals("ModuleInstanceUnit")) {
      this.moduleInstanceUnits.add(element);
    }

    for (Iterator i = element.content().iterator(); i.hasNext(); ) {
      Object next = i.next();
      if ((next instanceof Element)) {
        Element child = (Element)next;
        registerElement(child);
        fillInfo(child);
      }
    }
  }

  /**
   * Protected so the cloners' postUpdate hooks can index freshly created elements. A layout unit
   * without unitId is filed under the empty key; apart from that, elements without an id are
   * ignored.
   */
  protected void registerElement(Element element) {
    if (element.getQualifiedName().equals("layout:Unit")) {
      this.layoutUnitMap.put(element.attributeValue("unitId", ""), element);
    }

    Attribute idAttribute = element.attribute("id");

    if (idAttribute == null) {
      return;
    }
    this.elementIdMap.put(idAttribute.getValue(), element);
    // Only Link, OKLink and KOLink elements are indexed by target; a link without a to attribute
    // is filed under a null key.
    if (LINK_TAGS.contains(element.getName()))
      this.incomingLinkMap.put(element.attributeValue("to"), element);
  }

  /**
   * Entry point of the expansion, to be called after construction. It prunes dangling instances,
   * expands content instances at once, expands hybrid instances only when expandHybridModules is
   * set, detaches the inlined module definitions, then syncs selection markers.
   */
  public void replaceModules()
    throws Exception
  {
    // drop module instances referencing missing modules and having no incoming links
    if (!this.moduleInstanceUnits.isEmpty()) {
      Iterator it = this.moduleInstanceUnits.iterator();
      while (it.hasNext()) {
        Element moduleInstanceUnit = (Element)it.next();

        // An instance is dropped only when both hold: its module id is unknown and nothing links
        // to it. A dangling instance that still has incoming links stays, and since its module id
        // is in none of the module sets it is left untouched.
        if ((getById(moduleInstanceUnit.attributeValue("moduleId")) == null) && (getIncomingLinksAllTypes(moduleInstanceUnit.attributeValue("id")).isEmpty()))
        {
          moduleInstanceUnit.detach();
          it.remove();
        }
      }
    }

    // Without any module definitions nothing is expanded, and the selection and protected-module
    // steps are skipped as well.
    if (this.modules.isEmpty()) {
      return;
    }

    Set<Element> hybridModuleInstanceUnits = new HashSet();
    Set<String> referencedHybridModules = new HashSet();

    // The set has no defined order; an instance detached by an earlier expansion, such as one
    // nested in a module definition, is skipped by the parent check in the replace methods.
    for (Element moduleInstanceUnit : this.moduleInstanceUnits) {
      String moduleId = moduleInstanceUnit.attributeValue("moduleId");
      if (this.contentModules.contains(moduleId)) {
        replaceContentModule(moduleInstanceUnit, new LinkedHashSet());
      } else if (this.hybridModules.contains(moduleId)) {
        hybridModuleInstanceUnits.add(moduleInstanceUnit);
        referencedHybridModules.add(moduleId);
      }
    }

    // Hybrid instances are expanded after all content instances, each starting with an empty
    // module path.
    if (this.expandHybridModules) {
      for (Element moduleInstanceUnit : hybridModuleInstanceUnits)
        replaceHybridModule(moduleInstanceUnit, new LinkedHashSet());
    }
    // Module definitions marked with bpm:activityInfo are always kept. Content modules are
    // removed; a hybrid module is removed when expanding, or when not expanding and no instance
    // refers to it; operation modules stay.
    for (Element module : this.modules) {
      if (!"true".equals(module.valueOf("@bpm:activityInfo"))) {
        String moduleId = module.attributeValue("id");
        if (this.contentModules.contains(moduleId)) {
          module.detach(); continue;
        }
        if ((!this.hybridModules.contains(moduleId)) || 
          ((!this.expandHybridModules) && (referencedHybridModules.contains(moduleId )))) continue;
        module.detach();
      }
    }

    // Selection is copied one way per pair: a selected module marks its instance, otherwise a
    // selected instance marks the module. Instances detached during expansion are still visited
    // because the set keeps them.
    for (Element moduleInstanceUnit : this.moduleInstanceUnits) {
      Element module = getById(moduleInstanceUnit.attributeValue("moduleId"));
      if (module == null)
        continue;
      if ("t".equals(module.attributeValue("_sel")))
        moduleInstanceUnit.addAttribute("_sel", "t");
      else if ("t".equals(moduleInstanceUnit.attributeValue("_sel"))) {
        module.addAttribute("_sel", "t");
      }
    }

    // One ProtectedModule element is appended directly under the project element per protected
    // instance id.
    if (this.expandHybridModules) {
      for (String id : this.protectedModuleinstances.keySet()) {
        String name = this.protectedModuleinstances.get(id);
        this.projectElement.addElement("ProtectedModule").addAttribute("id", id).addAttribute("name", name);
      }
    }
  }

  /**
   * Wrapper around _replaceContentModule that skips null or already detached instances, extends
   * the module path to detect recursion, and rethrows any failure with the module and instance
   * names attached.
   */
  private void replaceContentModule(Element moduleInstance, Set<String> usedModuleIds)
    throws Exception
  {
    if ((moduleInstance == null) || (moduleInstance.getParent() == null)) {
      return;
    }

    // Each expansion works on its own copy of the path, so only a module id already present on
    // the path from the top-level instance raises the recursion error.
    usedModuleIds = extendModulePath(usedModuleIds, moduleInstance.attributeValue("moduleId"));
    // The wrapping repeats at each nesting level, so a failure deep inside yields a chain of
    // causes from the outermost instance inward.
    try
    {
      _replaceContentModule(moduleInstance, usedModuleIds);
    } catch (Exception e) {
      Element module = getById(moduleInstance.attributeValue("moduleId", ""));
      String msg = "Unable to replace content module '" + getNameAndId(module) + "' for module instance unit '" + getNameAndId(moduleInstance) + "'";
      throw new Exception(msg, e);
    }
  }

  /**
   * A copy of the path with the module id added; a module id already on the path raises the
   * recursion error, a blank one is not added.
   */
  private static Set<String> extendModulePath(Set<String> usedModuleIds, String moduleId) throws Exception {
    // Copying keeps sibling expansions independent: adding B for one nested instance does not
    // change the path seen by the next sibling. Example: path A, B with moduleId A throws with the
    // message Recursion found in modules: A -> B -> A.
    Set<String> path = new LinkedHashSet<String>(usedModuleIds);
    if ((!StringUtils.isBlank(moduleId)) && (!path.add(moduleId)))
      throw new Exception("Recursion found in modules: " + StringUtils.join(path, " -> ") + " -> " + moduleId);
    return path;
  }

  /**
   * Inlines a content module, or the content page of a hybrid module, into the page that holds the
   * instance, turns the module's input and output collectors into rewired links and variables, and
   * detaches the instance. Clones are looked up afterwards by the instance id followed by the
   * original id.
   */
  private void _replaceContentModule(Element moduleInstance, Set<String> usedModuleIds) throws Exception {
    Element module = getById(moduleInstance.attributeValue("moduleId"));
    // Operation modules are never inlined into a page, and an unknown module id leaves the
    // instance in place.
    if ((module == null) || (module.getName().equals("OperationModule")))
    {
      return;
    }

    // Marks the module as handled with the same visited attribute that collectUnits and
    // getSingleUnit use to skip elements.
    module.addAttribute("visited", "true");
    String moduleId = module.attributeValue("id");

    ModuleInstanceInfo miuInfo = new ModuleInstanceInfo(moduleInstance);
    // The instance id is the prefix for every lookup among the clones, e.g. input collector ic1 of
    // instance miu1 is looked up as miu1ic1.
    String miuIdPrefix = miuInfo.id;

    // A selection on either the instance or its module marks the enclosing top-level page.
    boolean select = ("t".equals(moduleInstance.attributeValue("_sel"))) || ("t"
      .equals(module.attributeValue("_sel")));
    Element topLevelPage = getAncestorTopLevelPage(moduleInstance);
    if (select) {
      topLevelPage.addAttribute("_sel", "t");
    }

    // page is the nearest enclosing Page, MasterPage or ContentModule and receives cloned
    // sub-pages and alternatives; contentUnits is its ContentUnits child and receives the cloned
    // units.
    Element page = (Element)moduleInstance.selectSingleNode("ancestor::*[self::Page or self::MasterPage or self::ContentModule][1]");
    Element contentUnits = 
      (Element)page.selectSingleNode("ContentUnits");

    // expand nested module instances first
    Set<Element> units = new HashSet();
    // Nested instances are expanded inside the module definition before it is cloned, so the copy
    // already holds their inlined contents; the visited mark keeps them from being collected
    // again.
    collectUnits(module, "ModuleInstanceUnit", units);
    for (Element unit : units) {
      unit.addAttribute("visited", "true");
      if (isContentUnit(unit)) {
        replaceContentModule(unit, usedModuleIds);
      } else {
        // Non-content nested instances are expanded only when hybrid expansion is enabled;
        // otherwise they stay in the module and are copied as they are.
        if (!this.expandHybridModules) continue;
        replaceHybridModule(unit, usedModuleIds);
      }
    }

    // For a content module the module element itself is the source of clones; a hybrid module
    // supplies its content page instead.
    Element moduleContentPage = module;
    if (module.getName().equals("HybridModule")) {
      moduleContentPage = getById(module.attributeValue("contentPage"));
      if (moduleContentPage == null) {
        String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " references an invalid hybrid module.";
        // The error is recorded and the method returns before anything is cloned, so the instance
        // stays in the model.
        GenerationException exc = new GenerationException(msg, msg, null, new Exception());
        exc.setTargetId(miuIdPrefix);
        exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
        this.generationExceptions.add(exc);
        return;
      }
      // The content page's own Link children are removed from the definition, so they are not
      // copied into the page.
      for (Iterator it = moduleContentPage.elementIterator("Link"); it.hasNext(); )
      {
        Element link = (Element)it.next();
        link.detach();
      }
    }

    ValueConverter valueConverter = getValueConverter(miuIdPrefix, module);

    ElementCloner cloner = new ElementCloner(valueConverter, this.idConversionMap)
    {
      protected void postUpdate(Element newElement) {
        ModulesHelper.this.registerElement(newElement);
      }
    };
    // postUpdate registers each clone, so right after a clone call it is reachable by getById and,
    // for links, by its target.
    List<Element> elements = moduleContentPage.selectNodes("Variable|ConditionExpression");
    // Variables and condition expressions go to the top-level page, the units under ContentUnits
    // to the nearest container's ContentUnits, and sub-pages and alternatives to that container.
    for (Element elem : elements) {
      cloner.clone(elem, topLevelPage);
    }

    elements = moduleContentPage.selectNodes("ContentUnits/*");
    for (Element elem : elements) {
      cloner.clone(elem, contentUnits);
    }

    for (Iterator it = moduleContentPage.elementIterator("Page"); it.hasNext(); ) {
      Element pageElement = (Element)it.next();
      cloner.clone(pageElement, page);
    }

    for (Iterator it = moduleContentPage.elementIterator("Alternative"); it.hasNext(); ) {
      Element alternative = (Element)it.next();
      cloner.clone(alternative, page);
    }

    // replace each layout unit of the module instance with a copy of the module grid
    Element grid = (Element)moduleContentPage.selectSingleNode("layout:Grid");
    if (grid != null) {
      // Looks up the layout units whose unitId is this instance's id; when there are none, no grid
      // is copied.
      List<Element> unitList = (List)this.layoutUnitMap.getCollection(miuIdPrefix);
      if (unitList != null) {
        Element guNode = null;
        for (Element miuLayoutUnit : unitList) {
          Element parentCell = miuLayoutUnit.getParent();
          // Each layout unit gets its own copy of the grid, created under the unit's cell, tagged
          // with the module id and given prefixed sub unit ids, then detached so it is no longer
          // an extra child of the cell before it is passed to replace with the old unit.
          guNode = cloner.clone(grid, parentCell);
          guNode.addAttribute("_moduleId", moduleId);
          updateLayoutSubUnitIds(guNode, "link", miuInfo.id);
          updateLayoutSubUnitIds(guNode, "attribute", miuInfo.id);
          updateLayoutSubUnitIds(guNode, "field", miuInfo.id);

          guNode.detach();

          // Only attributes in the layout namespace, except unitId, move from the instance's
          // layout unit to the grid copy, together with its layout:LayoutParameter children, so
          // placement settings carry over.
          for (Iterator attributes = miuLayoutUnit.attributeIterator(); attributes.hasNext(); ) {
            Attribute attribute = (Attribute)attributes.next();
            if ((!attribute.getName().equals("unitId")) && (attribute.getQName().getNamespacePrefix().equals("layout")))
            {
              guNode.add((Attribute)attribute.clone());
            }
          }
          for (Iterator it = miuLayoutUnit.selectNodes("layout:LayoutParameter")
            .iterator(); 
            it.hasNext(); ) {
            Element element = (Element)it.next();

            guNode.add((Element)element.clone());
          }

          replace(miuLayoutUnit, guNode);
        }
      }
    }

    // A hybrid module used as content also brings its other pages, operation units, groups and
    // areas, placed beside the top-level page in its container.
    if (module.getName().equals("HybridModule")) {
      Element targetContainer = topLevelPage.getParent();

      cloneAllPages(module, targetContainer, cloner, miuInfo);

      cloneAllOperationUnits(module, targetContainer, cloner, miuInfo);

      cloneAllOperationGroups(module, targetContainer, cloner, miuInfo);

      cloneAllAreas(module, targetContainer, cloner, miuInfo);

      // redirect the cloned links pointing to the content page to the top level page
      String topLevelPageId = topLevelPage.attributeValue("id");
      // Links into the content page are found by its id and each is swapped for its clone through
      // the instance prefix, then filed under the top-level page id, e.g. link ln3 cloned for
      // instance miu1 is miu1ln3 and gets to set to the page.
      Collection<Element> oldLinks = getIncomingLinksAllTypes(moduleContentPage.attributeValue("id"));
      for (Element oldLink : oldLinks) {
        oldLink = getById(miuIdPrefix + oldLink.attributeValue("id"));
        oldLink.addAttribute("to", topLevelPageId);
        this.incomingLinkMap.put(topLevelPageId, oldLink);
      }
    }

    Set<Element> miuVariables = new HashSet();

    // Only one input collector is used: the first unvisited one found in the module's pages,
    // alternatives, areas and content units; then the id of its clone is looked up.
    Element inputCollector = getSingleUnit(module, "InputCollectorUnit", true);
    if (inputCollector != null) {
      inputCollector = getById(miuIdPrefix + inputCollector.attributeValue("id"));
    }
    Collection<Element> incomingLinks = getIncomingLinksAllTypes(moduleInstance.attributeValue("id"));

    // Incoming links with no input collector are reported; with a collector,
    // transformIncomingLinks runs even when no link arrives, and it removes the cloned collector
    // either way.
    if ((inputCollector == null) && (!incomingLinks.isEmpty())) {
      String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " has some incoming links even if the refereced module has no input collector.";
      GenerationException exc = new GenerationException(msg, msg, null, new Exception());
      exc.setTargetId(miuIdPrefix);
      exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
      this.generationExceptions.add(exc);
    }
    else if (inputCollector != null) {
      inputCollector.addAttribute("visited", "true");
      try
      {
        // Variables in the nearest container whose unitId names the cloned input collector; they
        // feed the new link parameters and, being added to miuVariables, lose unitId and parameter
        // at the end unless an output collector takes them over.
        List variables = page.selectNodes("Variable[string(@unitId) = '" + inputCollector.attributeValue("id", "") + "']");
        miuVariables.addAll(variables);
        transformIncomingLinks(inputCollector, incomingLinks, variables, topLevelPage, miuIdPrefix);
      } catch (Exception e) {
        throw new Exception("Unable to transform incoming links for: " + miuIdPrefix, e);
      }
    }

    // Cloned output collectors keyed by their cloned id, used to route outgoing links by codeRef.
    Map collectInMap = new HashMap();

    units = new HashSet();
    // Collectors come from the module definition, skipping visited ones, and are replaced by their
    // clones through the instance prefix; the clones are marked visited.
    collectUnits(module, "OutputCollectorUnit", units);
    Set<Element> outputCollectors = new HashSet();
    for (Iterator it = units.iterator(); it.hasNext(); ) {
      Element collector = (Element)it.next();
      collector = getById(miuIdPrefix + collector.attributeValue("id"));
      outputCollectors.add(collector);
      collectInMap.put(collector.attributeValue("id", ""), collector);
      collector.addAttribute("visited", "true");
    }
    List outgoingLinks = moduleInstance.selectNodes("Link");
    // Outgoing links without any output collector are reported; otherwise each collector is
    // handled, even when no link matches it.
    if ((outputCollectors.isEmpty()) && (!outgoingLinks.isEmpty())) {
      String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " has some outgoing links even if the referenced module has no output collectors.";
      GenerationException exc = new GenerationException(msg, msg, null, new Exception());
      exc.setTargetId(miuIdPrefix);
      exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
      this.generationExceptions.add(exc);
    } else {
      // Links whose collector cannot be resolved are reported inside getLinksByCollector and are
      // absent from the map.
      MultiValueMap collectorLinksMap = getLinksByCollector(collectInMap, outgoingLinks, miuIdPrefix);
      try
      {
        // Variables bound to the instance itself; unlike miuVariables this list is never narrowed,
        // and it is what transformOutgoingLinks receives.
        List variables = page.selectNodes("Variable[string(@unitId) = '" + miuIdPrefix + "']");
        miuVariables.addAll(variables);
        for (Element collector : outputCollectors) {
          Collection links = collectorLinksMap.getCollection(collector);
          // A collector with no outgoing link keeps the matching variables bound to it instead of
          // losing the binding.
          if ((links == null) || (links.isEmpty()))
          {
            // no outgoing links: bind the variables to the collector parameters
            Set paramIds = new HashSet();
            for (Iterator it = collector.elementIterator("OutputCollectorParameter"); it.hasNext(); ) {
              Element param = (Element)it.next();
              paramIds.add(param.attributeValue("id"));
            }
            for (Iterator varIterator = miuVariables.iterator(); varIterator.hasNext(); ) {
              Element variable = (Element)varIterator.next();
              // Example: prefix miu1, variable parameter p1 and collector parameter miu1p1: the
              // variable is rebound to the collector with parameter miu1p1 and removed from
              // miuVariables, so its binding survives the cleanup below.
              if (paramIds.contains(miuIdPrefix + variable.attributeValue("parameter", ""))) {
                variable.addAttribute("unitId", collector.attributeValue("id", ""));
                variable.addAttribute("parameter", miuIdPrefix + variable.attributeValue("parameter", ""));
                varIterator.remove();
              }
            }
          } else {
            transformOutgoingLinks(collector, links, variables, topLevelPage, miuIdPrefix);
          }
        }
      } catch (Exception e) { throw new Exception("Unable to transform outgoing links for: " + miuIdPrefix, e); }
    }
    // Variables still in miuVariables lose their binding to the instance or the input collector,
    // neither of which stays in the model after expansion.
    for (Element variable : miuVariables) {
      removeAttribute(variable, "unitId");
      removeAttribute(variable, "parameter");
    }
    // The instance is detached only on this full path; the early returns above leave it in the
    // model.
    moduleInstance.detach();
  }
  /**
   * Groups the outgoing links of an instance by the cloned output collector they leave from. With
   * exactly one collector every link goes to it whatever its codeRef; otherwise codeRef is matched
   * against the collector ids with the instance prefix, e.g. codeRef oc2 and prefix miu1 find
   * miu1oc2. An unmatched link is recorded as a GenerationException whose reason tells a blank
   * codeRef apart from an unknown one.
   */
  private MultiValueMap getLinksByCollector(Map<String, Element> collectorIdMap, List<Element> outgoingLinks, String miuIdPrefix) {
    MultiValueMap collectorLinksMap = new MultiValueMap();
    for (Iterator linksIterator = outgoingLinks.iterator(); linksIterator.hasNext(); ) {
      Element link = (Element)linksIterator.next();
      String codeRef = link.attributeValue("codeRef", "");
      Element collector = collectorIdMap.size() == 1 ? collectorIdMap
        .values().iterator().next() : 
        collectorIdMap.get(miuIdPrefix + codeRef);
      if (collector == null)
      {
        String reason;
        if (StringUtils.isBlank(codeRef))
          reason = "The link 'Collector Code' property is not specified.";
        else {
          reason = "Unable to find output collector '" + link.attributeValue("codeRef", "") + "' for link " + getNameAndId(link) + ".";
        }
        GenerationException exc = new GenerationException("The specified link code is invalid.", reason, null, new Exception());
        exc.setTargetId(link.attributeValue("id"));
        exc.setRootXPath("id('" + link.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
        this.generationExceptions.add(exc);
      } else {
        collectorLinksMap.put(collector, link);
      }
    }
    return collectorLinksMap;
  }
  /**
   * Rewires the links that point at an instance so they reach the cloned input collector's
   * targets. A plain Link from the same top-level page is rewritten in place by
   * mergeLinkParameters; an OKLink or KOLink, or a link from another page, is pointed at its own
   * copy of the collector added as an operation unit, which returns to the page through an OKLink
   * carrying the page variables.
   */
  private void transformIncomingLinks(Element collector, Collection<Element> incomingLinks, Collection<Element> variables, Element page, String miuIdPrefix) {
    // Read once before the loop; these are the collector's links to the units it feeds, shared by
    // every same-page merge.
    List collectorLinks = collector.selectNodes("Link");
    Set<String> createdOPCollectorsParams = new HashSet();
    Set<String> setOpCollectorParams = new HashSet();

    Set<Element> opColLinks = new HashSet();

    for (Element incomingLink : incomingLinks)
    {
      if ((!OP_LINK_TAGS.contains(incomingLink.getName())) && (page == getAncestorTopLevelPage(incomingLink))) {
        mergeLinkParameters(incomingLink, collectorLinks, variables, page, miuIdPrefix, true);
      } else {
        // links from operations or other pages go through a copy of the collector as an operation unit
        String linkId = incomingLink.attributeValue("id");
        Element opUnits = getOperationUnitsNode(page.getParent());
        Element opCollector = (Element)collector.clone();
        // The copy's ids, including those of nested links and parameters, get the incoming link id
        // as prefix and are registered, so each link's copy has its own ids, e.g. link ln7 turns
        // collector miu1ic1 into ln7miu1ic1.
        qualifyIds(opCollector, linkId);
        opUnits.add(opCollector);
        opCollector.addAttribute("fakeCollector", "true");
        String opColId = opCollector.attributeValue("id");
        incomingLink.addAttribute("to", opColId);

        for (Iterator it = incomingLink.elementIterator("LinkParameter"); it.hasNext(); ) {
          Element linkPar = (Element)it.next();
          Attribute target = linkPar.attribute("target");
          if (target != null) {
            // Targets are rewritten to the prefixed form, e.g. link ln7, prefix miu1 and target
            // icp1 give ln7miu1icp1, which is recorded as a parameter this link sets.
            String newId = linkId + miuIdPrefix + target.getValue();
            createdOPCollectorsParams.add(newId);
            target.setValue(newId);
          }
        }

        opColLinks.addAll(opCollector.selectNodes("Link"));
        List<Element> olps = opCollector.selectNodes("Link/LinkParameter");
        for (Element olp : olps) {
          Attribute source = olp.attribute("source");
          if (null != source) {
            // Sources on the copy's links get the link id as prefix too and are recorded as
            // parameters the copy reads; those that no incoming link sets are pruned after the
            // loop.
            String newId = linkId + source.getValue();
            source.setValue(newId);
            setOpCollectorParams.add(newId);
          }
        }

        // preserveForm is moved, not copied, from the incoming link to the new OKLink.
        Attribute preserveForm = incomingLink.attribute("preserveForm");

        Element okLink = opCollector.addElement("OKLink");
        // The OKLink id is the link id followed by the page id, so it differs for each incoming
        // link.
        okLink.addAttribute("id", linkId + page.attributeValue("id"));
        okLink.addAttribute("name", "OKLink to " + page.attributeValue("name", ""));
        okLink.addAttribute("to", page.attributeValue("id"));
        okLink.addAttribute("automaticCoupling", "true");
        okLink.addAttribute("_sel", opCollector.attributeValue("_sel", ""));
        if (null != preserveForm) {
          okLink.add((Attribute)preserveForm.detach());
        }
        // With page variables the coupling is explicit: one parameter per variable, reading linkId
        // plus the variable's parameter and writing the variable; parameter ids are built from the
        // element hash code.
        if (!variables.isEmpty()) {
          okLink.addAttribute("automaticCoupling", "false");

          for (Element variable : variables) {
            Element par = okLink.addElement("LinkParameter");
            par.addAttribute("id", "par" + par.hashCode());
            par.addAttribute("source", linkId + variable.attributeValue("parameter", ""));

            par.addAttribute("targetVariable", variable.attributeValue("id", ""));
          }
        }
        // Registering files the OKLink in incomingLinkMap under the page id.
        registerElement(okLink);
      }
    }

    // remove the couplings on collector parameters that are never set by an incoming link
    setOpCollectorParams.removeAll(createdOPCollectorsParams);

    // For each unset parameter, the matching parameters are removed from every copied link, and a
    // link left with no parameters switches to automatic coupling.
    for (String param : setOpCollectorParams)
      for (Element autocoLink : opColLinks) {
        List<Element> linkParams = autocoLink.selectNodes("LinkParameter");
        for (Element linkPar : linkParams) {
          if (param.equals(linkPar.attributeValue("source")))
            linkPar.detach();
        }
        if (autocoLink.elements("LinkParameter").isEmpty()) {
          autocoLink.addAttribute("automaticCoupling", "true");
        }
      }
    // The cloned collector is removed in every case; the merged links or the per-link copies take
    // its place.
    collector.detach();
  }
  /**
   * Rewires the outgoing links of one cloned output collector. Links whose target lies in the same
   * top-level page are merged into each link arriving at the collector; for any other link the
   * collector is moved into the container's operation units as a fake OKCollectorUnit that keeps
   * those links.
   */
  private void transformOutgoingLinks(Element collector, Collection<Element> outgoingLinks, Collection<Element> variables, Element page, String miuIdPrefix) {
    if ((outgoingLinks == null) || (outgoingLinks.isEmpty()))
      return;
    String collectorId = collector.attributeValue("id");
    Collection<Element> incomingLinks = getIncomingLinksAllTypes(collectorId);
    Set<Element> linksToMerge = new HashSet();

    for (Iterator it = outgoingLinks.iterator(); it.hasNext(); ) {
      Element link = (Element)it.next();
      // The target page is null when the target id is unknown or lies under no top-level page, so
      // such a link is handled as a cross-page link.
      Element targetElement = getById(link.attributeValue("to", ""));
      Element targetPage = getAncestorTopLevelPage(targetElement);

      if (page == targetPage) {
        linksToMerge.add(link);
        continue;
      }
      // The move happens at the first cross-page link; later links find the collector already
      // under OperationUnits.
      if (!isOperationUnit(collector)) {
        collector.detach();
        Element operationUnits = getOperationUnitsNode(page.getParent());
        operationUnits.add(collector);
        collector.setName("OKCollectorUnit");
        collector.addAttribute("fakeCollector", "true");
      }

      // Only links of type normal are renamed to OKLink, dropping their type and codeRef.
      if ("normal".equals(link.attributeValue("type"))) {
        link.setName("OKLink");
        removeAttribute(link, "type");
        removeAttribute(link, "codeRef");
      }
    }

    // When the collector serves both cases, each link into it is duplicated with fresh hash-based
    // ids; the copies are not registered, so the merge below changes only the originals while the
    // copies keep pointing at the operation collector.
    if ((isOperationUnit(collector)) && (!linksToMerge.isEmpty())) {
      for (Element incomingLink : incomingLinks) {
        Element parent = incomingLink.getParent();
        incomingLink = (Element)incomingLink.clone();
        incomingLink.addAttribute("id", "ln" + incomingLink.hashCode());
        for (Iterator it = incomingLink.elementIterator("LinkParameter"); it.hasNext(); ) {
          Element lp = (Element)it.next();
          lp.addAttribute("id", "par" + lp.hashCode());
        }
        parent.add(incomingLink);
      }
    }

    if (!linksToMerge.isEmpty()) {
      for (Element incomingLink : incomingLinks) {
        mergeLinkParameters(incomingLink, linksToMerge, variables, page, miuIdPrefix, false);
      }
    }

    // Cross-page links move under the operation collector with sources prefixed by the instance
    // id; a collector that stayed among the content units had only same-page links and is removed.
    if (isOperationUnit(collector)) {
      for (Element link : outgoingLinks) {
        if (!linksToMerge.contains(link)) {
          for (Iterator it = link.selectNodes("LinkParameter").iterator(); it.hasNext(); ) {
            Element linkPar = (Element)it.next();
            String source = linkPar.attributeValue("source");
            if (StringUtils.isBlank(source)) {
              continue;
            }

            linkPar.addAttribute("source", miuIdPrefix + source);
          }
          collector.add(link.detach());
        }
      }
    } else collector.detach();
  }
  /**
   * Rewrites one incoming link so it carries the parameters of the given collector links and
   * points at their targets. Its parameters are detached and indexed by collector parameter id;
   * for an input collector the target gets the instance prefix, e.g. icp1 becomes miu1icp1, while
   * for an output collector the stored key keeps its prefix and only the variable lookup strips
   * it.
   */
  private void mergeLinkParameters(Element incomingLink, Collection<Element> collectorLinks, Collection<Element> variables, Element page, String miuIdPrefix, boolean isInputCollector) {
    Set targetUnits = new HashSet();

    MultiValueMap variableMap = new MultiValueMap();
    for (Element variable : variables) {
      variableMap.put(variable.attributeValue("parameter", ""), variable);
    }

    MultiValueMap linkParMap = new MultiValueMap();

    List<Element> linkPars = incomingLink.selectNodes("LinkParameter");
    for (Element linkPar : linkPars) {
      String target = linkPar.attributeValue("target");
      if (isInputCollector) {
        target = miuIdPrefix + target;
        linkParMap.put(target, linkPar.detach());
      } else {
        linkParMap.put(target, linkPar.detach());
        target = StringUtils.remove(target, miuIdPrefix);
      }

      // Each variable bound to the parameter gets a new parameter on the link copying the value
      // into the variable; the detached original stays in linkParMap for the collector links
      // below.
      Collection<Element> vars = variableMap.getCollection(target);
      if ((vars == null) || (vars.isEmpty())) continue;
      for (Element var : vars) {
        Element canonicalLinkPar = incomingLink.addElement("LinkParameter");
        canonicalLinkPar.addAttribute("id", "par" + canonicalLinkPar.hashCode());
        canonicalLinkPar.addAttribute("source", linkPar.attributeValue("source", ""));

        canonicalLinkPar.addAttribute("targetVariable", var.attributeValue("id", ""));
      }
    }

    for (Element collectorLink : collectorLinks) {
      boolean addTargetUnits = false;
      for (Iterator it = collectorLink.elementIterator("LinkParameter"); it.hasNext(); ) {
        Element linkPar = (Element)it.next();
        if (linkPar.attribute("source") != null) {
          String source = linkPar.attributeValue("source");

          // On the output side the prefix is added to the collector link source before the lookup,
          // to match the keys stored above.
          if (!isInputCollector) source = miuIdPrefix + source;

          Collection<Element> links = linkParMap.getCollection(source);
          if (links != null) {
            for (Element link : links)
            {
              // Each matching value gets its own clone; a nonblank target on the collector
              // parameter becomes the new target, and a passing parameter targets the collector
              // parameter's id instead.
              Element newLinkPar = (Element)link.clone();
              newLinkPar.addAttribute("id", "par" + newLinkPar.hashCode());

              if (!StringUtils.isBlank(linkPar.attributeValue("target"))) {
                newLinkPar.addAttribute("target", linkPar.attributeValue("target"));
              }

              if ("true".equals(linkPar.attributeValue("passing"))) {
                newLinkPar.addAttribute("passing", linkPar.attributeValue("passing"));
                newLinkPar.addAttribute("target", linkPar.attributeValue("id"));
              }
              incomingLink.add(newLinkPar);
            }
            addTargetUnits = true;
          }
        } else {
          // A collector parameter without source is copied onto the link as it is.
          linkPar = (Element)linkPar.clone();
          linkPar.addAttribute("id", "par" + linkPar.hashCode());
          incomingLink.add(linkPar);
          addTargetUnits = true;
        }
      }

      // Targets are gathered only from collector links that contributed at least one parameter:
      // the space separated targetUnits when present, otherwise the single to value.
      if (addTargetUnits) {
        Attribute targetUnitsAtt = collectorLink.attribute("targetUnits");
        if (targetUnitsAtt != null)
          targetUnits.addAll(Arrays.asList(StringUtils.split(targetUnitsAtt.getValue(), " ")));
        else {
          targetUnits.add(collectorLink.attributeValue("to"));
        }
      }
    }

    // One target makes a direct link; zero or several make the link point at the page with the
    // targets listed in targetUnits, possibly empty, and flagged intraPageLink when the link
    // itself lies in that page.
    if (targetUnits.size() == 1) {
      incomingLink.addAttribute("to", (String)targetUnits.iterator().next());
    } else {
      incomingLink.addAttribute("to", page.attributeValue("id"));
      incomingLink.addAttribute("targetUnits", StringUtils.join(targetUnits, " "));
      if (page == getAncestorTopLevelPage(incomingLink)) {
        incomingLink.addAttribute("intraPageLink", "true");
      }
    }
    // Re-registering files the link under its new to value in incomingLinkMap.
    registerElement(incomingLink);
  }
  /**
   * Wrapper that mirrors replaceContentModule for hybrid instances: skips null or detached
   * instances, extends the module path and rethrows failures with the module and instance names.
   */
  private void replaceHybridModule(Element moduleInstance, Set<String> usedModuleIds) throws Exception {
    if ((moduleInstance == null) || (moduleInstance.getParent() == null)) {
      return;
    }

    usedModuleIds = extendModulePath(usedModuleIds, moduleInstance.attributeValue("moduleId"));
    try
    {
      _replaceHybridModule(moduleInstance, usedModuleIds);
    } catch (Exception e) {
      Element module = getById(moduleInstance.attributeValue("moduleId", ""));
      String msg = "Unable to replace hybrid module '" + getNameAndId(module) + "' for module instance unit '" + getNameAndId(moduleInstance) + "'";
      throw new Exception(msg, e);
    }
  }

  /**
   * Inlines a hybrid module next to its instance: pages, operation units, groups and areas are
   * cloned into the instance's grandparent, incoming links are pointed at the cloned input
   * collector, and outgoing links move onto the cloned OK and KO collectors. Default page, home
   * page and landmark references to the instance are redirected to the clones.
   */
  private void _replaceHybridModule(Element moduleInstance, Set<String> usedModuleIds)
    throws Exception
  {
    if ((moduleInstance == null) || (moduleInstance.getParent() == null)) {
      return;
    }
    Element module = getById(moduleInstance.attributeValue("moduleId"));
    if (module == null) {
      return;
    }

    module.addAttribute("visited", "true");

    boolean select = ("t".equals(moduleInstance.attributeValue("_sel"))) || ("t"
      .equals(module.attributeValue("_sel")));

    ModuleInstanceInfo miuInfo = new ModuleInstanceInfo(moduleInstance);
    String miuIdPrefix = miuInfo.id;

    // The instance counts as default or home page when its id is written in the nearest area's
    // defaultPage or the site view's homePage; both are redirected below.
    boolean isDefault = miuIdPrefix.equals(moduleInstance.valueOf("ancestor::Area[1]/@defaultPage"));
    boolean isHome = miuIdPrefix.equals(moduleInstance.valueOf("ancestor::SiteView/@homePage"));

    Element targetContainer = moduleInstance.getParent().getParent();
    // The instance's parent is searched first for the cloned collectors, before the container's
    // operation groups.
    Element targetOperationUnits = moduleInstance.getParent();
    if (miuInfo.isProtected) {
      this.protectedModuleinstances.put(miuInfo.id, miuInfo.name);
    }

    Set<Element> units = new HashSet();
    collectUnits(module, "ModuleInstanceUnit", units);
    for (Element unit : units) {
      unit.addAttribute("visited", "true");
      // Nested content instances are always expanded; other nested instances only when their
      // module is a hybrid module.
      if (isContentUnit(unit))
        replaceContentModule(unit, usedModuleIds);
      else {
        Element refModule = getById(unit.attributeValue("moduleId"));
        if ((refModule == null) || (!refModule.getName().equals("HybridModule")))
          continue;
        replaceHybridModule(unit, usedModuleIds);
      }
    }

    // replace the module instance id in the container landmarks with the module landmarks
    if (miuInfo.isLandmark)
    {
      // Example: container landmarks p1 miu1 p2, module landmarks a b and prefix miu1 give p1
      // miu1a miu1b p2; when miu1 is not in the list, the prefixed module landmarks are appended.
      String[] ids = StringUtils.split(targetContainer
        .attributeValue("landmarks", "")
        .trim());

      List newIds = new ArrayList();
      String moduleLandmarks = module.attributeValue("landmarks", "").trim();
      String[] temp = StringUtils.split(moduleLandmarks, " ");

      for (int i = 0; i < temp.length; i++) {
        temp[i] = (miuIdPrefix + temp[i]);
      }
      moduleLandmarks = StringUtils.join(temp, " ").trim();
      boolean landmarkFound = false;
      for (int i = 0; i < ids.length; i++) {
        if (miuIdPrefix.equals(ids[i])) {
          landmarkFound = true;
          if (!StringUtils.isBlank(moduleLandmarks))
            newIds.add(moduleLandmarks);
        }
        else {
          newIds.add(ids[i]);
        }
      }

      if (!landmarkFound) {
        newIds.add(moduleLandmarks);
      }
      targetContainer.addAttribute("landmarks", StringUtils.join(newIds, " "));
    }

    ValueConverter valueConverter = getValueConverter(miuIdPrefix, module);

    ElementCloner cloner = new ElementCloner(valueConverter, this.idConversionMap)
    {
      // Every cloned element is marked selected when the instance or its module is. A
      // protectedMiuId on a copy is set to this instance id when the instance is protected,
      // otherwise prefixed with it, e.g. miu2 inside unprotected miu1 becomes miu1miu2.
      protected void copyAttributes(Element source, Element target)
      {
        super.copyAttributes(source, target);
        if (select) {
          target.addAttribute("_sel", "t");
        }
        Attribute attribute = target.attribute("protectedMiuId");
        if (attribute != null)
          if (miuInfo.isProtected)
            attribute.setValue(miuInfo.id);
          else {
            attribute.setValue(miuInfo.id + attribute.getValue());
          }
      }

      protected void postUpdate(Element newElement)
      {
        ModulesHelper.this.registerElement(newElement);
      }
    };
    // The clones must be in the container before the collector lookups below search for them.
    cloneAllPages(module, targetContainer, cloner, miuInfo);

    cloneAllOperationUnits(module, targetContainer, cloner, miuInfo);

    cloneAllOperationGroups(module, targetContainer, cloner, miuInfo);

    cloneAllAreas(module, targetContainer, cloner, miuInfo);

    Collection<Element> incomingLinks = getIncomingLinksAllTypes(moduleInstance.attributeValue("id"));

    // The input collector is searched among operation groups, areas and operation units, not among
    // pages.
    Element inputCollector = getSingleUnit(module, "InputCollectorUnit", false);
    if (isDefault) {
      if (inputCollector == null) {
        String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " has been marked as default operation but the input collector of the referenced hybrid module is missing.";
        GenerationException exc = new GenerationException(msg, msg, null, new Exception());
        exc.setTargetId(miuIdPrefix);
        exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
        this.generationExceptions.add(exc);
      } else {
        Element parentArea = (Element)moduleInstance.selectSingleNode("ancestor::Area[1]");
        // The area's default page becomes the cloned input collector: the instance prefix followed
        // by the collector id.
        parentArea.addAttribute("defaultPage", miuIdPrefix + inputCollector.attributeValue("id", ""));
      }
    }

    if (isHome) {
      if (inputCollector == null) {
        String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " has been marked as home operation but the input collector of the referenced hybrid module is missing.";
        GenerationException exc = new GenerationException(msg, msg, null, new Exception());
        exc.setTargetId(miuIdPrefix);
        exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
        this.generationExceptions.add(exc);
      } else {
        Element parentSiteView = (Element)moduleInstance.selectSingleNode("ancestor::SiteView");
        parentSiteView.addAttribute("homePage", miuIdPrefix + inputCollector.attributeValue("id", ""));
      }
    }

    if ((!incomingLinks.isEmpty()) && (inputCollector == null)) {
      String msg = "The module instance unit '" + getNameAndId(moduleInstance) + "' has some incoming links but the referenced module has no input collector defined.";
      GenerationException exc = new GenerationException("Missing Input Collector", msg, null, new Exception());
      exc.setTargetId(miuIdPrefix);
      exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
      this.generationExceptions.add(exc);
    } else if ((inputCollector != null) && (!incomingLinks.isEmpty())) {
      String inputCollectorId = inputCollector.attributeValue("id", "");

      // redirect the incoming links to the cloned input collector
      for (Element link : incomingLinks) {
        // Each incoming link is aimed at the cloned input collector; ordinary parameters have dots
        // removed from their target, e.g. a.b becomes ab, while passing and keyword parameters
        // keep theirs.
        link.addAttribute("to", miuIdPrefix + inputCollectorId);
        List<Element> pars = link.selectNodes("LinkParameter");
        for (Element par : pars)
          if ((!"true".equals(par.attributeValue("passing"))) && 
            (!"true".equals(par.attributeValue("keyword"))))
          {
            par.addAttribute("target", StringUtils.remove(par.attributeValue("target", ""), '.'));
          }
      }
    }
    Set<Element> outCollectors = new HashSet();
    // OK and KO collectors of the definition are mapped, by original id, to their marked clones,
    // found under the instance's parent or else under an operation group of the container.
    collectUnits(module, "OKCollectorUnit|KOCollectorUnit", outCollectors);
    Map okColMap = new HashMap();
    Map koColMap = new HashMap();
    Map outColMap = new HashMap();
    for (Element col : outCollectors) {
      String coldId = miuIdPrefix + col.attributeValue("id", "");
      Element outCollector = (Element)targetOperationUnits.selectSingleNode(new StringBuilder().append("*[@id = '").append(coldId)
        .append("']").toString());
      if (outCollector == null) {
        outCollector = (Element)targetContainer.selectSingleNode(new StringBuilder().append("OperationGroup/OperationUnits/*[@id = '").append(coldId)
          .append("']").toString());
      }
      outCollector.addAttribute("visited", "true");
      if (outCollector.getName().equals("OKCollectorUnit"))
        okColMap.put(col.attributeValue("id", ""), outCollector);
      else {
        koColMap.put(col.attributeValue("id", ""), outCollector);
      }
      outColMap.put(col.attributeValue("id", ""), outCollector);
    }

    // move the outgoing links of the module instance to the matching cloned collectors
    List<Element> outgoingLinks = moduleInstance.selectNodes("OKLink|KOLink|Link");
    Element collector = null;
    for (Element link : outgoingLinks) {
      link.detach();
      String codeRef = link.attributeValue("codeRef", "");
      if (link.getName().equals("OKLink"))
        collector = okColMap.size() == 1 ? (Element)((Map.Entry)okColMap
          .entrySet().iterator().next()).getValue() : 
          (Element)okColMap.get(codeRef);
      else if (link.getName().equals("KOLink"))
        collector = koColMap.size() == 1 ? (Element)((Map.Entry)koColMap
          .entrySet().iterator().next()).getValue() : 
          (Element)koColMap.get(codeRef);
      else {
        collector = outColMap.size() == 1 ? (Element)((Map.Entry)outColMap
          .entrySet().iterator().next()).getValue() : 
          (Element)outColMap.get(codeRef);
      }
      if (collector == null) {
        String label = link.getName().equals("KOLink") ? "KOCOllector" : "OKCOllector";
        String reason = "";
        if (StringUtils.isBlank(codeRef))
          reason = "The link 'Collector Code' property is not specified.";
        else {
          reason = "Unable to find " + label + " '" + link.
            attributeValue("codeRef", "") + "' for link " + 
            getNameAndId(link) + ".";
        }
        GenerationException exc = new GenerationException("The specified link code is invalid.", reason, null, new Exception());
        exc.setTargetId(link.attributeValue("id", ""));
        exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
        this.generationExceptions.add(exc);
      }
      else {
        Attribute codeRefAtt = (Attribute)link.selectSingleNode("@codeRef");
        if (codeRefAtt != null) {
          link.remove(codeRefAtt);
        }
        collector.add(link);
        // Nonblank sources get the instance id as prefix, e.g. p1 becomes miu1p1.
        for (Iterator it = link.elementIterator("LinkParameter"); it.hasNext(); ) {
          Element linkPar = (Element)it.next();
          String source = linkPar.attributeValue("source", "");
          if (!StringUtils.isBlank(source))
            linkPar.addAttribute("source", miuIdPrefix + source);
        }
      }
    }
    if ((outCollectors.isEmpty()) && (!outgoingLinks.isEmpty())) {
      String msg = "The Module Instance unit " + getNameAndId(moduleInstance) + " has some outgoing links even if the referenced module has no output collectors.";
      GenerationException exc = new GenerationException(msg, msg, null, new Exception());
      exc.setTargetId(miuIdPrefix);
      exc.setRootXPath("id('" + moduleInstance.valueOf("ancestor::*[parent::WebModel]/@id") + "')");
      this.generationExceptions.add(exc);
    }
    moduleInstance.detach();
  }
  /** Prefixes the sub unit ids of the layout elements belonging to units cloned from the module. */
  private void updateLayoutSubUnitIds(Element grid, String name, String idPrefix) {
    // name selects both the element, e.g. layout:Link for link, and the attribute read from it.
    String xPath = ".//layout:" + StringUtils.capitalize(name);
    for (Iterator it = grid.selectNodes(xPath).iterator(); it.hasNext(); ) {
      Element el = (Element)it.next();
      String id = el.attributeValue(name);
      if ((id.startsWith(idPrefix)) || (StringUtils.isBlank(id))) {
        continue;
      }

      // An id is prefixed only when it starts with the enclosing layout unit's unitId stripped of
      // the prefix, e.g. prefix miu1, unit miu1u5 and link u5l2 give miu1u5l2; ids already
      // prefixed or blank are skipped.
      String unitId = StringUtils.removeStart(el.valueOf("ancestor::layout:Unit/@unitId"), idPrefix);
      if ((!id.startsWith(unitId)) || (StringUtils.isBlank(unitId))) {
        continue;
      }
      el.addAttribute(name, idPrefix + id);
    }
  }

  /**
   * Clones every page of the module except its content page, which is inlined separately, prefixes
   * the layout sub unit ids in each copy's grid, and applies the instance flags.
   */
  private void cloneAllPages(Element module, Element targetContainer, ElementCloner cloner, ModuleInstanceInfo miuInfo)
  {
    String contentPage = module.attributeValue("contentPage", "");
    for (Iterator it = module.elementIterator("Page"); it.hasNext(); ) {
      Element page = (Element)it.next();
      if (contentPage.equals(page.attributeValue("id")))
        continue;
      page = cloner.clone(page, targetContainer);
      Element grid = (Element)page.selectSingleNode("layout:Grid");
      if (grid != null) {
        updateLayoutSubUnitIds(grid, "link", miuInfo.id);
        updateLayoutSubUnitIds(grid, "attribute", miuInfo.id);
        updateLayoutSubUnitIds(grid, "field", miuInfo.id);
      }
      miuInfo.update(page); }
  }

  /**
   * The container's OperationUnits is created only when the module has operation units to copy.
   */
  private void cloneAllOperationUnits(Element module, Element targetContainer, ElementCloner cloner, ModuleInstanceInfo miuInfo)
  {
    List<Element> operationUnits = module.selectNodes("OperationUnits/*");
    if (operationUnits.isEmpty()) {
      return;
    }
    Element targetOperationUnits = getOperationUnitsNode(targetContainer);
    for (Element opUnit : operationUnits) {
      opUnit = cloner.clone(opUnit, targetOperationUnits);
      miuInfo.update(opUnit);
    }
  }

  private void cloneAllOperationGroups(Element module, Element targetContainer, ElementCloner cloner, ModuleInstanceInfo miuInfo)
  {
    for (Iterator it = module.elementIterator("OperationGroup"); it.hasNext(); ) {
      Element opGroup = (Element)it.next();
      opGroup = cloner.clone(opGroup, targetContainer);
      miuInfo.update(opGroup); }
  }

  private void cloneAllAreas(Element module, Element targetContainer, ElementCloner cloner, ModuleInstanceInfo miuInfo)
  {
    for (Iterator it = module.elementIterator("Area"); it.hasNext(); ) {
      Element area = (Element)it.next();
      area = cloner.clone(area, targetContainer);
      miuInfo.update(area); }
  }

  /**
   * Returns null for an unknown or null id.
   */
  private Element getById(String id)
  {
    return this.elementIdMap.get(id);
  }

  /**
   * Returns the collection held by incomingLinkMap, or a shared empty collection when no link
   * targets the id.
   */
  private Collection<Element> getIncomingLinksAllTypes(String id)
  {
    Collection links = (Collection)this.incomingLinkMap.get(id);
    if (links == null) {
      return CollectionUtils.EMPTY_COLLECTION;
    }
    return links;
  }

  /**
   * Reuses the container's OperationUnits child or creates one at the end of the container.
   */
  private Element getOperationUnitsNode(Element container)
  {
    Element operationUnits = (Element)container.selectSingleNode("OperationUnits");
    if (operationUnits == null) {
      operationUnits = container.addElement("OperationUnits");
    }
    return operationUnits;
  }

  /**
   * The top-level page is a Page directly under a SiteView, Area or HybridModule, or the nearest
   * ContentModule or MasterPage; nested pages are passed over. Null comes back for null input or
   * when the walk leaves the root without a match.
   */
  private Element getAncestorTopLevelPage(Element element)
  {
    if (element == null) {
      return null;
    }
    if (element.getName().equals("Page")) {
      String parentName = element.getParent().getName();
      if ((parentName.equals("SiteView")) || (parentName.equals("Area")) || (parentName.equals("HybridModule")))
      {
        return element;
      }
      return getAncestorTopLevelPage(element.getParent());
    }
    if ((element.getName().equals("ContentModule")) || (element
      .getName().equals("MasterPage")))
    {
      return element;
    }
    return getAncestorTopLevelPage(element.getParent());
  }

  /**
   * Content and operation units are told apart only by the name of their parent element.
   */
  private boolean isContentUnit(Element element)
  {
    if (element.selectSingleNode("parent::ContentUnits") != null) {
      return true;
    }
    return false;
  }

  private boolean isOperationUnit(Element element)
  {
    if (element.selectSingleNode("parent::OperationUnits") != null) {
      return true;
    }
    return false;
  }

  /**
   * Prefixes the id of the element and of each descendant that has one, registering each after its
   * children so the new ids are indexed; the old ids keep their entries in elementIdMap.
   */
  private void qualifyIds(Element element, String qualifier) {
    Attribute idAtt = element.attribute("id");
    if (idAtt != null) {
      idAtt.setValue(qualifier + idAtt.getValue());
    }

    for (Iterator it = element.elementIterator(); it.hasNext(); ) {
      qualifyIds((Element)it.next(), qualifier);
    }

    registerElement(element);
  }

  /**
   * Returns the list itself, so the caller also sees problems recorded by later calls.
   */
  public List<GenerationException> getGenerationExceptions()
  {
    return this.generationExceptions;
  }

  public Map<String, String> getIdConversionMap() {
    return this.idConversionMap;
  }

  /**
   * tagNames is an XPath step such as OKCollectorUnit|KOCollectorUnit. Matches come from direct
   * children and from nested pages, alternatives, groups, areas and unit containers, skipping
   * visited ones; inside a ContentUnits or OperationUnits element the search goes no deeper.
   */
  private void collectUnits(Element parent, String tagNames, Set<Element> units)
  {
    List list = parent.selectNodes(tagNames);
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      Element elem = (Element)it.next();
      if ("true".equals(elem.attributeValue("visited")))
        continue;
      units.add(elem);
    }

    if ((!parent.getName().equals("OperationUnits")) && (!parent
      .getName().equals("ContentUnits"))) {
      list = parent.selectNodes("Page|Alternative|OperationGroup|Area|ContentUnits|OperationUnits");
      for (Iterator it = list.iterator(); it.hasNext(); ) {
        Element child = (Element)it.next();
        collectUnits(child, tagNames, units);
      }
    }
  }

  /**
   * Depth-first search for the first unvisited element named tagName; content chooses whether
   * pages, alternatives, areas and content units, or operation groups, areas and operation units,
   * are searched.
   */
  private Element getSingleUnit(Element parent, String tagName, boolean content)
  {
    Iterator it;
    for (it = parent.elementIterator(tagName); it.hasNext(); ) {
      Element elem = (Element)it.next();
      if ("true".equals(elem.attributeValue("visited")))
        continue;
      return elem;
    }

    if ((!parent.getName().equals("OperationUnits")) && (!parent
      .getName().equals("ContentUnits"))) {
      String xpath = 
        content ? "Page|Alternative|Area|ContentUnits" : "OperationGroup|Area|OperationUnits";
      List list = parent.selectNodes(xpath);
      for (it = list.iterator(); it.hasNext(); ) {
        Element child = (Element)it.next();
        Element elem = getSingleUnit(child, tagName, content);
        if (elem != null) {
          return elem;
        }
      }
    }

    return null;
  }

  /**
   * Fills the link name sets once, when the class is loaded.
   */
  static
  {
    LINK_TAGS.add("Link");
    LINK_TAGS.add("OKLink");
    LINK_TAGS.add("KOLink");

    OP_LINK_TAGS.add("OKLink");
    OP_LINK_TAGS.add("KOLink");
  }
}
