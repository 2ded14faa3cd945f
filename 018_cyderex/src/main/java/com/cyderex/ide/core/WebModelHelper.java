/*
 * Static queries over the in-memory web model. Most of them walk parent links upward from an
 * element until a type test or attribute matches; the rest run XPath downward from the element or
 * across its document. The top-level page walk feeds getTopLevelAbstractPage,
 * getTopLevelGenericPage, the variable lookups and the condition lookup, so any change to what
 * counts as top level reaches all of them. Null input gives null or an empty list, except in the
 * two descendant selectors, which dereference their argument.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Web model questions of the IDE: the top-level view, page and module of an element, its master
 * page, the variables and conditions it can use, incoming links, inherited link visibility and
 * default pages. The generator answers the same questions on the plain XML in
 * {@code generator.helpers.WebModelUtils}; the answers here follow it.
 */
public final class WebModelHelper {

	/**
	 * The parents that make a page a top-level page.
	 */
	private static final Set<String> TOPLEVEL_PAGE_CONTAINERS_NAMES = new HashSet<String>(Arrays.asList("Area",
			"SiteView", "HybridModule"));

	private WebModelHelper() {
	}

	/**
	 * The site view, module view or service view that holds the element (or the element itself).
	 */
	public static IWebMLElement getTopLevelWebView(IMFElement element) {
		// The walk ends when getParentElement returns null at the top of the model, so elements
		// outside any view give null.
		for (IMFElement elem = element; elem != null; elem = elem.getParentElement()) {
			if (elem instanceof ISiteView || elem instanceof IModuleView || elem instanceof IServiceView) {
				return (IWebMLElement) elem;
			}
		}
		return null;
	}

