/*
 * Builds, for one page, a forest of InitTreeNode trees that records which units are initialized
 * and along which links. getInitTrees seeds trees from the page's units in a fixed order: access
 * units, history units, context-free units that are not history units, then multi-condition units.
 * Within the access and context-free groups, module instance units are moved to the front. Each
 * seed is expanded depth-first by computeInitTreeNodes, which follows Link elements. The history,
 * context-free and multi-condition tests run a Groovy script from each unit definition; the script
 * is compiled once per unit name and kept in the WRCache.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.WRCache;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class InitTreeProcessor {

	private Element page;
	private List<Element> pageUnits;
	private WRCache wr;
	private GroovyTemplate baseTemplate;
	private Binding binding;
	
	public InitTreeProcessor( 
			Element page, 
			List<Element> pageUnits,
			WRCache wr,
			GroovyTemplate baseTemplate,
			Binding binding) {
		this.page = page;
		this.pageUnits = pageUnits;
		this.wr = wr;
		this.baseTemplate = baseTemplate;
		this.binding = binding;
	}

	public List<InitTreeNode> getInitTrees() {
		// A placeholder whose children become the returned list. The root itself is never
		// returned.
		InitTreeNode root = new InitTreeNode();
		List<Element> accessUnits = new ArrayList<Element>();
		for(Element unit : pageUnits) {
			if (isAccessUnit(unit)) {
				if (unit.getName().equals("ModuleInstanceUnit")) {
					// Inserting at index 0 puts module instance units ahead of the others, so
					// several of them end up in reverse order of appearance.
					accessUnits.add(0, unit);
				} else {
					accessUnits.add(unit);
				}
			}
		}
		for(Element unit : accessUnits) {
			// Each seed starts with an empty visited set, so a unit reachable from several seeds
			// appears in several trees.
			computeInitTreeNodes(unit, new HashSet<String>(), null, false, root); // add nodes for access units;
		}
		for(Element unit : pageUnits) { // add nodes for history units;
			if (isHistoryUnit(unit)) {
				computeInitTreeNodes(unit, new HashSet<String>(), null, false, root);
			}
		}
		List<Element> contextFreeUnit = new ArrayList<Element>();
		for(Element unit : pageUnits) {
			if (isContextFreeUnit(unit)) {
				if (!isHistoryUnit(unit)) {
					if (unit.getName().equals("ModuleInstanceUnit")) {
						contextFreeUnit.add(0, unit);
					} else {
						contextFreeUnit.add(unit);
					}
				}
			}
		}
		for(Element unit : contextFreeUnit) {
			computeInitTreeNodes(unit, new HashSet<String>(), null, false, root); // add nodes for context free units; the visited Units set is empty.
		}
		for(Element unit : pageUnits) { // add nodes for multi condition units;
			if (isMultiConditionUnit(unit)) {
				// Only these seeds pass true, which lets a multi-condition unit at the root expand
				// its links. Everywhere else such units become leaves.
				computeInitTreeNodes(unit, new HashSet<String>(), null, true, root); // the visited Units set is empty.
			}
		}
		return root.getNodes();
	}
	
	private boolean isAccessUnit(Element unit) {
		return WebModelUtils.isAccessUnit(unit, wr);
	}
	
	private boolean isContentUnit(Element unit) {
		return WebModelUtils.isContentUnit(unit);
	}
	
	private boolean isOperationUnit(Element unit) {
		return WebModelUtils.isOperationUnit(unit);
	}
	
	private boolean isHistoryUnit(Element unit) {
		return testUnitCondition("HistoryUnit", unit);
	}
	
	private boolean isContextFreeUnit(Element unit) {
		return testUnitCondition("ContextFreeUnit", unit);
	}
	
	private boolean isMultiConditionUnit(Element unit) {
		return testUnitCondition("MultiConditionUnit", unit);
	}
	
	private boolean testUnitCondition(final String name, Element unit) {
		// Fetched from the WRCache under a per-condition key such as "HistoryUnitScripts" and
		// created empty by the initializer. Entries are keyed by unit element name, so all units
		// of one kind share a script.
		Map<String, Object> conditionScripts = wr.getObject(name + "Scripts", new WRCache.Init<Map<String, Object>>() {
			
			@Override
			public Map<String, Object> initValue() throws Exception {
				return new HashMap<String, Object>();
			}
		} );
		Object script = conditionScripts.get(unit.getName());
		// ObjectUtils.NULL marks a unit kind already found to have no usable script, so its
		// definition is not read again.
		if (script == ObjectUtils.NULL)
			return false;
		if (script instanceof Class) {
			Map<String, Object> tempVars = new HashMap<String, Object>();
			tempVars.put("unit", unit);
			return WebModelUtils.executeBooleanScript(false, (Class<?>) script, tempVars, baseTemplate, binding);
		} else {
			// lazy evaluation of the condition script that gets executed only if necessary;
			// then, the evaluation only happens only if useful according to the cache strategy
			conditionScripts.put(unit.getName(), ObjectUtils.NULL);
			// The NULL marker is stored before this try. Any early return or TransformException
			// below therefore leaves the kind marked as having no script, and only a parsed script
			// replaces the marker.
			try {
				Element unitDef = UnitUtils.getUnitDefinition(unit, wr);
				if (unitDef == null)
					return false;
				Element scriptElem = unitDef.element("Is" + name);
				if (scriptElem == null)
					return false;
				String scriptText = scriptElem.getText();
				if (StringUtils.isBlank(scriptText))
					return false;
				Class<?> scriptClass = WebModelUtils.parseScript(scriptText);
				if (scriptClass == null)
					return false;
				// Replacing the marker with the compiled class lets later calls skip parsing and
				// only execute the script.
				conditionScripts.put(unit.getName(), scriptClass);
				Map<String, Object> tempVars = new HashMap<String, Object>();
				tempVars.put("unit", unit);
				return WebModelUtils.executeBooleanScript(false, scriptClass, tempVars, baseTemplate, binding);
			} catch (TransformException e) {
				return false;
			}
		}
	}

	/**
	 * @param includeMultiCondition include the multi condition units as nodes
	 */
	private final void computeInitTreeNodes(
			Element unit,
			Set<String> visitedUnits,
			String fromLink,
			boolean includeMultiCondition,
			InitTreeNode parent) {
		String unitId = unit.attributeValue("id", "");
		// Only content units whose top-level page is this page, and any SetUnit, get a node. Other
		// targets are dropped, together with everything beyond them.
		if ((isContentUnit(unit) && WebModelUtils.getAncestorTopLevelPage(unit) == page) || ("SetUnit").equals(unit.getName())) {
			InitTreeNode node = new InitTreeNode(unitId, fromLink);
			parent.add(node);
			
			if (isAccessUnit(unit)) {
				Set<String> accessLinks = new HashSet<String>();
				// Incoming links from other pages, except transport links, count as access links.
				// They are stored space-separated in no fixed order.
				for (Element incomingLink : WebModelUtils.getIncomingLinksAllTypes(unit, wr)) {
					if ((WebModelUtils.getAncestorTopLevelPage(incomingLink.getParent()) != page) && !"transport".equals(incomingLink.attributeValue("type")))  {
						accessLinks.add(incomingLink.valueOf("@id"));
					}
				}
				node.setAccessLinks(StringUtils.join(accessLinks, " "));
			}

			// A unit already on the current path still gets a node but is not expanded again,
			// which stops cycles. Because this return comes before the type is set, a repeated get
			// or set unit keeps a null type.
			if ((fromLink != null) && visitedUnits.contains(unitId)) {
				return;
			}

			if (("GetUnit").equals(unit.getName())) {
				node.setContextParameters(unit.attributeValue("contextParameters", ""));
				node.setType("get");
			} else if (("SetUnit").equals(unit.getName())) {
				node.setContextParameters(unit.attributeValue("contextParameters", ""));
				node.setType("set");
			}
			
			// A multi-condition unit reached from another unit stays a leaf. Its links are
			// expanded only when it is a seed in the last phase of getInitTrees.
			if (!includeMultiCondition && isMultiConditionUnit(unit)) {
				return;
			}

			for (@SuppressWarnings("unchecked") Iterator<Element> i = unit.elementIterator("Link"); i.hasNext();) {
				Element link = i.next();
				String linkId = link.attributeValue("id", "");
				String linkType = link.attributeValue("type", "");
				String linkTo = link.attributeValue("to", "");
				Element target = WebModelUtils.getById(linkTo, wr);

				String targetUnits = link.attributeValue("targetUnits", "");
				// Links between alternative pages are not followed. Otherwise a target under some
				// top-level page, or a SetUnit, is expanded, and a non-blank targetUnits replaces
				// the link target with each listed unit id.
				if (!WebModelUtils.connectsAlternativePages(link, wr) && 
						((WebModelUtils.getAncestorTopLevelPage(target) != null) ||
								(target != null && ("SetUnit").equals(target.getName())))) {
					if (StringUtils.isBlank(targetUnits)) {
						computeInitTreeNodes(target, addToCopy(visitedUnits, unit), linkId, false, node);
					} else {
						for (String targetUnitId : StringUtils.split(targetUnits)) {
							Element targetUnit = WebModelUtils.getById(targetUnitId, wr);
							if (targetUnit != null) {
								computeInitTreeNodes(targetUnit, addToCopy(visitedUnits, unit), linkId, false, node);
							}
						}
					}
				} else if (linkType.equals("transport") && isOperationUnit(target)) {
					// A transport link into an operation unit becomes a leaf named by the link's
					// target id, and that leaf is not expanded further.
					InitTreeNode childNode = new InitTreeNode(linkTo, linkId);
					node.add(childNode);
				}
			}
		}
	}

	/**
	 * Copies instead of mutating, so the caller's set, which sibling branches share, stays
	 * unchanged and each branch sees only its own ancestors.
	 */
	private HashSet<String> addToCopy(Set<String> visitedUnits, Element unit) {
		HashSet<String> set = new HashSet<String>(visitedUnits);
		set.add(unit.attributeValue("id", ""));
		return set;
	}
}