	/**
	 * Whether the element is the web model or lies in it.
	 */
	public static boolean isWebModelDescendantOrSelf(IMFElement element) {
		for (IMFElement elem = element; elem != null; elem = elem.getParentElement()) {
			if (elem instanceof IWebModel) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The top-level page that holds the element (or the element itself): a page whose parent is a
	 * site view, an area or a hybrid module; a content module and a master page are top level
	 * themselves.
	 */
	public static IAbstractPage getTopLevelAbstractPageWithoutContentPageTest(IMFElement element) {
		// A page counts as top level by its parent's element name, not by the parent's type. For
		// example, a unit in Page P1 under an Alternative under Page P0 under a SiteView: P1's
		// parent is named Alternative, so the walk climbs on until it reaches P0, whose parent is
		// SiteView.
		for (IMFElement elem = element; elem != null; elem = elem.getParentElement()) {
			if (elem instanceof IPage) {
				IMFElement parent = elem.getParentElement();
				if (parent != null && TOPLEVEL_PAGE_CONTAINERS_NAMES.contains(parent.getQName().getName())) {
					return (IAbstractPage) elem;
				}
			} else if (elem instanceof IContentModule || elem instanceof IMasterPage) {
				return (IAbstractPage) elem;
			}
		}
		return null;
	}

	/**
	 * As {@link #getTopLevelAbstractPageWithoutContentPageTest(IMFElement)}, but the content page
	 * of a hybrid module stands for the module: its result is the module.
	 */
	public static IAbstractPage getTopLevelAbstractPage(IMFElement element) {
		IAbstractPage page = getTopLevelAbstractPageWithoutContentPageTest(element);
		// isContentPage is tested on the page the walk found, and only a content page whose direct
		// parent is a hybrid module is swapped for that module.
		if (page instanceof IPage && ((IPage) page).isContentPage()) {
			IMFElement module = page.getParentElement();
			if (module instanceof IHybridModule) {
				return (IAbstractPage) module;
			}
		}
		return page;
	}

	/**
	 * The top-level page or master page that holds the element.
	 */
	public static IGenericPage getTopLevelGenericPage(IMFElement element) {
		IAbstractPage page = getTopLevelAbstractPageWithoutContentPageTest(element);
		// A content module found by the walk gives null here, because the walk does not climb any
		// further to find a generic page.
		return page instanceof IGenericPage ? (IGenericPage) page : null;
	}

	/**
	 * The content, operation or hybrid module that holds the element.
	 */
	public static IGenericModule getParentModule(IMFElement element) {
		// The walk starts at the parent, so a module passed in is not its own result; the closest
		// enclosing module wins.
		for (IMFElement elem = element != null ? element.getParentElement() : null; elem != null; elem = elem
				.getParentElement()) {
			if (elem instanceof IGenericModule) {
				return (IGenericModule) elem;
			}
		}
		return null;
	}

	/**
	 * The master page that applies to the element: the closest ancestor's master page child, the
	 * master page its masterPage attribute names, or the master page of a hybrid module one of its
	 * module instance units uses. ignoreMasterPage="true" on the way gives none.
	 */
	public static IMasterPage getMasterPage(IMFElement element) {
		// The element's own flag is checked before the walk, and each ancestor's flag is checked
		// as the walk reaches it. A flag therefore stops the search only at ancestors reached
		// before a master page is found.
		if (element == null || "true".equals(element.valueOf("@ignoreMasterPage"))) {
			return null;
		}
		for (IMFElement elem = element.getParentElement(); elem != null; elem = elem.getParentElement()) {
			if ("true".equals(elem.valueOf("@ignoreMasterPage"))) {
				return null;
			}
			// A MasterPage child takes precedence over the masterPage attribute; the instanceof
			// test below rejects a null or non-master lookup result.
			IMFElement mp = elem.selectSingleElement("MasterPage");
			if (mp == null) {
				mp = elem.getElementById(elem.valueOf("@masterPage"));
			}
			if (mp instanceof IMasterPage) {
				return (IMasterPage) mp;
			}
			// Each ancestor gets a fresh visited set, so its chain of module instances is searched
			// independently of the others.
			mp = getModuleMasterPage(elem, new HashSet<IMFElement>());
			if (mp != null) {
				return (IMasterPage) mp;
			}
		}
		return null;
	}

	/**
	 * Depth-first search: the element's own MasterPage child first, then each ModuleInstanceUnit
	 * in document order whose moduleId resolves to a hybrid module, recursing into that module.
	 * The visited set ends cycles: two hybrid modules that instantiate each other give null on the
	 * second visit.
	 */
	private static IMasterPage getModuleMasterPage(IMFElement elem, Set<IMFElement> visited) {
		if (!visited.add(elem)) {
			return null;
		}
		IMFElement mp = elem.selectSingleElement("MasterPage");
		if (mp instanceof IMasterPage) {
			return (IMasterPage) mp;
		}
		for (IMFElement unit : elem.selectElements("OperationUnits/ModuleInstanceUnit")) {
			// Units whose module is missing or is not a hybrid module are skipped.
			IMFElement module = unit.getElementById(unit.valueOf("@moduleId"));
			if (module instanceof IHybridModule) {
				IMasterPage found = getModuleMasterPage(module, visited);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The link visibility policy the element inherits: that of the closest ancestor that sets one
	 * ("" when none does).
	 */
	public static String getLinkVisibilityPolicy(IMFElement element) {
		// The walk starts at the parent, so the element's own linkVisibilityPolicy is not
		// consulted.
		for (IMFElement elem = element != null ? element.getParentElement() : null; elem != null; elem = elem
				.getParentElement()) {
			String policy = elem.valueOf("@linkVisibilityPolicy");
			// An empty value counts as unset, and the walk goes on upward.
			if (!policy.equals("")) {
				return policy;
			}
		}
		return "";
	}

	/**
	 * The variables of the top-level page of the element.
	 */
	public static List<IVariable> getAvailableVariables(IMFElement element) {
		return getAvailableVariables(element, false);
	}

	/**
	 * The variables of the top-level page of the element. For a link target, a hybrid module
	 * offers the variables of its content page.
	 */
	public static List<IVariable> getAvailableVariables(IMFElement element, boolean linkTarget) {
		// A fresh list is built on every call, so callers can change it without touching the
		// page's variable list.
		List<IVariable> result = new ArrayList<IVariable>();
		if (element == null) {
			return result;
		}
		IAbstractPage page;
		if (linkTarget && element instanceof IHybridModule) {
			// getContentPage can return null, and then the list stays empty.
			page = getContentPage((IHybridModule) element);
		} else {
			page = getTopLevelAbstractPageWithoutContentPageTest(element);
		}
		if (page != null) {
			result.addAll(page.getVariableList());
		}
		return result;
	}

	private static IPage getContentPage(IHybridModule module) {
		String contentPageId = module.valueOf("@contentPage");
		// A blank contentPage gives null without running a query.
		if (StringUtils.isBlank(contentPageId)) {
			return null;
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("id", contentPageId);
		// The id is passed as the XPath variable $id rather than joined into the expression, so
		// quotes in it cannot break the query; .// searches the module at any depth.
		return module.selectSingleElement(".//Page[string(@id) = $id]", vars);
	}

	/**
	 * The boolean variables of the top-level page of the element (they serve as conditions).
	 */
	public static List<IVariable> getAvailableBooleanVariables(IMFElement element) {
		List<IVariable> result = new ArrayList<IVariable>();
		for (IVariable var : getAvailableVariables(element)) {
			// The match is an exact string comparison, so a type such as "Boolean" is not
			// included.
			if ("boolean".equals(var.valueOf("@type"))) {
				result.add(var);
			}
		}
		return result;
	}

	/**
	 * The conditions the element can use: those of the project, then those of its top-level page.
	 */
	public static List<IConditionExpression> getAvailableConditionExpressions(IMFElement element) {
		List<IConditionExpression> result = new ArrayList<IConditionExpression>();
		if (element == null) {
			return result;
		}
		// Project-wide conditions are added first and page conditions after them. The cast assumes
		// the element is an IWebMLElement that belongs to a web project.
		result.addAll(((IWebMLElement) element).getWebProject().getWebModel().getConditionExpressionList());
		IAbstractPage page = getTopLevelAbstractPageWithoutContentPageTest(element);
		if (page != null) {
			result.addAll(page.getConditionExpressionList());
		}
		return result;
	}

	/**
	 * The links of the chosen kinds that lead to the element.
	 */
	public static List<IGenericLink> getIncomingLinks(IMFElement element, boolean links, boolean okLinks,
			boolean koLinks) {
		List<IGenericLink> result = new ArrayList<IGenericLink>();
		String id = element != null ? element.valueOf("@id") : "";
		// An element without an id cannot be the target of a link, so it has no incoming links.
		if (id.equals("")) {
			return result;
		}
		List<String> names = new ArrayList<String>();
		if (links) {
			names.add("self::Link");
		}
		if (okLinks) {
			names.add("self::OKLink");
		}
		if (koLinks) {
			names.add("self::KOLink");
		}
		// With all three kinds false the predicate would start with an empty "()", which is not
		// valid XPath, so the method returns early.
		if (names.isEmpty()) {
			return result;
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("id", id);
		result.addAll(element.<IGenericLink> selectElements("//*[(" + StringUtils.join(names, " or ")
				+ ") and @to = $id]", vars));
		return result;
	}

	/**
	 * The names of the unit's input (input true) or output parameters, as its type's templates
	 * give them; none if they cannot be computed (the error is logged).
	 */
	public static List<String> getParameterNames(IUnit unit, String projectDir, boolean input) {
		List<String> names = new ArrayList<String>();
		try {
			Element parameters = input ? LinkHelper.getUnitInputParameters(unit, projectDir)
					: LinkHelper.getUnitOutputParameters(unit, projectDir);
			// The path follows the direction, so the returned element must hold InputParameters or
			// OutputParameters to match.
			for (Object parameter : parameters.selectNodes(input ? "InputParameters/InputParameter"
					: "OutputParameters/OutputParameter")) {
				// A parameter without a name attribute adds an empty string rather than being
				// skipped.
				names.add(((Element) parameter).attributeValue("name", ""));
			}
		} catch (Exception e) {
			WRUIStartupPlugin.logException(e, "Unable to compute the parameters of " + unit.valueOf("@id"), "com.cyderex.ide.core");
		}
		return names;
	}

	/**
	 * The links of all kinds that lead to the element or to an element inside it.
	 */
	public static List<IMFElement> getAllIncomingLinksRecursively(IMFElement element) {
		List<IMFElement> result = new ArrayList<IMFElement>();
		if (element == null) {
			return result;
		}
		result.addAll(getIncomingLinks(element, true, true, true));
		// Descendants without an id are left out by the query. Each link targets a single id, so a
		// link appears once unless ids repeat.
		for (IMFElement descendant : element.selectElements(".//*[@id]")) {
			result.addAll(getIncomingLinks(descendant, true, true, true));
		}
		return result;
	}

	/**
	 * The content units inside the element, at any depth.
	 */
	public static List<IContentUnit> getDescendantContentUnits(IMFElement element) {
		// Any child of any ContentUnits element below counts, including units in nested pages and
		// alternatives.
		return element.selectElements(".//ContentUnits/*");
	}

	/**
	 * The top-level pages inside the element, at any depth.
	 */
	public static List<IPage> getDescendantTopLevelPages(IMFElement element) {
		// Uses the same parent names as TOPLEVEL_PAGE_CONTAINERS_NAMES, so this query and the
		// upward walk agree on what is top level.
		return element.selectElements(".//Page[parent::SiteView or parent::Area or parent::HybridModule]");
	}

	/**
	 * The default page of the area, following the default areas down when the area names no page.
	 */
	public static IPage getDefaultPageRecursively(IArea area) {
		Set<IArea> visited = new HashSet<IArea>();
		// The visited set ends the loop when defaultArea references form a cycle: A to B to A
		// gives null after both areas are checked. A defaultPage that does not resolve to a page
		// moves the search on to the default area.
		for (IArea current = area; current != null && visited.add(current);) {
			IMFElement page = current.getElementById(current.valueOf("@defaultPage"));
			if (page instanceof IPage) {
				return (IPage) page;
			}
			IMFElement sub = current.getElementById(current.valueOf("@defaultArea"));
			current = sub instanceof IArea ? (IArea) sub : null;
		}
		return null;
	}

	/**
	 * The default operation of the area, following the default areas down when the area names
	 * none.
	 */
	public static IOperationUnit getDefaultOperationRecursively(IArea area) {
		Set<IArea> visited = new HashSet<IArea>();
		// The same walk as getDefaultPageRecursively, but keyed on defaultOperation.
		for (IArea current = area; current != null && visited.add(current);) {
			IMFElement op = current.getElementById(current.valueOf("@defaultOperation"));
			if (op instanceof IOperationUnit) {
				return (IOperationUnit) op;
			}
			IMFElement sub = current.getElementById(current.valueOf("@defaultArea"));
			current = sub instanceof IArea ? (IArea) sub : null;
		}
		return null;
	}

	/**
	 * The id references in an attribute value: the tokens between the separator characters,
	 * without the excluded words (aggregate functions and the like).
	 */
	public static List<String> getIdRefList(String value, String separatorChars, String[] excluded) {
		List<String> ids = new ArrayList<String>();
		if (StringUtils.isBlank(value)) {
			return ids;
		}
		// A null excluded array means nothing is excluded.
		Collection<String> skip = excluded != null ? Arrays.asList(excluded) : Collections.<String> emptyList();
		// StringUtils.split treats runs of separators as one. For example, "a, count b" with
		// separators ", " and excluded {"count"} gives [a, b].
		for (String token : StringUtils.split(value, separatorChars)) {
			if (!token.equals("") && !skip.contains(token)) {
				ids.add(token);
			}
		}
		return ids;
	}
}
