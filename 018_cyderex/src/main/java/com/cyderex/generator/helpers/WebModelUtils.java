/*
 * Static helpers the generator uses to query a dom4j web model. They look elements up by id,
 * classify them as pages, content units or operation units by their parent element, and walk the
 * links between them. Almost every method takes a WRCache, which supplies precomputed collections
 * through getRequired under fixed keys such as "allAreas" or "incomingLinks". Derived results come
 * back through getObject-style calls that take a key name, a key object and an Init whose
 * initValue builds the value. Unit and validation-rule parameters are obtained by rendering Groovy
 * templates and parsing their output as XML, and link matching and preservation analysis build on
 * those results. Ids of expanded elements carry a context suffix from getElementContext, and a few
 * methods add scroll and sort Link elements to the model in place.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.WRCache;
import com.cyderex.generator.WRCache.Init;
import com.cyderex.generator.expand.Context;
import com.cyderex.generator.expand.ContextStep;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;
import com.cyderex.generator.io.IOHelper;
import com.cyderex.generator.query.QueryHelper;

import groovy.lang.Binding;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class WebModelUtils {
	/**
	 * Element names whose direct Page children count as top-level pages in
	 * getAncestorTopLevelPage; getClosestAncestorAlternativePage also stops climbing when it meets
	 * one of them.
	 */
	private static final Set<String> TOPLEVEL_PAGE_CONTAINERS_NAMES = new HashSet<String>();
	static {
		TOPLEVEL_PAGE_CONTAINERS_NAMES.add("Area");
		TOPLEVEL_PAGE_CONTAINERS_NAMES.add("SiteView");
		TOPLEVEL_PAGE_CONTAINERS_NAMES.add("HybridModule");
	}

	/**
	 * The class holds only static helpers, and the private constructor keeps it from being
	 * instantiated.
	 */
	private WebModelUtils() {
	}
	
	/**
	 * Boolean.TRUE.equals treats an absent or non-Boolean "webappGeneration" value as false. When
	 * it is true, the label methods below return raw names instead of composed labels.
	 */
	private static boolean isGeneration(WRCache wr) {
		return Boolean.TRUE.equals(wr.getOptional("webappGeneration"));
	}

	/**
	 * Every id lookup in this class goes through here and delegates to the IElementRetriever
	 * stored under "elementRetriever". Callers append any context suffix to the id before calling.
	 */
	public static final Element getById(final String id, final WRCache wr) {
		return ((IElementRetriever) wr.getRequired("elementRetriever"))
		.getById(id);
	}

	/**
	 * Returns the element only when its local name is "Page". A unit, an area or an unknown id
	 * gives null, which getDefaultPage uses as its cue to fall back to getUnitById.
	 */
	public static final Element getPageById(final String id, final WRCache wr) {
		Element elem = getById(id, wr);
		if (elem != null && elem.getQName().getName().equals("Page")) {
			return elem;
		}
		return null;
	}

	/**
	 * Does no type check, so any element with that id is returned.
	 */
	public static final Element getUnitById(final String id, final WRCache wr) {
		return getById(id, wr);
	}
	
	/**
	 * A null id returns null without loading the conversion maps, and an id found in neither map
	 * also yields null.
	 */
	public static final String getFullId(final String id, final WRCache wr) {
		if (id == null) {
			return null;
		}
		// The Init deserializes the two files stored under "modulesIdConversionMap" and
		// "multiFileIdConversionMap" and merges them. The multi-file entries are copied first so
		// that module entries can be chained through them.
		Map<String, String> comboIdConversionMap = wr.getObject("comboIdConversionMap", new WRCache.Init<Map<String, String>>() {
			public Map<String, String> initValue() throws Exception {
				Map<String, String> modulesMap = IOHelper.deserializeMap((File) wr.getRequired("modulesIdConversionMap"));
				Map<String, String> multiFileMap = IOHelper.deserializeMap((File) wr.getRequired("multiFileIdConversionMap"));
				Map<String, String> comboMap = new HashMap<String, String>(Math.max(modulesMap.size(), multiFileMap.size()));
				comboMap.putAll(multiFileMap);
				for (Map.Entry<String, String> entry : modulesMap.entrySet()) {
					String id = entry.getKey();
					String convertedId = entry.getValue();
					// A module entry whose converted id is itself a key of the multi-file map
					// takes that final value. Example: multi-file {B=C} and modules {A=B, D=E}
					// give {B=C, A=C, D=E}, so "A" resolves to "C" in one lookup.
					String combinedId = comboMap.get(convertedId);
					if (combinedId != null) {
						comboMap.put(id, combinedId);
					} else {
						comboMap.put(id, convertedId);
					}
				}
				return comboMap;
			}
		});
		return comboIdConversionMap.get(id);
	}
	
	/**
	 * Builds the context suffix for expanded elements: one sep-joined entry per ContextStep miuId,
	 * wrapped in prefix and suffix. Plain elements, or an empty result, give "". Example with sep
	 * "." and prefix "_": steps m1 and m2 give "_m1.m2".
	 */
	public static String getElementContext(
			final Element elem, 
			final String sep, 
			final String prefix, 
			final String suffix,
			final WRCache wr) {
		if (elem instanceof ExpandElement) {
			Context context = ((ExpandElement) elem).getContext();
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> iterator = context.iterator(); iterator.hasNext();) {
				ContextStep contextStep = (ContextStep) iterator.next();
				Element miu = WebModelUtils.getById(contextStep.miuId, wr);
				if (miu != null && isSingleLayoutModule(getById(miu.attributeValue("moduleId"), wr), wr)) {
					// A step whose module instance points to a single-layout module clears
					// everything gathered so far and is itself left out. Steps m1, m2 (single
					// layout), m3 therefore give "_m3".
					sb.setLength(0);
				} else {
					sb.append(sep);
					sb.append(contextStep.miuId);
				}
			}
			if (sb.length() > 0) {
				// Every appended step starts with sep, so dropping the first sep.length()
				// characters removes only the leading separator.
				String ctxValue = sb.toString().substring(sep.length());
				if (!StringUtils.isBlank(ctxValue)) {
					// defaultString turns a null prefix or suffix into "", because getPageId,
					// getLinkId and others pass a null suffix.
					return new StringBuilder(
							StringUtils.defaultString(prefix)).append(ctxValue)
							.append(StringUtils.defaultString(suffix)).toString();
				}
			}
		}
		return "";
	}
	

	/**
	 * When the cache is not expanded, the argument comes back unchanged, whatever its type;
	 * otherwise the result is always a List. Each RealElement that has absolute contexts is
	 * replaced by one virtualized copy per context, and other elements pass through. Nulls inside
	 * a collection are dropped. A single argument that is neither a collection nor a RealElement,
	 * or null, yields an empty list.
	 */
	public static Object expand(Object obj, final WRCache wr) {
		if (!wr.isExpanded()) {
			return obj;
		}
		List<Object> result = new ArrayList<Object>();
		if (obj instanceof Collection<?>) {
			Collection<?> elements = (Collection<?>) obj;
			for (Iterator<?> iterator = elements.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				if (element instanceof RealElement) {
					Set<Context> contexts = ((RealElement) element).getAbsoluteContexts();
					// A RealElement with no absolute contexts is kept as it is, so expansion does
					// not lose it.
					if (contexts.isEmpty()) {
						result.add(element);
					} else {
						for (Iterator<Context> contextIterator = contexts.iterator(); contextIterator.hasNext();) {
							Context context = contextIterator.next();
							result.add(((RealElement) element).virtualize(context));
						}
					}
				} else if (element != null) {
					result.add(element);
				}
			}
			return result;
		}
		if (obj instanceof RealElement) {
			Set<Context> contexts = ((RealElement) obj).getAbsoluteContexts();
			if (!contexts.isEmpty()) {
				for (Iterator<Context> contextIterator = contexts.iterator(); contextIterator.hasNext();) {
					Context context = contextIterator.next();
					result.add(((RealElement) obj).virtualize(context));
				}
				return result;
			}
			result.add(obj);
		}
		return result;
	}
	
	/**
	 * Accepts either the module Element itself or any object whose toString is its id. Only the
	 * exact text "true" of layout:singleLayout counts; null or an unresolved id gives false.
	 */
	public static final boolean isSingleLayoutModule(Object obj, WRCache wr) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof Element) {
			return "true".equals(((Element) obj).valueOf("@layout:singleLayout"));
		}
		Element module = getById(obj.toString(), wr);
		return module == null ? false : "true".equals(module.valueOf("@layout:singleLayout"));
	}

	/**
	 * These accessors only cast the element lists already stored in the cache under fixed keys;
	 * nothing is computed here.
	 */
	public static final List<Element> getAllMasterPages(WRCache wr) {
		return (List<Element>) wr.getRequired("allMasterPages");
	}
	public static final List<Element> getAllTopLevelPages(WRCache wr) {
		return (List<Element>) wr.getRequired("allTopLevelPages");
	}

	public static final List<Element> getAllOperationUnits(WRCache wr) {
		return (List<Element>) wr.getRequired("allOperationUnits");
	}

	public static final List<Element> getAllContentUnits(WRCache wr) {
		return (List<Element>) wr.getRequired("allContentUnits");
	}
	
	public static final List<Element> getAllValidationRules(WRCache wr) {
		return (List<Element>) wr.getRequired("allValidationRules");
	}

	public static final List<Element> getAllAreas(WRCache wr) {
		return (List<Element>) wr.getRequired("allAreas");
	}

	public static final List<Element> getAllAlternatives(WRCache wr) {
		return (List<Element>) wr.getRequired("allAlternatives");
	}

	/**
	 * Collects the page's ContentUnits children and, recursively, those of nested Pages and of
	 * Pages under an Alternative, keyed by "contentUnitsByPage" and the page. The page's own units
	 * come first, then each sub-page's units; a null page gives an empty list.
	 */
	public static final List<Element> getContentUnits(final Element page, final WRCache wr) {
		if (page == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("contentUnitsByPage", page, new Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				List<Element> contentUnits = new ArrayList<Element>();
				Element contentUnitsElem = (Element) page.selectSingleNode("ContentUnits");
				if (contentUnitsElem != null) {
					contentUnits.addAll(contentUnitsElem.elements());
				}
				// The recursive call goes through getContentUnits, so each sub-page's list is also
				// built and keyed under that sub-page.
				List<Element> subPages = page.selectNodes("Page | Alternative/Page");
				for (Iterator<Element> i = subPages.iterator(); i.hasNext();) {
					Element subPage = i.next();
					contentUnits.addAll(getContentUnits(subPage, wr));
				}
				return contentUnits;
			}
		});
	}

	public static final List<Element> getProtectedModules(WRCache wr) {
		return (List<Element>) wr.getRequired("protectedModules");
	}

	/**
	 * Reads the homeSiteView id from the WebModel and selects the SiteView with that id. An empty
	 * attribute gives null without running the query.
	 */
	public static final Element getHomeSiteView(WRCache wr) {
		Element webProject = (Element) wr.getRequired("project");
		String homeSiteViewId = webProject.valueOf("WebModel/@homeSiteView");

		if (!homeSiteViewId.equals("")) {
			return (Element) webProject.selectSingleNode("WebModel/SiteView[@id ='" + homeSiteViewId + "']");
		}
		return null;
	}

	/**
	 * Resolves the homePage attribute through getById without checking what kind of element it is.
	 * A null site view or a missing attribute gives null.
	 */
	public static final Element getHomePage(Element siteView, WRCache wr) {
		if (siteView != null) {
			String homePageId = siteView.attributeValue("homePage", "");
			if (!homePageId.equals("")) {
				return getById(homePageId, wr);
			}
		}
		return null;
	}

	public static final List<Element> getAllLinks(WRCache wr) {
		return (List<Element>) wr.getRequired("links");
	}
	
	public static final List<Element> getAllOKLinks(WRCache wr) {
		return (List<Element>) wr.getRequired("okLinks");
	}
	
	public static final List<Element> getAllKOLinks(WRCache wr) {
		return (List<Element>) wr.getRequired("koLinks");
	}

	/**
	 * Walks every ancestor from the parent up to the document root and keeps the Areas flagged
	 * landmark="true", nearest first. The element itself is not included.
	 */
	public static final List<Element> getAncestorLandmarkAreas(Element obj) {
		if (obj == null) {
			return Collections.emptyList();
		}
		Element parent = obj.getParent();
		List<Element> areas = new ArrayList<Element>();
		while (parent != null) {
			if (parent.getName().equals("Area") && parent.attributeValue("landmark", "").equals("true")) {
				areas.add(parent);
			}
			parent = parent.getParent();
		}
		return areas;
	}

	/**
	 * Uses customURLName when it has non-blank text, else the id. CharSetUtils.delete keeps only
	 * the characters outside a-z, A-Z, 0-9, '_' and '-', and replaceChars maps each of them to
	 * '-'. Example: "my page/1" gives sep " /" and returns "my-page-1".
	 */
	public static final String getWebAppPath(Element obj) {
		String customURLName = obj.valueOf("@customURLName");
		if (!StringUtils.isBlank(customURLName)) {
			String sep = CharSetUtils.delete(customURLName, "a-zA-Z0-9_-");
			return StringUtils.replaceChars(customURLName, sep, StringUtils.repeat("-", sep.length()));
		} else {
			return obj.attributeValue("id");
		}

	}

	/**
	 * When requiredAncestor is set, that ancestor's landmark children are returned and the page
	 * serves only for the null check. Otherwise the page's ancestors are listed top-down, from the
	 * nearest SiteView (or the root if there is none) to the direct parent, and level picks one of
	 * them counting from 1. Example: a Page under Area A2, under Area A1, under SiteView S gives
	 * [S, A1, A2]; level 2 returns A1's landmarks and level 4 an empty list.
	 */
	public static final List<Element> getLandmarks(final Element page, final int level, final Element requiredAncestor, final WRCache wr) {
		if (page == null) {
			return Collections.emptyList();
		}
		if (requiredAncestor != null) {
			return getLandmarkChildren(requiredAncestor, wr);
		}
		Element parent = page.getParent();
		List<Element> ancestors = new ArrayList<Element>();
		// The direct parent is added first and each higher ancestor is inserted at index 0, which
		// keeps the list ordered from the top down.
		ancestors.add(parent);
		// The SiteView is inserted before the loop stops on it, so when present it sits at index
		// 0.
		while (parent != null && !parent.getName().equals("SiteView")) {
			parent = parent.getParent();
			if (parent != null) {
				ancestors.add(0, parent);
			}
		}
		if (ancestors.size() < level) {
			return Collections.emptyList();
		}
		Element ancestor = ancestors.get(level-1);
		return getLandmarkChildren(ancestor, wr);
	}

	/**
	 * Gathers the landmark="true" children of four kinds: Areas, Pages, operation units, and
	 * operation units inside an OperationGroup. They are then reordered by the element's
	 * space-separated "landmarks" attribute, and the result is keyed by "landmarks" and the
	 * element.
	 */
	public static final List<Element> getLandmarkChildren(final Element elem, final WRCache wr) {
		return wr.getElementListByElement("landmarks", elem, new Init<List<Element>>() {
			public List<Element> initValue() {
				List<Element> result = new ArrayList<Element>();
				List<Element> landmarksList = new ArrayList<Element>();
				landmarksList.addAll(elem.selectNodes("Area[@landmark = 'true']"));
				landmarksList.addAll(elem.selectNodes("Page[@landmark = 'true']"));
				landmarksList.addAll(elem.selectNodes("OperationUnits/*[@landmark = 'true']"));
				landmarksList.addAll(elem.selectNodes("OperationGroup/OperationUnits/*[@landmark = 'true']"));
				// Landmarks listed in the "landmarks" attribute come first, in that order
				String[] ids = StringUtils.split(elem.attributeValue("landmarks", ""), ' ');
				for (String id : ids) {
					for (Iterator<Element> i = landmarksList.iterator(); i.hasNext();) {
						Element land = i.next();
						// Ids in "landmarks" include the context suffix, so the comparison key is
						// the id plus getElementContext with "." and "_". For example, landmark
						// "a1" under context step m1 is compared as "a1_m1".
						String landId = land.attributeValue("id")+getElementContext(land, ".", "_", null, wr);
						if (landId.equals(id)) {
							result.add(land);
							// Removing the match keeps the addAll below from appending it a second
							// time. An id listed twice matches only the first time, and ids that
							// match nothing are ignored.
							i.remove();
						}
					}
				}
				// Landmarks not named in the attribute follow in query order.
				result.addAll(landmarksList);
				return result;
			}
		});
	}
	
	/**
	 * Filters getLandmarks down to Area elements and keeps its order; level and requiredAncestor
	 * mean the same as there.
	 */
	public static final List<Element> getLandmarkAreas(Element page, int level, Element requiredAncestor, WRCache wr) {
		List<Element> landmarks = getLandmarks(page, level, requiredAncestor, wr);
		List<Element> areas = new ArrayList<Element>();
		for (Iterator<Element> iterator = landmarks.iterator(); iterator
				.hasNext();) {
			Element element = iterator.next();
			if (element.getName().equals("Area")) {
				areas.add(element);
			}
		}
		return areas;
	}
	
	/**
	 * Same as getLandmarkAreas but keeps only Page elements.
	 */
	public static final List<Element> getLandmarkPages(Element page, int level, Element requiredAncestor, WRCache wr) {
		List<Element> landmarks = getLandmarks(page, level, requiredAncestor, wr);
		List<Element> pages = new ArrayList<Element>();
		for (Iterator<Element> iterator = landmarks.iterator(); iterator
				.hasNext();) {
			Element element = iterator.next();
			if (element.getName().equals("Page")) {
				pages.add(element);
			}
		}
		return pages;
	}
	
	/**
	 * Keeps landmarks whose parent is OperationUnits, which covers both direct operation units and
	 * those inside an OperationGroup.
	 */
	public static final List<Element> getLandmarkOperationUnits(Element page, int level, Element requiredAncestor, WRCache wr) {
		List<Element> landmarks = getLandmarks(page, level, requiredAncestor, wr);
		List<Element> units = new ArrayList<Element>();
		for (Iterator<Element> iterator = landmarks.iterator(); iterator
				.hasNext();) {
			Element element = iterator.next();
			if (isOperationUnit(element)) {
				units.add(element);
			}
		}
		return units;
	}
	
	/**
	 * True when either element is an ancestor-or-self of the other, compared by identity. Siblings
	 * and cousins give false, as does a null argument.
	 */
	public static final boolean isSameLandmark(Element elem1, Element elem2, WRCache wr) {
		if (elem1 == null || elem2 == null) {
			return false;
		}
		
		Element parent1 = elem1;
		while (parent1 != null) {
			if (parent1 == elem2) {
				return true;
			}
			parent1 = parent1.getParent();
		}
		Element parent2 = elem2;
		while (parent2 != null) {
			if (parent2 == elem1) {
				return true;
			}
			parent2 = parent2.getParent();
		}
		
		return false;
	}
	
	/**
	 * True only when elem1 is not flagged landmark="true" and exactly one operation unit has links
	 * into it, namely elem2. A page reached from several operations gives false.
	 */
	public static final boolean isOperationSameLandmark(Element elem1, Element elem2, WRCache wr) {
		if (elem1 == null || elem2 == null) {
			return false;
		}
		
		// landmark check
		boolean isLandmarkPage = "true".equals(elem1.attributeValue("landmark"));
		
		// source check
		Set<Element> sourceOpUnits = getPageSourceOperations(elem1, wr);
		if (!isLandmarkPage && sourceOpUnits.size() == 1 && sourceOpUnits.contains(elem2)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns every Alternative descendant at any depth, keyed by "alternatives" and the page.
	 */
	public static final List<Element> getAlternatives(final Element page, final WRCache wr) {
		if (page == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("alternatives", page, new Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				return page.selectNodes(".//Alternative");
			}
		});
	}

	/**
	 * Resolves an Area to its default page. A defaultPage id, plus the area's context suffix, is
	 * tried first as a Page and then as any element. Otherwise defaultArea is followed recursively
	 * until an area with a defaultPage is reached. Non-Area elements, null, or an area with
	 * neither attribute give null.
	 */
	public static final Element getDefaultPage(Element area, WRCache wr) {
		if (area == null) {
			return null;
		}
		if (area.getName().equals("Area")) {
			String elementContext = getElementContext(area, ".", "_", null, wr);
			String defaultElementId = area.attributeValue("defaultPage");
			if (!StringUtils.isBlank(defaultElementId)) {
				defaultElementId += elementContext;
				Element page = getPageById(defaultElementId, wr);
				if (page == null) {
					page = getUnitById(defaultElementId, wr);
				}
				return page;
			} else {
				defaultElementId = area.attributeValue("defaultArea");
				if (!StringUtils.isBlank(defaultElementId)) {
					defaultElementId += elementContext;
					// The defaultArea target is resolved with getById, so a chain of areas is
					// followed with one recursive call per hop.
					return getDefaultPage(getById(defaultElementId, wr), wr);
				}
			}
		}
		return null;
	}

	/**
	 * Only the nearest enclosing Area decides: the page is the default when its id equals that
	 * Area's defaultPage, and outer Areas are not consulted. A page with no enclosing Area gives
	 * false.
	 */
	public static boolean isDefaultPage(Element page, WRCache wr) {
		if (page == null) {
			return false;
		}
		String id = page.valueOf("@id");
		Element parent = page.getParent();
		while (parent != null) {
			if (parent.getName().equals("Area")) {
				return id.equals(parent.valueOf("@defaultPage"));
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Climbs from the element itself. A Page whose parent is an Area, SiteView or HybridModule is
	 * returned, as is any ContentModule or MasterPage. A Page nested in another Page or in an
	 * Alternative is not top-level, so the climb continues to its container page; reaching the
	 * root gives null.
	 */
	public static final Element getAncestorTopLevelPage(Element obj) {
		if (obj != null) {
			Element parent = obj.getParent();
			if ("Page".equals(obj.getName())) {
				if (parent != null
						&& TOPLEVEL_PAGE_CONTAINERS_NAMES.contains(parent.getName())) {
					return obj;
				}
			} else if ("ContentModule".equals(obj.getName()) ||
					"MasterPage".equals(obj.getName())) {
				return obj;
			}
			return getAncestorTopLevelPage(parent);
		}
		return null;
	}
	
	/**
	 * Returns the nearest ancestor-or-self with secure="true", or null.
	 */
	public static final Element getSecureAncestorOrSelf(Element obj, WRCache wr) {
		if (obj == null) {
			return null;
		}
		if ("true".equals(obj.attributeValue("secure"))) {
			return obj;
		}
		return getSecureAncestorOrSelf(obj.getParent(), wr);
	}
	
	/**
	 * Climbs to the nearest element with protected="true". An element with a non-blank
	 * protectedMiuId ends the climb and returns the element with that id instead, even when that
	 * lookup gives null.
	 */
	public static final Element getProtectedAncestorOrSelf(Element obj, WRCache wr) {
		if (obj == null) {
			return null;
		}
		if ("true".equals(obj.attributeValue("protected"))) {
			return obj;
		}
		if (!StringUtils.isBlank(obj.attributeValue("protectedMiuId"))) {
			return getById(obj.attributeValue("protectedMiuId"), wr);
		}
		return getProtectedAncestorOrSelf(obj.getParent(), wr);
	}
	
	/**
	 * True when getProtectedAncestorOrSelf finds anything. A protectedMiuId that resolves to
	 * nothing therefore counts as unprotected.
	 */
	public static final boolean isProtectedAncestorOrSelf(Element obj, WRCache wr) {
		if (getProtectedAncestorOrSelf(obj, wr) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same climb for localized="true"; only the exact text "true" counts.
	 */
	public static final boolean isLocalizedAncestorOrSelf(Element obj, WRCache wr) {
		if (obj == null) {
			return false;
		}
		if ("true".equals(obj.attributeValue("localized"))) {
			return true;
		}
		return isLocalizedAncestorOrSelf(obj.getParent(), wr);
	}

	/**
	 * Page id followed by the context steps joined by "_" with a "_" prefix; for example, id "p1"
	 * with steps m1 and m2 gives "p1_m1_m2".
	 */
	public static final String getPageId(final Element page, final WRCache wr) {
		if (page == null) {
			return null;
		}
		return new StringBuilder(String.valueOf(page.attributeValue("id"))).append(getElementContext(page, "_", "_", null, wr)).toString();
	}

	/**
	 * Builds the id of the link that leads to obj, with the "."-joined context suffix in each
	 * case. An Area uses its default page's id plus ".link" (null when it has no default page),
	 * and a Page uses its own id plus ".link". A Link uses its id or else its link attribute. An
	 * operation unit uses its id, with ".link" only when it has a non-empty landmark attribute.
	 * Example: Page "p1" under context step m1 gives "p1.link_m1"; other elements give null.
	 */
	public static final String getLinkId(final Element obj,
			final WRCache wr) {
		if (obj == null) {
			return null;
		}
		final String contextSuffix = getElementContext(obj, ".", "_", null, wr);
		if (obj.getName().equals("Area")) {
			Element defaultPage = getDefaultPage(obj, wr);
			if (defaultPage != null) {
				return new StringBuilder(defaultPage.attributeValue("id", "")).append(".link")
						.append(contextSuffix).toString();
			}
		} else if (obj.getName().equals("Page")) {
			return new StringBuilder(obj.attributeValue("id", "")).append(".link").append(contextSuffix).toString();
		} else if (obj.getName().equals("Link")) {
			String id = obj.attributeValue("id", "");
			return !id.equals("") ? id : obj.attributeValue("link", "");
		} else if (obj.getParent().getName().equals("OperationUnits")) {
			String landmark = "";
			if (!obj.attributeValue("landmark", "").equals("")) {
				landmark = ".link";
			}
			return new StringBuilder(String.valueOf(obj.attributeValue("id"))).append(landmark).append(contextSuffix).toString();
		}
		return null;
	}

	/**
	 * The target id is the link's "to" plus the link's own context suffix, and results are keyed
	 * by that string under "linkTargetPaths". Links with the same target and context therefore
	 * share one path. Operation units map to their own web-app path, and content units and pages
	 * to that of their top-level page. Anything else, or an unresolved id, falls back to the
	 * target id itself.
	 */
	public static final String getLinkTargetPath(Element link,
			final WRCache wr) {
		final String targetId = link.attributeValue("to", "")+getElementContext(link, ".", "_", null, wr);
		return wr.getObjectByObject("linkTargetPaths",
				targetId, new Init<String>() {
			public String initValue() throws Exception {
				Element target = getById(targetId, wr);
				if (target != null) {
					if (isOperationUnit(target)) {
						return getWebAppPath(target);
					} else if (isContentUnit(target) || target.getName().equals("Page")) {
						Element page = getAncestorTopLevelPage(target);
						if (page != null) {
							return getWebAppPath(page);
						}
					}
				}
				return targetId;
			}
		});
	}

	/**
	 * Lists the Alternative pages that a link's target makes reachable, keyed by
	 * "reachableAltPagesByLink" and the link. An unresolved "to" gives an empty list before the
	 * cache is consulted. Otherwise the walk starts from each unit named in the space-separated
	 * targetUnits, or from the target itself when that attribute is blank.
	 */
	public static final List<Element> getReachableAlternativePages(final Element link, WRCache wr) {
		final String targetId = link.attributeValue("to");
		final Element target = getById(targetId, wr);
		if (target == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement(
				"reachableAltPagesByLink",
				link, new WRCache.Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				Element tempTarget = target;
				List<Element> altPages = new ArrayList<Element>();
				// For a target whose parent is an Alternative, only its ancestor-or-self Pages
				// that sit directly in an Alternative are listed, and no links are followed.
				if (target.getParent().getName().equals("Alternative")) {
					altPages.addAll(target.selectNodes("ancestor-or-self::Page[parent::Alternative]"));
				}
				else {

					String targetUnits = link.attributeValue("targetUnits");
					if (!StringUtils.isBlank(targetUnits)) {
						// Both sets are shared across all target units, so an Alternative reached
						// from several units contributes one page and each unit is walked only
						// once.
						Set<Element> reachedUnits = new HashSet<Element>();
						Set<Element> reachedAlternatives = new HashSet<Element>();
						for (String targetUnit : StringUtils.split(targetUnits)) {
							tempTarget = getById(targetUnit, wr);
							if (tempTarget != null) {
								computeReachableAlternativePages(
										tempTarget, altPages, reachedUnits,
										reachedAlternatives, null, wr);
							}
						}
					}
					else {
						computeReachableAlternativePages(target,
								altPages, new HashSet<Element>(),
								new HashSet<Element>(), null, wr);
					}
				}
				return altPages;
			}
		});
	}
	
	/**
	 * Depth-first walk over content units only. Each newly reached unit adds, for every
	 * Alternative enclosing it, the first of its pages reached in that Alternative, then follows
	 * the unit's links whose type is not "normal". Elements that are not content units, or units
	 * already reached, end the branch, which also stops cycles.
	 */
	private static final void computeReachableAlternativePages(Element obj, List<Element> altPages, Set<Element> reachedUnits, Set<Element> reachedAlternatives, Element topLevelPage, WRCache wr) {
		if (isContentUnit(obj) && !reachedUnits.contains(obj)) {
			Element currentTopLevelPage = getAncestorTopLevelPage(obj);
			// topLevelPage is null only on the first call; deeper calls pass the current unit's
			// top-level page, which keeps the walk on the page where it started.
			if (topLevelPage == null || topLevelPage == currentTopLevelPage) {
				for (Iterator<Element> iAltPages = obj.selectNodes("ancestor-or-self::Page[parent::Alternative]").iterator(); iAltPages.hasNext();) {
					Element altPage = iAltPages.next();
					Element alt = altPage.getParent();
					if (!reachedAlternatives.contains(alt)) {
						altPages.add(altPage);
						reachedAlternatives.add(alt);
					}
				}
				reachedUnits.add(obj);
				// In XPath, @type != 'normal' is false when the attribute is missing, so untyped
				// links are not followed.
				List<Element> links = obj.selectNodes("Link[@type != 'normal']");
				for (Iterator<Element> iLinks = links.iterator(); iLinks.hasNext();) {
					Element link = iLinks.next();
					String targetUnits = link.attributeValue("targetUnits");
					// Without targetUnits the link's "to" target is followed; otherwise each
					// listed unit is followed.
					if (StringUtils.isBlank(targetUnits)) {
						String targetId = link.attributeValue("to");
						Element target = getById(targetId, wr);
						if (target != null) {
							computeReachableAlternativePages(target, altPages, reachedUnits, reachedAlternatives, currentTopLevelPage, wr);
						}
					} else {
						for (String targetUnit : StringUtils.split(targetUnits)) {
							Element target = getById(targetUnit, wr);
							if (target != null) {
								computeReachableAlternativePages(target, altPages, reachedUnits, reachedAlternatives, currentTopLevelPage, wr);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Compute automatic Link parameters by matching the types of the source
	 * unit output parameters with those of the target unit input parameters. 
	 * Returns a map containing mappings of the type: 
	 * "source" ==>> source parameter name 
	 * "target" ==>> target parameter name
	 */
	public static final List<Map<String, String>> getAutomaticLinkParameters(
			final Element link, final Binding binding,final GroovyRegistry registry, final IGroovyTagProvider tagProvider, final GroovyClassLoader2 cl,
			WRCache wr) {
		if (link == null) {
			return Collections.emptyList();
		}
		// Results are keyed by "automaticLinkParameters" and the link. A link without
		// automaticCoupling="true" gets an empty list. The source side is the link's parent unit
		// and the target side is the unit named by "to".
		return wr.getObjectByElement("automaticLinkParameters", link,
				new WRCache.Init<List<Map<String, String>>>() {
			public List<Map<String, String>> initValue() throws Exception {
				if (link.attributeValue("automaticCoupling","").equals("true")) {
					List<Map<String, String>> params = new ArrayList<Map<String, String>>();
					Element target = getById(link.attributeValue("to"), wr);
					if (target != null) {
						List<Element> outputParams = getUnitOutputParameters(link.getParent(), binding,registry,tagProvider,cl, wr);
						if (!outputParams.isEmpty()) {
							List<Element> inputParams = getUnitInputParameters(target,binding,registry,tagProvider,cl, wr);
							// Each typed input parameter is paired with the first output parameter
							// whose type list overlaps and where both names are non-empty; the
							// break stops there. An input thus gets at most one mapping, while one
							// output may feed several inputs. Example: an input typed
							// "E.a.single|E.a" against outputs typed "E.b" then "E.a" pairs with
							// the second output.
							for (Element inputParam : inputParams) {
								String inputType = inputParam.attributeValue("type", "");
								if (!inputType.equals("")) {
									for (Element outputParam : outputParams) {
										String outputType = outputParam.attributeValue("type", "");
										if (isLinkParameterMatchingType(
												inputType, outputType)) {
											String inputName = inputParam.attributeValue("name", "");
											String outputName = outputParam.attributeValue("name", "");
											if (!inputName.equals("") && !outputName.equals("")) {
												Map<String, String> automaticLinkParam = new HashMap<String, String>();
												automaticLinkParam.put("source", outputName);
												automaticLinkParam.put("target", inputName);
												params.add(automaticLinkParam);
												break;
											}
										}
									}
								}
							}
						}
					}
					return params;
				} else {
					return Collections.emptyList();
				}
			}
		});
	}

	/**
	 * Types are '|'-separated lists that match when any entry appears in both. "a|b" against "b|c"
	 * is true, and an empty string on either side gives false because split yields no entries.
	 */
	private static final boolean isLinkParameterMatchingType(String type1,
			String type2) {
		String[] types1 = StringUtils.split(type1, '|');
		Set<String> set1 = new HashSet<String>(types1.length);
		for (int i = 0; i < types1.length; i++) {
			set1.add(types1[i]);
		}
		String[] types2 = StringUtils.split(type2, '|');
		for (int i = 0; i < types2.length; i++) {
			if (set1.contains(types2[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders Logic/Input.template from the unit's directory with "unit" bound, parses the text as
	 * XML and returns its InputParameters/InputParameter elements, keyed by "unitInputParameters"
	 * and the unit. A null unit, no unit directory or no template gives an empty list. Template
	 * and parse exceptions propagate out of initValue.
	 */
	public static final List<Element> getUnitInputParameters(final Object u, final Binding binding,final GroovyRegistry registry, final IGroovyTagProvider tagProvider, final GroovyClassLoader2 cl,
			final WRCache wr) {
		final Element unit = (Element) u;
		if (unit == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("unitInputParameters",
				unit, new WRCache.Init<List<Element>>() {
			@SuppressWarnings("unchecked")
			public List<Element> initValue() throws Exception {
				String unitDir = UnitUtils.getUnitDirectory(u, wr);
				if (unitDir == null) {
					return Collections.emptyList();
				}
				File templateFile = new File(new StringBuilder(unitDir).append("/Logic/Input.template").toString());
				if (!templateFile.exists()) {
					return Collections.emptyList();
				}

				String content;
				Map<String, Object> tempVars = new HashMap<String, Object>();
				tempVars.put("unit", unit);
				content = executeTemplate(templateFile,tempVars,binding,registry,tagProvider,cl);
				Document root = XMLUtils.parseXMLString(content, null);
				return root.selectNodes("InputParameters/InputParameter");
			}
		});
	}

	/**
	 * Collects the input parameters declared by validation rules: those under any VRules
	 * descendant of the element, plus the element itself when it sits in a VRules. A content unit
	 * that is not form-based contributes nothing.
	 */
	public static List<Element> getValidationInputParameters(Element element, Binding binding,
			GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl, WRCache wr) throws Exception {
		if (element == null) {
			return Collections.emptyList();
		}
		if (element.getParent().getName().equals("ContentUnits") && !UnitUtils.isFormBased(element, wr)) {
			return Collections.emptyList();
		}
		List<Element> vRules;
		List<Element> parameters = new ArrayList<Element>();
		vRules = element.selectNodes(".//VRules/*");

		if (element.getParent().getName().equals("VRules")) {
			vRules.add(element);
		}
		
		for (Element vRule : vRules) {
			// Each rule's config folder is found by the rule's element name in the
			// "validationRuleConfigDirs" map. Rules with no folder, or no Logic/Input.template in
			// it, are skipped.
			File validationRuleFolder = ((Map<String, File>) wr.getRequired("validationRuleConfigDirs")).get(vRule.getName());
			if (validationRuleFolder == null) {
				continue;
			}
			File inputTemplate = new File(validationRuleFolder, "Logic/Input.template");

			if (!inputTemplate.exists()){
				continue;
			}
			String templateResult;
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("element", vRule);
			// The template sees the rule as "element", and the InputParameter children of the
			// rendered root are appended in rule order.
			templateResult = executeTemplate(inputTemplate, params, binding,registry,tagProvider,cl);
			Element validation = XMLUtils.parseXMLString(templateResult, null).getRootElement();
			parameters.addAll(validation.selectNodes("InputParameter"));
		}
		return parameters;
	}

	/**
	 * Mirror of getUnitInputParameters that uses Logic/Output.template and
	 * OutputParameters/OutputParameter, keyed by "unitOutputParameters".
	 */
	public static final List<Element> getUnitOutputParameters(final Object u, final Binding binding,final GroovyRegistry registry, final IGroovyTagProvider tagProvider, final GroovyClassLoader2 cl,
			WRCache wr) {
		final Element unit = (Element) u;
		if (unit == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("unitOutputParameters",
				unit, new WRCache.Init<List<Element>>() {
			@SuppressWarnings("unchecked")
			public List<Element> initValue() throws Exception {
				String unitDir = UnitUtils.getUnitDirectory(u, wr);
				if (unitDir == null) {
					return Collections.emptyList();
				}


				File templateFile = new File(new StringBuilder(unitDir).append("/Logic/Output.template").toString());
				if (!templateFile.exists()) {
					return Collections.emptyList();
				}
				Map<String, Object> tempVars = new HashMap<String, Object>();
				tempVars.put("unit", unit);
				String output = executeTemplate(templateFile,tempVars,binding,registry, tagProvider, cl);
				Document root = XMLUtils.parseXMLString(output, null);
				return root.selectNodes("OutputParameters/OutputParameter");


			}
		});
	}
	
	/**
	 * Builds the '|'-separated type string used for link matching from the entity id, '.', and the
	 * attribute id, with a ".single" variant when single is set. Example: entity "E1", attribute
	 * "A1" and both flags give "E1.A1.single|E1.A1". Neither flag gives "", as does a null entity
	 * or attribute.
	 */
	public static final String getInputParameterType(Element entity, Element attr, boolean single, boolean multiple, WRCache wr) {
		if (entity != null && attr != null) {
			List<String> types = new ArrayList<String>();
			String type = new StringBuilder(entity.attributeValue(
					"id", "")).append('.').append(
							attr.attributeValue("id", ""))
							.toString();
			if (single) {
				types.add(new StringBuilder(type).append(".single").toString());
			}
			if (multiple) {
				types.add(type);
			}
			return StringUtils.join(types.iterator(), '|');
		}
		return "";
	}
	
	/**
	 * Like getInputParameterType, but repeats the pair for every entity returned by
	 * DataModelUtils.getAncestorEntitiesAndSelf, so an output typed on a sub-entity also overlaps
	 * inputs typed on its ancestors. Example: E2 with ancestor E1, attribute A and multiple only
	 * gives "E2.A" and "E1.A" in the order returned.
	 */
	public static final String getOutputParameterType(Element entity, Element attr, boolean single, boolean multiple, WRCache wr) {
		if (entity != null && attr != null) {
			List<String> types = new ArrayList<String>();
			for (Iterator<Element> iEntities = DataModelUtils.getAncestorEntitiesAndSelf(entity, wr).iterator(); iEntities.hasNext();) {
				Element entity2 = iEntities.next();
				String type = new StringBuilder(entity2.attributeValue(
						"id", "")).append('.').append(
								attr.attributeValue("id", ""))
								.toString();
				if (single) {
					types.add(new StringBuilder(type).append(".single").toString());
				}
				if (multiple) {
					types.add(type);
				}
			}
			return StringUtils.join(types.iterator(), '|');
		}
		return "";
	}

	/**
	 * True for a non-transport link leaving a content unit or a Page whose "to" resolves to an
	 * operation unit. A link from any other kind of parent gives false.
	 */
	public static final boolean activatesOperation(Element link, WRCache wr) {
		if (link == null) {
			return false;
		}
		String type = link.attributeValue("type", "");
		if (!type.equals("transport") && (isContentUnit(link.getParent()) || link.getParent().getName().equals("Page"))) {
			Element target = getById(link.attributeValue("to"), wr);
			return isOperationUnit(target);
		}
		return false;
	}
	
	/**
	 * Answers whether following the link can lead to unit within unit's top-level page, caching
	 * the Boolean under "unitReachables" with the two-element key [link, unit]. A unit outside any
	 * top-level page, or a null argument, gives false.
	 */
	public static final boolean isUnitReachable(final Element link, final Element unit, WRCache wr) {
		if (link != null && unit != null) {
			final Element topPage = getAncestorTopLevelPage(unit);
			if (topPage == null) {
				return false;
			}
			List<Element> key = new ArrayList<Element>(2);
			key.add(link);
			key.add(unit);
			return wr.getObjectByElementList("unitReachables", key, new Init<Boolean>() {
				public Boolean initValue() throws Exception {
					return findUnitReachable(link, unit, topPage, new HashSet(), wr);
				}
			}).booleanValue();
		}
		return false;
	}

	/**
	 * Depth-first search from the link's target. Content units are entered only on the same
	 * top-level page, and their Link children are tried in turn. A SetUnit hands over to a GetUnit
	 * on the page, and a link to the top-level page itself continues through its targetUnits.
	 * Anything else, operation units included, ends the branch with false, and visitedUnits
	 * prevents revisits.
	 */
	private static final boolean findUnitReachable(Element link, Element unit, Element topPage, Set visitedUnits, WRCache wr) {
		Element target = getById(link.attributeValue("to", ""), wr);
		if (target == null) {
			return false;
		}
		if (target == unit) {
			return true;
		}
		// This check runs after the target == unit test, so a unit that was already visited can
		// still be reported as reached.
		if (visitedUnits.contains(target)) {
			return false;
		}
		if (isContentUnit(target)) {
			Element targetTopPage = getAncestorTopLevelPage(target);
			if (topPage != targetTopPage) {
				return false;
			}
			visitedUnits.add(target);
			for (Iterator i = target.elementIterator("Link"); i.hasNext();) {
				Element nextLink = (Element) i.next();
				if (findUnitReachable(nextLink, unit, topPage, visitedUnits, wr)) {
					return true;
				}
			}
			return false;
		}
		if (target.getName().equals("SetUnit")) {
			visitedUnits.add(target);
			// only the first GetUnit of the page is considered
			for (Iterator<Element> i = getContentUnits(topPage, wr).iterator(); i.hasNext();) {
				Element pageUnit = i.next();
				if ("GetUnit".equals(pageUnit.getName())) {
					if (pageUnit == unit) {
						return true;
					}
					for (Iterator ii = pageUnit.elementIterator("Link"); ii.hasNext();) {
						Element nextLink = (Element) ii.next();
						if (findUnitReachable(nextLink, unit, topPage, visitedUnits, wr)) {
							return true;
						}
					}
					return false;
				}
			}
			return false;
		}
		if (topPage == target) {
			// For links to the page itself, targetUnits is space-separated; when none are listed,
			// the link reaches nothing.
			String[] targetUnits = StringUtils.split(link.valueOf("@targetUnits"), " ");
			if (ArrayUtils.isEmpty(targetUnits)) {
				return false;
			}
			for (String unitId : targetUnits) {
				target = getById(unitId, wr);
				if (target == unit) {
					return true;
				}
				if (target != null) {
					visitedUnits.add(target);
					for (Iterator i = target.elementIterator("Link"); i.hasNext();) {
						Element nextLink = (Element) i.next();
						if (findUnitReachable(nextLink, unit, topPage, visitedUnits, wr)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Gathers the target parameter names of links reachable from this link without leaving its
	 * top-level page. The link's own unit is marked visited first. A null link or a link with no
	 * top-level page gives an empty set.
	 */
	public static final Set<String> getReachableInputParameters(Element link, Binding binding,GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl, WRCache wr) 
	throws DocumentException, IOException, TransformException {
		if (link == null) {
			return Collections.emptySet();
		}
		Element topPage = getAncestorTopLevelPage(link);
		if (topPage == null) {
			return Collections.emptySet();
		}
		Element unit = link.getParent();
		Set<String> params = new HashSet<String>();
		Set<Element> visitedUnits = new HashSet<Element>();
		visitedUnits.add(unit);
		findReachableInputParameters(link, unit, params, topPage, visitedUnits, binding, registry, tagProvider, cl, wr);
		return params;
	}

	/**
	 * Unlike findUnitReachable, this collects names rather than stopping at a match. A visited
	 * target still contributes this link's names but is not walked again. A content unit
	 * contributes the link's names, then each outgoing Link's names, before the walk recurses into
	 * that Link. An operation unit contributes names but is not walked further, and reaching the
	 * starting unit ends that branch with nothing added.
	 */
	private static final void findReachableInputParameters(Element link, Element unit, Set<String> params, Element topPage, Set visitedUnits, 
			Binding binding,GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl, WRCache wr)
	throws DocumentException, IOException, TransformException {
		Element target = getById(link.attributeValue("to", ""), wr);
		if (target == null) {
			return;
		}
		if (target == unit) {
			return;
		}
		if (visitedUnits.contains(target)) {
			params.addAll(getTargetParameterNames(link, binding, registry, tagProvider, cl, wr));
		}
		else {
			if (isContentUnit(target)) {
				Element targetTopPage = getAncestorTopLevelPage(target);
				if (topPage != targetTopPage) {
					return;
				}
				params.addAll(
					getTargetParameterNames(link, binding, registry, tagProvider, cl, wr));
				visitedUnits.add(target);
				Element nextLink;
				// The recursive call sits in the for update clause, so it runs after the body has
				// added nextLink's names. The recursion may add the same names again, and the set
				// keeps one copy.
				for (Iterator i = target.elementIterator("Link"); i.hasNext(); 
							findReachableInputParameters(nextLink, unit, params, topPage, visitedUnits,
									binding, registry, tagProvider, cl, wr)) {
					nextLink = (Element) i.next();
					params.addAll(
							getTargetParameterNames(nextLink, binding, registry, tagProvider, cl, wr));
				}
				return;
			}
			if (target.getName().equals("SetUnit")) {
				// A SetUnit hands over to the GetUnits among the page's content units. Reaching
				// the starting unit, or a GetUnit already visited, ends the whole SetUnit case.
				for (Iterator i = getContentUnits(topPage,wr).iterator(); i.hasNext(); ) {
					Element pageUnit = (Element) i.next();
					if ("GetUnit".equals(pageUnit.getName())) {
						if (pageUnit == unit) {
							return;
						}
						if (visitedUnits.contains(pageUnit)) {
							return;
						}
						visitedUnits.add(pageUnit);
						Element nextLink;
						for (Iterator ii = pageUnit.elementIterator("Link"); ii.hasNext(); 
									findReachableInputParameters(nextLink, unit, params, topPage, visitedUnits,
													binding, registry, tagProvider, cl, wr)) {
							nextLink = (Element) ii.next();
							params.addAll(
									getTargetParameterNames(nextLink, binding, registry, tagProvider, cl, wr));
						}
					}
				}
				return;
			}
			if (isOperationUnit(target)) {
				params.addAll(
						getTargetParameterNames(link, binding, registry, tagProvider, cl, wr));
				visitedUnits.add(target);
			}
		}
		return;
	}

	/**
	 * Explicit LinkParameter targets take precedence. Only a link with no LinkParameter children
	 * falls back to the "target" names of its automatic pairs, and a missing target attribute
	 * becomes "".
	 */
	private static List<String> getTargetParameterNames(
			Element link, Binding binding,GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl, WRCache wr) {
		List<String> names = new ArrayList<String>();
		List linkParams = link.elements("LinkParameter");
		if (!linkParams.isEmpty()) {
			Element linkParam;
			// The add in the update clause runs after linkParam is assigned, so one name is added
			// per parameter.
			for (Iterator i = linkParams.iterator(); i.hasNext(); names.add(linkParam.attributeValue("target", ""))) {
				linkParam = (Element) i.next();
			}

			return names;
		}
		List<Map<String, String>> automaticLinkParams = getAutomaticLinkParameters(link,
						binding, registry, tagProvider, cl, wr);
		String name;
		for (Iterator<Map<String, String>> i = automaticLinkParams.iterator(); i.hasNext(); names.add(name)) {
			Map<String, String> linkParam = i.next();
			name = linkParam.get("target");
		}
		return names;
	}

	public static final List<Element> getIncomingLinks(Element obj, WRCache wr) {
		if (obj != null) {
			List<Element> result = (List<Element>) ( (MultiValueMap) wr.getRequired("incomingLinks") ).
					getCollection(obj.valueOf("@id"));
			if (result != null) {
				return result;
			}
		}
		return Collections.emptyList();
	}
	
	public static final List<Element> getIncomingOKLinks(Element obj, WRCache wr) {
		if (obj != null) {
			List<Element> result = (List<Element>) ( (MultiValueMap) wr.getRequired("incomingOKLinks") ).
					getCollection(obj.valueOf("@id"));
			if (result != null) {
				return result;
			}
		}
		return Collections.emptyList();
	}
	
	public static final List<Element> getIncomingKOLinks(Element obj, WRCache wr) {
		if (obj != null) {
			List<Element> result = (List<Element>) ( (MultiValueMap) wr.getRequired("incomingKOLinks") ).
					getCollection(obj.valueOf("@id"));
			if (result != null) {
				return result;
			}
		}
		return Collections.emptyList();
	}
	

	/**
	 * Concatenates normal, OK and KO incoming links, in that order and without removing
	 * duplicates, into a new list.
	 */
	public static final List<Element> getIncomingLinksAllTypes(Element obj, WRCache wr) {
		List<Element> links = new ArrayList<Element>();
		links.addAll(getIncomingLinks(obj, wr));
		links.addAll(getIncomingOKLinks(obj, wr));
		links.addAll(getIncomingKOLinks(obj, wr));
		return links;
	}

	/**
	 * Classifies a link as the source type, then "To", then the target type, cached per link under
	 * "connectionTypes". Sources are "content", "operation" or else "page"; targets are "Content",
	 * "Operation", "Area" or else "Page". contentToContent gets "IntraPage" when both ends share a
	 * top-level page and "InterPage" otherwise. Example: a unit linking to an Area gives
	 * "contentToArea"; intraPageLink="true" short-circuits, and an unresolved target gives "".
	 */
	public static final String getConnectionType(final Element link, final WRCache wr) {
		if (link == null) {
			return "";
		}
		return wr.getObjectByElement("connectionTypes", link, new Init<String>() {
			public String initValue() throws Exception {
				if ("true".equals(link.valueOf("@intraPageLink"))) {
					return "contentToContentIntraPage";
				}
				
				Element target = getById(link.attributeValue("to"), wr);
				if (target == null) {
					return "";
				}

				String sourceType = "page";
				if (isContentUnit(link.getParent())) {
					sourceType = "content";
				} else {
					if (isOperationUnit(link.getParent())) {
						sourceType = "operation";
					}
				}
				String targetType = "Page";
				if (isContentUnit(target)) {
					targetType = "Content";
				} else {
					if (isOperationUnit(target)) {
						targetType = "Operation";
					} else if (target.getName().equals("Area")) {
						targetType = "Area";
					}
				}
				String connectionType = new StringBuilder(sourceType).append("To").append(targetType).toString();

				if (connectionType.equals("contentToContent")) {
					Element sourcePage = getAncestorTopLevelPage(link.getParent());
					if (sourcePage != null && sourcePage.equals(
							getAncestorTopLevelPage(target))) {
						connectionType = new StringBuilder(connectionType).append("IntraPage").toString();
					} else {
						connectionType = new StringBuilder(connectionType).append("InterPage").toString();
					}
				}
				return connectionType;
			}
		});
	}

	/**
	 * Forward closure over Link, OKLink and KOLink from an operation unit, cached as a set under
	 * "operationReachableUnits". A null unit gives a new empty set and skips the cache.
	 */
	public static final Set<Element> getOperationReachableUnits(final Element opUnit, final WRCache wr) {
		if (opUnit == null) {
			return new HashSet<Element>();
		}
		return wr.getElementSetByElement("operationReachableUnits",	opUnit, new Init<Set<Element>>() {
			@SuppressWarnings("unchecked")
			public Set<Element> initValue() throws Exception {
				Set<Element> units = new HashSet<Element>();
				findOperationReachableUnits(opUnit, units, new HashSet<Element>(), wr);
				return units;
			}
		});
	}

	/**
	 * Content units reached are collected but not followed; operation units are collected and
	 * followed. visitedUnits stops cycles, and the starting unit ends up in units only if some
	 * link leads back to it.
	 */
	private static final void findOperationReachableUnits(Element unit, Set units, Set visitedUnits, WRCache wr) {
		if (visitedUnits.contains(unit)) {
			return;
		}
		visitedUnits.add(unit);
		List<Element> links = new ArrayList<Element>();
		links.addAll(unit.selectNodes("Link"));
		links.addAll(unit.selectNodes("OKLink"));
		links.addAll(unit.selectNodes("KOLink"));
		for (Iterator<Element> iLinks = links.iterator(); iLinks.hasNext();) {
			Element link = iLinks.next();
			Element target = getById(link.attributeValue("to"), wr);
			if (target == null) {
				return;
			}
			if (isContentUnit(target)) {
				units.add(target);
			}
			else if (isOperationUnit(target)) {
				units.add(target);
				findOperationReachableUnits(target, units, visitedUnits, wr);
			}
		}
	}

	/**
	 * Backward counterpart: incoming links of all kinds are followed to their sources.
	 * Content-unit and Page sources contribute their top-level page, operation-unit sources are
	 * walked further, and other sources are ignored. Results are cached under
	 * "operationStartingPages".
	 */
	public static final Set<Element> getOperationStartingPages(final Element opUnit, final WRCache wr) {
		if (opUnit == null) {
			return new HashSet<Element>();
		}
		return wr.getElementSetByElement("operationStartingPages", opUnit, new Init<Set<Element>>() {
			@SuppressWarnings("unchecked")
			public Set<Element> initValue() throws Exception {
				Set<Element> pages = new HashSet<Element>();
				findOperationStartingPages(opUnit, pages, new HashSet<Element>(), wr);
				return pages;
			}
		});
	}

	private static final void findOperationStartingPages(Element unit, Set pages, Set visitedUnits, WRCache wr) {
		if (visitedUnits.contains(unit)) {
			return;
		}
		visitedUnits.add(unit);
		for (Element link : getIncomingLinksAllTypes(unit, wr)) {
			Element source = link.getParent();
			if (source == null) {
				return;
			}
			if (isContentUnit(source)) {
				pages.add(getAncestorTopLevelPage(source));
			}
			else if (isOperationUnit(source)) {
				findOperationStartingPages(source, pages, visitedUnits, wr);
			}
			else if (source.getName().equals("Page")) {
				pages.add(getAncestorTopLevelPage(source));
			}
		}
	}

	/**
	 * Operation units that have a link of any kind into the page, cached under
	 * "pageSourceOperations"; isOperationSameLandmark relies on this set.
	 */
	private static final Set<Element> getPageSourceOperations(final Element page, final WRCache wr) {
		if (page == null) {
			return new HashSet<Element>();
		}

		return wr.getElementSetByElement("pageSourceOperations",
				page, new Init<Set<Element>>() {
			public Set<Element> initValue() throws Exception {
				Set<Element> opUnits = new HashSet<Element>();
				findPageSourceOperations(page, opUnits, wr);
				return opUnits;
			}
		});
	}

	private static final void findPageSourceOperations(Element page, Set<Element> opUnits, WRCache wr) {
		for (Element link : getIncomingLinksAllTypes(page, wr)) {
			Element source = link.getParent();
			if (source == null) {
				return;
			}
			if (isOperationUnit(source)) {
				opUnits.add(source);
			}
		}
	}

	/**
	 * Result is cached per unit under "accessUnits".
	 */
	public static final boolean isAccessUnit(Element unit, final WRCache wr) {
		if (unit == null) {
			return false;
		}
		return wr.getObjectByElement("accessUnits", unit, new Init<Boolean>() {
			public Boolean initValue() throws Exception {
				return doIsAccessUnit(unit, wr);
			}
		}).booleanValue();
	}
	
	/**
	 * A unit is an access unit when some incoming link comes from an operation unit, from another
	 * top-level page, or from a different page of the same Alternative as the unit's nearest
	 * alternative page. A unit with no incoming links, or whose links all come from its own page
	 * and branch, gives false.
	 */
	private static final boolean doIsAccessUnit(Element unit, WRCache wr) {
		List<Element> links = getIncomingLinksAllTypes(unit, wr);
		if (links.isEmpty()) {
			return false;
		}
		Element targetClosestAltPage = getClosestAncestorAlternativePage(unit);
		Element targetTopLevelPage = getAncestorTopLevelPage(unit);
		for (Element link : links) {
			Element source = link.getParent();
			if (isOperationUnit(source)) {
				return true;
			}
			Element sourceTopLevelPage = getAncestorTopLevelPage(source);
			if (targetTopLevelPage != sourceTopLevelPage) {
				return true;
			}
			if (targetClosestAltPage != null) {
				Element sourceClosestAltPage = getClosestAncestorAlternativePage(source);
				if (sourceClosestAltPage != null
						&& !sourceClosestAltPage.equals(targetClosestAltPage)
						&&
						sourceClosestAltPage.getParent().equals(targetClosestAltPage.getParent())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the element itself when its parent is an Alternative; otherwise it climbs. The climb
	 * stops with null at an Area, SiteView or HybridModule parent, so the search stays within the
	 * current top-level page.
	 */
	public static final Element getClosestAncestorAlternativePage(Element obj) {
		if (obj != null) {
			Element parent = obj.getParent();
			if (parent != null) {
				if (parent.getName().equals("Alternative")) {
					return obj;
				}
				if (TOPLEVEL_PAGE_CONTAINERS_NAMES.contains(parent.getName())) {
					return null;
				}
			}
			return getClosestAncestorAlternativePage(parent);
		}
		return null;
	}
	
	/**
	 * Returns the nearest strict ancestor named Page; the element itself is not considered.
	 */
	public static final Element getClosestAncestorPage(Element obj) {
		if (obj != null) {
			Element parent = obj.getParent();
			if (parent != null) {
				if (parent.getName().equals("Page")) {
					return parent;
				}
			}
			return getClosestAncestorPage(parent);
		}
		return null;
	}
	
	/**
	 * An ignoreMasterPage="true" on the element, or on any ancestor met while climbing, returns
	 * null at once. Starting from the parent, each ancestor is checked for a MasterPage child,
	 * then for a masterPage reference, then through its HybridModule instances; the first hit
	 * wins.
	 */
	public static final Element getClosestAncestorMasterPage(Element obj, WRCache wr) {
		if (obj != null) {
			if ("true".equals(obj.attributeValue("ignoreMasterPage"))) {
				return null;
			}
			obj = obj.getParent();
			while (obj != null) {
				if ("true".equals(obj.attributeValue("ignoreMasterPage"))) {
					return null;
				}
				Element mp = obj.element("MasterPage");
				if (mp == null) {
					mp = getById(obj.valueOf("@masterPage"), wr);
				}
				if (mp != null) {
					return mp;
				}
				mp = getModuleMasterPage(obj, wr);
				if (mp != null) {
					return mp;
				}
				obj = obj.getParent();
			}
		}
		return null;
	}
	
	/**
	 * Checks the element's own MasterPage child, then recurses into each HybridModule referenced
	 * by a ModuleInstanceUnit under OperationUnits and returns the first master page found. Other
	 * kinds of module are skipped.
	 */
	private static Element getModuleMasterPage(Element obj, WRCache wr) {
		if (obj != null) {
			Element mp = obj.element("MasterPage");
			if (mp != null) {
				return mp;
			}
			for (Iterator<?> i = obj.selectNodes("OperationUnits/ModuleInstanceUnit").iterator(); i.hasNext();) {
				Element module = getById(((Element) i.next()).attributeValue("moduleId"), wr);
				if (module != null && module.getName().equals("HybridModule")) {
					mp = getModuleMasterPage(module, wr);
					if (mp != null) {
						return mp;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * True when source and target sit in different pages of the same Alternative, judged by
	 * getClosestAncestorAlternativePage on the link's parent and on its resolved target. Either
	 * end outside an Alternative gives false.
	 */
	public static final boolean connectsAlternativePages(Element link, WRCache wr) {
		if (link == null) {
			return false;
		}

		Element sourceClosestAlternativePage = getClosestAncestorAlternativePage(link.getParent());
		Element targetClosestAlternativePage = getClosestAncestorAlternativePage(getById(link.attributeValue("to", ""), wr));
		if (sourceClosestAlternativePage == null) {
			return false;
		}
		if (targetClosestAlternativePage == null) {
			return false;
		}
		if (sourceClosestAlternativePage != targetClosestAlternativePage && 
				sourceClosestAlternativePage.getParent() == targetClosestAlternativePage.getParent()) {
			return true;
		}
		return false;
	}

	/**
	 * Classification rests only on the parent's name: any child of OperationUnits counts as an
	 * operation unit, whatever its own name.
	 */
	public static final boolean isOperationUnit(final Element obj) {
		if (obj != null) {
			Element parent = obj.getParent();
			if (parent != null) {
				return parent.getName().equals("OperationUnits");
			}
		}
		return false;
	}

	/**
	 * Same rule for ContentUnits. An element with no parent is neither kind.
	 */
	public static final boolean isContentUnit(final Element obj) {
		if (obj != null) {
			Element parent = obj.getParent();
			if (parent != null) {
				return parent.getName().equals("ContentUnits");
			}
		}
		return false;
	}

	/**
	 * Lists all Pages nested under a top-level page, keyed by "subPagesByTopLevelPage". The walk
	 * is depth-first: each direct Page child is added, then its own sub-pages, then the Pages
	 * inside each Alternative child. The top-level page itself is not included.
	 */
	public static final List<Element> getSubPagesByTopLevelPage(final Element topPage, final WRCache wr) {
		if (topPage == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("subPagesByTopLevelPage", topPage, new Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				List<Element> subPages = new ArrayList<Element>();
				computeSubPages(topPage, subPages);
				return subPages;
			}

			private void computeSubPages(Element parent, List<Element> subPages) {
				Element subPage;
				// The recursion sits in the update clause, so it runs after subPage is added,
				// which puts each parent before its children.
				for (Iterator<?> i = parent.elementIterator("Page"); i.hasNext(); 
						computeSubPages(subPage, subPages)) {
					subPage = (Element) i.next();
					subPages.add(subPage);
				}
				// Alternatives are not added themselves; computeSubPages on an Alternative adds
				// its Page children.
				for (Iterator<?> i = parent.elementIterator("Alternative"); i.hasNext();) {
					computeSubPages((Element) i.next(), subPages);
				}
			}

		});
	}

	/**
	 * Lists the SetUnits targeted by Link children of the page's content units, sub-pages
	 * included. A SetUnit targeted by several links appears once per link.
	 */
	public static final List<Element> getPageSetUnits(final Element page, final WRCache wr) {
		if (page == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement("setUnitsByPage", page, new Init<List<Element>>() {
			public List<Element> initValue() throws Exception {
				List<Element> setUnits = new ArrayList<Element>();
				for (Iterator<Element> i = getContentUnits(page, wr).iterator(); i.hasNext();) {
					Element unit = i.next();
					for (Iterator<?> ii = unit.elementIterator("Link"); ii.hasNext();) {
						Element target = getById(((Element) ii.next()).attributeValue("to"), wr);
						if (target != null && "SetUnit".equals(target.getName())) {
							setUnits.add(target);
						}
					}
				}
				return setUnits;
			}
		});
	}

	/**
	 * Lists the content units of the page and its sub-pages that UnitUtils.isFormBased accepts, in
	 * getContentUnits order.
	 */
	public static final List<Element> getPageFormBasedUnits(final Element page, final WRCache wr) {
		if (page == null) {
			return Collections.emptyList();
		}
		return wr.getElementListByElement(
				"formBasedUnitsByTopLevelPage", page, new Init<List<Element>>() {
					public List<Element> initValue() throws Exception {
						List<Element> formBasedUnits = new ArrayList<Element>();
						for (Iterator<Element> i = getContentUnits(page, wr).iterator(); i.hasNext();) {
							Element unit = i.next();
							if (UnitUtils.isFormBased(unit, wr)) {
								formBasedUnits.add(unit);
							}
						}
						return formBasedUnits;
					}
				});
	}
	
	/**
	 * Uses the same id-plus-context form as getPageId, followed by "FormBean"; for example, page
	 * "p1" with context step m1 gives "p1_m1FormBean".
	 */
	public static final String getFormBeanName(final Element page, final WRCache wr) {
		if (page == null) {
			return null;
		}
		return new StringBuilder(String.valueOf(page.attributeValue("id"))).append(getElementContext(page, "_", "_", null, wr)).append("FormBean").toString();
	}

	public static final List<InitTreeNode> getInitTrees(final Element page, 
			final List<Element> pageUnits, 
			final WRCache wr, 
			final GroovyTemplate baseTemplate, 
			Binding binding) {
		return new InitTreeProcessor(page, pageUnits, wr, baseTemplate, binding).getInitTrees();
	}

	/**
	 * Runs the script through executeScript and parses its result's toString with Boolean.valueOf,
	 * so "TRUE" is true and any other text is false. A null script, a null result or any Throwable
	 * gives defaultResult.
	 */
	public static boolean executeBooleanScript(boolean defaultResult, Class script, Map<String, Object> tempVars, 
			final GroovyTemplate baseTemplate, 
			Binding binding) {
		try {
			Object result = executeScript(script,tempVars, baseTemplate, binding);
			if(result==null){
				return defaultResult;
			}
			return Boolean.valueOf(result.toString());
		} catch (final Throwable e) {
			return defaultResult;
		}
	}
	private static Object executeScript(Class script, Map<String, Object> tempVars,
			 GroovyTemplate baseTemplate, Binding binding) {
		if (script != null) {
			return baseTemplate.evaluateScript(script, binding, tempVars, null);
		}
		return null;
	}
	
	/**
	 * path may be a File or a String. The template is fetched from the registry with the tag
	 * provider and class loader, then evaluated with the binding and the extra variables into a
	 * string.
	 */
	private static String executeTemplate(Object path, Map tempVars,
			Binding binding, GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl)
					throws TransformException {
		File file = null;
		if (!(path instanceof File)) {
			file = new File((String)path);
		}
		else {
			file = (File) path;
		}
		GroovyTemplate template = registry.getGroovyTemplate(file, tagProvider, cl);
		StringWriter writer = new StringWriter();
		template.evaluate(binding, tempVars, writer);
		return writer.toString();
	}
	
	/**
	 * Compiles text into a script class through the shared GroovyHelper registry and class loader,
	 * in the form executeBooleanScript accepts.
	 */
	public static Class parseScript(String text)
			throws TransformException {
		return GroovyHelper.REGISTRY.getGroovyScript(
				text, 
				GroovyHelper.CLASS_LOADER,
				null
				).getScriptClass();
	}

	/**
	 * Returns the first non-empty linkVisibilityPolicy found while climbing from the element,
	 * cached per element under "visibilityPolicyByElement". A Link takes its target's policy
	 * instead, and the climb ends with "" once it passes the root.
	 */
	public static String getVisibilityPolicy(final Element elem, final WRCache wr) {
		if (elem == null) {
			return "";
		}
		return wr.getObjectByElement("visibilityPolicyByElement", elem, 
				new Init<String>() {
			public String initValue() throws Exception {
				if (elem.getName().equals("Link")) {
					Element tempElem = getById(elem.attributeValue("to", ""), wr);
					return getVisibilityPolicy(tempElem, wr);
				}
				String policy = elem.attributeValue("linkVisibilityPolicy", "");
				if (policy.equals("")) {
					policy = getVisibilityPolicy(elem.getParent(), wr);
				}
				return policy;
			}
		});
	}

	/**
	 * Returns the Variables of the relevant top-level page. For a HybridModule that is the
	 * descendant Page whose id equals its contentPage; for anything else, the page comes from
	 * getAncestorTopLevelPage. The page's Variable children are keyed under "variables" and copied
	 * into a new list.
	 */
	public static final List<Element> getAvailableVariables(Element obj, WRCache wr) {
		if (obj == null) {
			return Collections.emptyList();
		}
		Element topLevelPage = null;
		if ("HybridModule".equals(obj.getName())) {
			String contentPageId = obj.valueOf("@contentPage");
			if (!StringUtils.isBlank(contentPageId)) {
				topLevelPage = (Element) obj.selectSingleNode(
						new StringBuilder(".//Page[string(@id) = '").append(contentPageId).append("']").toString());
			}
		} else {
			topLevelPage = getAncestorTopLevelPage(obj);
		}
		if (topLevelPage == null) {
			return Collections.emptyList();
		}
		List<Element> result = new ArrayList<Element>();
		final Element topLevelPage2=topLevelPage;
		final List<Element> resPage = wr.getElementListByElement(
				"variables", topLevelPage, new Init<List<Element>>() {
					public List<Element> initValue() throws Exception {
						return topLevelPage2.selectNodes("Variable");
					}
				});
		result.addAll(resPage);
		return result;
	}
	
	/**
	 * Project-wide WebModel/ConditionExpression elements come first, then the top-level page's
	 * ConditionExpressions and boolean Variables. Both lists use the key name
	 * "conditionExpressions" and are told apart by their element key.
	 */
	public static final List<Element> getAvailableConditions(Element obj, WRCache wr) {
		if (obj == null) {
			return Collections.emptyList();
		}
		
		List<Element> result = new ArrayList<Element>();
		
		Element webProject = (Element) wr.getRequired("project");
		List<Element> projectConditions = wr.getElementListByElement(
				"conditionExpressions", webProject, new Init<List<Element>>() {
					public List<Element> initValue() throws Exception {
						return webProject.selectNodes("WebModel/ConditionExpression");
					}
				});

		result.addAll(projectConditions);
		
		Element topLevelPage = getAncestorTopLevelPage(obj);
		if (topLevelPage != null) {
			List<Element> pageConditions = wr.getElementListByElement(
					"conditionExpressions", topLevelPage, 
					new Init<List<Element>>() {
						public List<Element> initValue() throws Exception {
							return topLevelPage.selectNodes("ConditionExpression|Variable[@type='boolean']");
						}
					});
			result.addAll(pageConditions);
		}
		return result;
	}
	
	/**
	 * Decides whether a condition is required by its parent's expression. With no expression, it
	 * is required unless implied="true". Otherwise the expression is tokenized, and the condition
	 * is required when its id appears as a token outside an IFNULL group. A token starting with
	 * IFNULL opens such a group and the next ")" closes it. Example: "IFNULL(c1, x) AND c2" makes
	 * c2 required and c1 not.
	 */
	public static final boolean isRequired(Element condition, WRCache wr) {
		if (condition == null) {
			return false;
		}
		String expression = condition.valueOf("../@expression");
		if (StringUtils.isBlank(expression)) {
			return !"true".equals(condition.valueOf("@implied"));
		}
		
		// Tokenize expression
		String condId = condition.valueOf("@id");
		// A plain substring test comes first, so a condition not mentioned in the expression
		// returns false without tokenizing.
		if (expression.indexOf(condId) == -1) {
			return false;
		}
		StreamTokenizer st = new StreamTokenizer(new StringReader(expression));
		String token;
		String impliedOperator = null;
		try {
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				// Positive ttype values are single characters such as '(' and ')', kept as
				// one-character tokens; word tokens take their text from sval.
				if (st.ttype > 0) {
					token = Character.toString((char) st.ttype);
				} else {
					token = StringUtils.trim(st.sval);
				}
				
				if (!StringUtils.isBlank(token)) {
					if (token.startsWith("IFNULL")) {
						impliedOperator = token;
						continue;
					}
					// An occurrence inside an IFNULL group is passed over and scanning continues,
					// so a later occurrence outside any group can still return true.
					if (condId.equals(token) && impliedOperator == null) {
						return true;
					}
					if (token.equals(")")) {
						impliedOperator = null;
					}
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Collects the attribute ids the unit hands out. These come from the sources of explicit
	 * LinkParameters on its Link, OKLink and KOLink children, or from the automatic pairs when a
	 * link has none. The parameter attributes of the page Variables tied to the unit are added
	 * too. Only values that start with prefix and end with suffix are kept, with both stripped;
	 * example: prefix "data." and suffix "" turn "data.att1" into "att1".
	 */
	public static final Set<String> getOutputAttributes(Element unit, String prefix, String suffix, 
			Binding binding,GroovyRegistry registry, IGroovyTagProvider tagProvider, GroovyClassLoader2 cl, WRCache wr) throws Throwable {
		if (unit == null) {
			return Collections.emptySet();
		}
		prefix = StringUtils.defaultString(prefix);
		suffix = StringUtils.defaultString(suffix);
		Set<String> result = new HashSet<String>();

		final List links = unit.selectNodes("Link|OKLink|KOLink");
		final String prefix2=prefix;
		final String suffix2=suffix;
		for (Iterator i = links.iterator(); i.hasNext();) {
			Element link = (Element) i.next();
			List linkParameters = link.selectNodes("LinkParameter");
			if (!linkParameters.isEmpty()) {
				for (Iterator iter = linkParameters.iterator(); iter.hasNext();) {
					Element linkParameter = (Element) iter.next();
					String source = linkParameter.valueOf("@source");
					if (source.startsWith(prefix2) && source.endsWith(suffix2)) {
						result.add(source.substring(prefix2.length(), source.length()-suffix2.length()));
					}
				}
			} else {
				List<Map<String, String>> automaticLinkPars = getAutomaticLinkParameters(link,
						binding, registry, tagProvider, cl, wr);
				for (Iterator<Map<String, String>> iter = automaticLinkPars.iterator(); iter.hasNext();) {
					Map<String, String> linkPar = iter.next();
					String source = linkPar.get("source");
					if (source.startsWith(prefix2) && source.endsWith(suffix2)) {
						result.add(source.substring(prefix2.length(), source.length()-suffix2.length()));
					}
				}
			}
		}
		final List<Element> variables = getUnitBasedVariables(unit, wr);
		for (Iterator i = variables.iterator(); i.hasNext();) {
			Element var = (Element) i.next();
			String parameter = var.valueOf("@parameter");
			if (parameter.startsWith(prefix2) && parameter.endsWith(suffix2)) {
				result.add(parameter.substring(prefix2.length(), parameter.length()-suffix2.length()));
			}
		}

		// The candidates are then filtered. Anything still containing '.' is dropped. An id with
		// an inner '_' is kept only when its first two parts name a known role and a known
		// attribute, so "r1_a1" survives only if role r1 and attribute a1 both exist. Other ids
		// must name a known attribute.
		for (Iterator iter = result.iterator(); iter.hasNext();) {
			String id = (String) iter.next();
			if (id.indexOf(".") != -1) {
				iter.remove();
				continue;
			}
			// A leading or trailing underscore sends an id to the plain-attribute check instead.
			if (id.indexOf("_") != -1 && !id.startsWith("_") && !id.endsWith("_")) {
				// Role expression
				String[] parts = StringUtils.split(id, "_");
				if (DataModelUtils.getRoleById(parts[0], wr) == null ||
						DataModelUtils.getAttributeById(parts[1], wr) == null) {
					iter.remove();
					continue;
				}
			} else {
				if (DataModelUtils.getAttributeById(id, wr) == null) {
					iter.remove();
				} 
			}
		}
		return result;
	}

	/**
	 * Lists the Variables of the unit's top-level page whose unitId equals the unit's id, in
	 * document order. A unit outside any top-level page gives an empty list.
	 */
	public static final List<Element> getUnitBasedVariables(Element unit, WRCache wr) {
		if (unit == null) {
			return Collections.emptyList();
		}
		List<Element> result = new ArrayList<Element>();
		final Element topLevelPage = getAncestorTopLevelPage(unit);
		if (topLevelPage == null) {
			return result;
		}
		for (Iterator<Element> i = topLevelPage.selectNodes("Variable").iterator(); i.hasNext();) {
			Element var = i.next();
			if (var.valueOf("@unitId").equals(unit.valueOf("@id"))) {
				result.add(var);
			}
		}
		return result;
	}

	/**
	 * Result is cached per first operation unit under "preservedOpParamsByUnit".
	 */
	public static Set<String> getPreservedOperationParameters(final Element firstOpUnit, final Binding binding,
			final GroovyRegistry registry, final IGroovyTagProvider tagProvider, final GroovyClassLoader2 cl, final WRCache wr) {
		return wr.getObjectByElement("preservedOpParamsByUnit", firstOpUnit, new Init<Set<String>>() {
			public Set<String> initValue() throws Exception {
				return doGetPreservedOperationParameters(firstOpUnit, binding, registry, tagProvider, cl, wr);
			}
		});
	}

	/**
	 * Collects parameter names from three places. The first is the input names of OKCollectorUnits
	 * linking into the first operation. The second covers each unit reachable from it: its input
	 * names not marked preservedByForm="true", the inputs of collectors linking into it, and the
	 * ids of passing LinkParameters on its incoming links. The third is, on each starting page,
	 * the non-form-preserved inputs of its access units.
	 */
	private static Set<String> doGetPreservedOperationParameters(final Element firstOpUnit, Binding binding,
			final GroovyRegistry registry, final IGroovyTagProvider tagProvider, final GroovyClassLoader2 cl, final WRCache wr) {
		Set<String> params = new HashSet<String>();
		for (Iterator<Element> iLinks = getIncomingLinksAllTypes(firstOpUnit, wr).iterator(); iLinks.hasNext();) {
			Element incomingLink = iLinks.next();
			if (incomingLink.getParent().getName().equals("OKCollectorUnit")) {
				Element collectorUnit = incomingLink.getParent();
				
				for (Iterator<Element> iInputParams = getUnitInputParameters(collectorUnit, binding, registry, tagProvider, cl, wr).iterator(); iInputParams.hasNext();) {
					Element inputParam = iInputParams.next();
					params.add(inputParam.attributeValue("name"));
				}
			}
		}
		for (Iterator<Element> iUnits = getOperationReachableUnits(firstOpUnit, wr).iterator(); iUnits.hasNext();) {
			Element reachableUnit = iUnits.next();
			for (Iterator<Element> iInputParams = getUnitInputParameters(reachableUnit, binding, registry, tagProvider, cl, wr).iterator(); iInputParams.hasNext();) {
				Element inputParam = iInputParams.next();
				if (!"true".equals(inputParam.attributeValue("preservedByForm"))) {
					params.add(inputParam.attributeValue("name"));
				}
			}
			for (Iterator<Element> iLinks = getIncomingLinksAllTypes(reachableUnit, wr).iterator(); iLinks.hasNext();) {
				Element incomingLink = iLinks.next();
				if (incomingLink.getParent().getName().equals("OKCollectorUnit")) {
					Element collectorUnit = incomingLink.getParent();
					
					for (Iterator<Element> iInputParams = getUnitInputParameters(collectorUnit, binding, registry, tagProvider, cl, wr).iterator(); iInputParams.hasNext();) {
						Element inputParam = iInputParams.next();
						params.add(inputParam.attributeValue("name"));
					}
				}
				
				// Here the LinkParameter's id is added, not its target.
				for (Iterator<Element> iLinkParams = incomingLink.selectNodes("LinkParameter[@passing = 'true']").iterator(); iLinkParams.hasNext();) {
					Element linkParam = iLinkParams.next();
					params.add(linkParam.attributeValue("id"));
				}
			}
		}
		for (Iterator<Element> iPages = getOperationStartingPages(firstOpUnit, wr).iterator(); iPages.hasNext();) {
			Element startingPage = iPages.next();
			for (Iterator<Element> iUnits2 = getContentUnits(startingPage, wr).iterator(); iUnits2.hasNext();) {
				Element unit = iUnits2.next();
				if (WebModelUtils.isAccessUnit(unit, wr)) {
					for (Iterator<Element> iInputParams = getUnitInputParameters(unit, binding, registry, tagProvider, cl, wr).iterator(); iInputParams.hasNext();) {
						Element inputParam = iInputParams.next();
						if (!"true".equals(inputParam.attributeValue("preservedByForm"))) {
							params.add(inputParam.attributeValue("name"));
						}
					}
				}
			}
		}
		return params;
	}

	/**
	 * The cache key under "uselessPreservations" is the unit id directly followed by the parameter
	 * name; for example, unit "u1" and parameter "p" give "u1p".
	 */
	public static boolean isUselessPreservation(final Element inputParam,
			final Element unit, final boolean includeKeywords, final Binding binding,
			final GroovyRegistry registry, final IGroovyTagProvider tagProvider,
			final GroovyClassLoader2 cl, final WRCache wr) {
		return wr.getObjectByObject(
				"uselessPreservations", 
				new StringBuilder(String.valueOf(unit.attributeValue("id"))).append(inputParam.attributeValue("name")).toString(),
				new Init<Boolean>() {
					public Boolean initValue() throws Exception {
						return doIsUselessPreservation(inputParam, unit, includeKeywords, binding, registry, tagProvider, cl, wr)? Boolean.TRUE : Boolean.FALSE;
					}
				}).booleanValue();
		

	}

	/**
	 * A preservation is useless when at least one incoming link feeds the parameter and every
	 * feeding link is a transport link of connection type contentToContentIntraPage. Any other
	 * feeding link returns false at once, and a parameter fed by no link also gives false.
	 */
	private static boolean doIsUselessPreservation(Element inputParam,
			Element unit, boolean includeKeywords, Binding binding,
			GroovyRegistry registry, IGroovyTagProvider tagProvider,
			GroovyClassLoader2 cl, WRCache wr) {
		int count = 0;
		String inputParamName = inputParam.attributeValue("name");
		for (Iterator<Element> iLinks = WebModelUtils.getIncomingLinksAllTypes(unit, wr).iterator(); iLinks.hasNext();) {
			Element incomingLink = iLinks.next();
			String linkType = incomingLink.attributeValue("type");
			String connectionType = getConnectionType(incomingLink, wr);
			// With includeKeywords false, LinkParameters marked keyword="true" are ignored. If
			// that leaves none, the link's automatic pairs are checked instead.
			String paramsXPath = includeKeywords ? "LinkParameter" : "LinkParameter[string(@keyword) != 'true']";
			List<Element> linkParams = incomingLink.selectNodes(paramsXPath);
			for (Iterator<Element> iLinkParams = linkParams.iterator(); iLinkParams.hasNext();) {
				Element linkParam = iLinkParams.next();
				if (inputParamName.equals(linkParam.attributeValue("target"))) {
					if ("transport".equals(linkType) && "contentToContentIntraPage".equals(connectionType)) {
						++count;
					} else {
						return false;
					}
				}
			}
			if (linkParams.isEmpty()) {
				List<Map<String, String>> automaticLinkParams = getAutomaticLinkParameters(incomingLink,
						binding, registry, tagProvider, cl, wr);
				for (Iterator<Map<String, String>> iLinkParams = automaticLinkParams.iterator(); iLinkParams.hasNext();) {
					Map<String, String> linkParam = iLinkParams.next();
					if (inputParamName.equals(linkParam.get("target"))) {
						if ("transport".equals(linkType) && "contentToContentIntraPage".equals(connectionType)) {
							++count;
						} else {
							return false;
						}
					}
				}
			}
		}
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the SiteView and Area ancestors, nearest first; the element itself is excluded.
	 */
	public static List<Element> getNavigationAncestors(Element elem,
			WRCache wr) {
		if (elem == null) {
			return Collections.emptyList();
		}
		List<Element> ancestors = new ArrayList<Element>();
		for (elem = elem.getParent(); elem != null; elem = elem.getParent()) {
			String tagName = elem.getName();
			if ("SiteView".equals(tagName) || "Area".equals(tagName)) {
				ancestors.add(elem);
			}
		}
		return ancestors;
	}

	/**
	 * Appends five Link elements that point back to the unit, in the order first, previous, next,
	 * last, block. The model is changed in place, so a second call adds a second set.
	 */
	public static void addScrollLinks(Element unit, boolean ajaxEnabled,
			boolean ignoreReachable, WRCache wr) {

		addScrollLink(unit, "first", ajaxEnabled, ignoreReachable, wr);
		addScrollLink(unit, "previous", ajaxEnabled, ignoreReachable, wr);
		addScrollLink(unit, "next", ajaxEnabled, ignoreReachable, wr);
		addScrollLink(unit, "last", ajaxEnabled, ignoreReachable, wr);
		addScrollLink(unit, "block", ajaxEnabled, ignoreReachable, wr);

	}

	/**
	 * Builds one scroll link and its single LinkParameter from the unit id and the label. Example:
	 * unit "u1" named IndexUnit with label "next" gets Link id "u1Next", name "Index.Next", and
	 * parameter "u1NextBlockPar" from "scroller.next" to "u1.block". The block label reads from
	 * "scroller.blocks[]" instead.
	 */
	private static void addScrollLink(Element unit, String label,
			boolean ajaxEnabled, boolean ignoreReachable, WRCache wr) {
		String unitId = unit.valueOf("@id");
		String capLabel = StringUtils.capitalize(label);
		Element link = unit.addElement("Link");
		link.addAttribute("id", new StringBuilder(unitId).append(capLabel).toString());
		link.addAttribute("name", new StringBuilder("").append(StringUtils.removeEnd(unit.getName(), "Unit"))
				.append(".").append(capLabel).toString());
		link.addAttribute("automaticCoupling", "false");
		link.addAttribute("localized", "true");
		link.addAttribute("type", "normal");
		link.addAttribute("to", unitId);
		link.addAttribute("_exp", "t");
		link.addAttribute("scroll", "true");
		if (ajaxEnabled) {
			link.addAttribute("ajaxEnabled", "true");
		}
		link.addAttribute("ignoreReachable", Boolean.toString(ignoreReachable));
		// The unit's "_sel" marker, matched case-insensitively against "t", is copied to the new
		// link.
		if ("t".equalsIgnoreCase(unit.valueOf("@_sel"))) {
			link.addAttribute("_sel", "t");
		}

		Element param;

		param = link.addElement("LinkParameter");
		param.addAttribute("id", new StringBuilder(unitId).append(capLabel).append("BlockPar").toString());
		if ("block".equals(label)) {
			param.addAttribute("source", "scroller.blocks[]");
		} else {
			param.addAttribute("source", new StringBuilder("scroller.").append(label).toString());
		}
		param.addAttribute("target", new StringBuilder(unitId).append(".block").toString());
	}

	/**
	 * For each sort attribute, appends a Link that points back to the unit, with id made of the
	 * unit id plus the attribute expression id and with ignoreReachable="true". Each link gets two
	 * LinkParameters: the constant attribute id into "<unit>.newSortAttribute", and "sortCriteria"
	 * into "<unit>.sortCriteria". Example: unit "u1" and attribute id "a1" give Link "u1a1" with
	 * parameters "u1a1NewSortAttribute" and "u1a1SortCriteria".
	 */
	public static void addSortLinks(Element unit,
			List<Element> sortAttributes, boolean ajaxEnabled, WRCache wr) {


		String unitId = unit.valueOf("@id");
		Element link;
		Element newSortPar;
		Element sortCritPar;
		boolean selected = "t".equalsIgnoreCase(unit.valueOf("@_sel"));

		for (Iterator<Element> i = sortAttributes.iterator(); i.hasNext();) {
			Element att = i.next();
			String attributeExpression = att.valueOf("@attribute");
			String attId = DataModelUtils.getAttributeExpressionId(attributeExpression, wr);
			link = unit.addElement("Link");
			link.addAttribute("id", new StringBuilder(unitId).append(attId).toString());
			link.addAttribute("name", DataModelUtils.getAttributeLabel(attributeExpression, wr));
			link.addAttribute("automaticCoupling", "false");
			link.addAttribute("type", "normal");
			link.addAttribute("sortAttribute", attId);
			link.addAttribute("to", unitId);
			link.addAttribute("_exp", "t");
			link.addAttribute("sort", "true");
			if (ajaxEnabled) {
				link.addAttribute("ajaxEnabled", "true");
			}
			link.addAttribute("ignoreReachable", "true");
			if (selected) {
				link.addAttribute("_sel", "t");
			}

			newSortPar = link.addElement("LinkParameter");
			newSortPar.addAttribute("id", new StringBuilder(unitId).append(attId).append("NewSortAttribute")
					.toString());
			newSortPar.addAttribute("sourceValue", attId);
			newSortPar.addAttribute("target", new StringBuilder(unitId).append(".newSortAttribute").toString());
			sortCritPar = link.addElement("LinkParameter");
			sortCritPar.addAttribute("id", new StringBuilder(unitId).append(attId).append("SortCriteria").toString());
			sortCritPar.addAttribute("source", "sortCriteria");
			sortCritPar.addAttribute("target", new StringBuilder(unitId).append(".sortCriteria").toString());
		}

	}

	/**
	 * Gives false when the unit opts out with ajaxEnableExpandedLinks="false" or has no top-level
	 * page. Otherwise it is true when the page, or the real element behind a VirtualElement page,
	 * is in the "ajaxPages" set.
	 */
	public static boolean enableAjaxForExpandedLinks(final Element unit, final WRCache wr) {
		if (unit == null || "false".equals(unit.attributeValue("ajaxEnableExpandedLinks"))) {
			return false;
		}
		final Element page = getAncestorTopLevelPage(unit);
		if (page == null) {
			return false;
		}
		final Set<?> ajaxPages = (Set<?>) wr.getRequired("ajaxPages");
		if (ajaxPages.contains(page)) {
			return true;
		}
		if (page instanceof VirtualElement) {
			return ajaxPages.contains(((VirtualElement) page).getRealElement());
		}
		return false;
	}
	
	/**
	 * Returns the links recorded for the top-level page in the "manualLinksByTopLevelPage"
	 * MultiValueMap, which is keyed by the page element itself rather than its id.
	 */
	public static List<Element> getManualLinksByTopLevelPage(final Element topLevelPage, final WRCache wr) {
		if (topLevelPage == null) {
			return ListUtils.EMPTY_LIST;
		}
		final List<Element> links = (List<Element>) ((MultiValueMap) wr.getRequired("manualLinksByTopLevelPage")).getCollection(topLevelPage);
		if (links == null) {
			return ListUtils.EMPTY_LIST;
		}
		return links;
	}
	
	/**
	 * Two-level lookup: the "ajaxEventLinkElements" map gives a MultiValueMap for the link's
	 * top-level page, which is then read by the link's id.
	 */
	public static List <Element> getAjaxEventLinkElements(final Element link, final WRCache wr) {
		if (link == null) {
			return ListUtils.EMPTY_LIST;
		}
		final Element topLevelPage = getAncestorTopLevelPage(link);
		if (topLevelPage == null) {
			return ListUtils.EMPTY_LIST;
		}
		@SuppressWarnings("unchecked")
		final MultiValueMap mvMap = (MultiValueMap) ((Map<Element, Element>) wr.getRequired("ajaxEventLinkElements")).get(topLevelPage);
		if (mvMap == null) {
			return ListUtils.EMPTY_LIST;
		}
		return (List<Element>) mvMap.getCollection(link.attributeValue("id"));
	}

	/**
	 * Collects the ids of links that must validate the unit's form. These are the unit's own
	 * non-transport links with validate="true", plus validating non-transport links leading into
	 * operations that precede the unit's validating transport links. Preceding operations are
	 * found backward through incoming OK and KO links. The walk starts at each transport target
	 * and, for an OKCollectorUnit target, also at the targets of its transport links.
	 */
	public static Set<String> getValidationLinks(final Element unit, final WRCache wr) {
		Set<String> validationLinks = new HashSet<String>();
		
		List<Element> submitLinks = unit.selectNodes("Link[@type != 'transport'][@validate = 'true']");
		for (Iterator<Element> iSubmitLinks = submitLinks.iterator(); iSubmitLinks.hasNext();) {
			Element submitLink = iSubmitLinks.next();
			validationLinks.add(submitLink.valueOf("@id"));
		}
		
		List<Element> transportLinks = unit.selectNodes("Link[@type = 'transport'][@validate = 'true']");
		if (transportLinks.isEmpty()) {
			return validationLinks;
		}

		Set<Element> precedingOperations = new HashSet<Element>();
		try {
			for (Iterator<Element> iTransportLinks = transportLinks.iterator(); iTransportLinks.hasNext();) {
				Element transpLink = iTransportLinks.next();
				Element op = getById(transpLink.valueOf("@to"), wr);
				if (op != null) {
					if (op.getName().equals("OKCollectorUnit")) {
						List<Element> cLinks = op.selectNodes("Link[@type = 'transport']");
						for (Iterator<Element> iCLinks = cLinks.iterator(); iCLinks.hasNext();) {
							Element cLink = iCLinks.next();
							findPrecedingOperations(getById(cLink.valueOf("@to"), wr), precedingOperations, wr);
						}
					}
					
					findPrecedingOperations(op, precedingOperations, wr);
				}
			}
		} catch (final StackOverflowError e) {
			// When the recursion overflows the stack, each operation found so far is expanded one
			// more level through its incoming OK and KO links. The loop runs over a copy because
			// the set grows while it runs.
			for (Iterator<Element> i = new HashSet<Element>(precedingOperations).iterator(); i.hasNext();) {
				Element precedingOperation = i.next();
				for (Iterator<Element> ii = getIncomingOKLinks(precedingOperation, wr).iterator(); ii.hasNext();) {
					Element okLink = ii.next();
					findPrecedingOperations(okLink.getParent(), precedingOperations, wr);
				}
				for (Iterator<Element> ii = getIncomingKOLinks(precedingOperation, wr).iterator(); ii.hasNext();) {
					Element koLink = ii.next();
					findPrecedingOperations(koLink.getParent(), precedingOperations, wr);
				}
			}
		}
		// A set drops links shared by several preceding operations before their ids are added.
		Set<Element> incomingOperationLinks = new HashSet<Element>();
		for (Iterator<Element> i = precedingOperations.iterator(); i.hasNext();) {
			Element precedingOperation = i.next();
			incomingOperationLinks.addAll(getIncomingLinks(precedingOperation, wr));
		}
		for (Iterator<Element> i = incomingOperationLinks.iterator(); i.hasNext();) {
			Element link = i.next();
			if (!link.valueOf("@type").equals("transport") && link.valueOf("@validate").equals("true")) {
				validationLinks.add(link.valueOf("@id"));
			}
		}
		return validationLinks;
	}
	/**
	 * Set.add returns false for an operation already seen, which ends that branch and stops
	 * cycles. A unit that is not an operation unit ends the walk at once.
	 */
	private static void findPrecedingOperations(Element unit, Set<Element> operations, WRCache wr) {
		if (!isOperationUnit(unit)) {
			return;
		}
		if (operations.add(unit)) {
			for (Iterator<Element> iOKLinks = getIncomingOKLinks(unit, wr).iterator(); iOKLinks.hasNext();) {
				Element okLink = iOKLinks.next();
				findPrecedingOperations(okLink.getParent(), operations, wr);
			}
			for (Iterator<Element> iKOLinks = getIncomingKOLinks(unit, wr).iterator(); iKOLinks.hasNext();) {
				Element koLink = iKOLinks.next();
				findPrecedingOperations(koLink.getParent(), operations, wr);
			}
		}
	}

	/**
	 * True when a Property named ajaxPseudoXML exists and its value is anything but "false",
	 * including a missing value; no such Property gives false.
	 */
	public static boolean useAjaxPseudoXML(final WRCache wr) {
		Element project = (Element) wr.getRequired("project");
		Element property = (Element) project.selectSingleNode("Property[@name='ajaxPseudoXML']");
		if (property != null) {
			return !"false".equals(property.attributeValue("value"));
		}
		return false;
	}

	/**
	 * Same rule as useAjaxPseudoXML, applied to the ajaxScriptOptimizations Property.
	 */
	public static boolean useAjaxScriptOptimizations(final WRCache wr) {
		Element project = (Element) wr.getRequired("project");
		Element property = (Element) project.selectSingleNode("Property[@name='ajaxScriptOptimizations']");
		if (property != null) {
			return !"false".equals(property.attributeValue("value"));
		}
		return false;
	}

	/**
	 * During webapp generation only the condition's name is returned. Otherwise a named condition
	 * gives "name [key label]", and an unnamed one is described from its dot-separated role path.
	 * Example: role "r1.r2" with key attribute K gives "<source entity label>.<K label>-><r1
	 * label>.<r2 label>", with " (not in)" appended for predicate notIn.
	 */
	public static final String getRoleConditionLabel(Element cond, Element keyAttr, WRCache wr) {
		if (cond == null) {
			return "?Unknown Condition?";
		}
		if (isGeneration(wr)) {
			return cond.attributeValue("name","");
		}
		if (!cond.attributeValue("name", "").equals("")) {
			return new StringBuilder(cond.attributeValue("name", "")).append(" [").append(
					DataModelUtils.getAttributeLabel(keyAttr, wr)).append("]").toString();
		}

		String[] roleIds = StringUtils.split(cond.attributeValue("role", ""), '.');
		// An empty role attribute splits into no ids and returns the unknown-condition text.
		if (roleIds.length <= 0) {
			return "?Unknown Condition?";
		}
		Element startingRole = DataModelUtils.getRoleById(roleIds[0], wr);
		String roleLabels = "";
		for (int i = 0; i < roleIds.length; ++i) {
			if (i > 0) {
				roleLabels += '.';
			}
			roleLabels += DataModelUtils.getRoleLabel(DataModelUtils.getRoleById(roleIds[i], wr));
		}		
		return new StringBuilder(String.valueOf(DataModelUtils.getEntityLabel(
				DataModelUtils.getSourceEntity(startingRole, wr))))
				.append(".").append(DataModelUtils.getAttributeLabel(keyAttr, wr)).append("->")
				.append(roleLabels)
				.append(cond.attributeValue("predicate", "").equals("notIn") ? " (not in)" : "")
				.toString();
	}

	/**
	 * Outside generation, an unnamed condition is shown as its attribute labels joined by '|',
	 * then the predicate label, then the value for non-unary predicates ("?" when empty). Example:
	 * attributes "a1 a2", predicate eq and ignoreCase true give "<a1>|<a2> ~= <value>".
	 */
	public static final String getAttributeConditionLabel(Element cond, WRCache wr) {
		if (cond == null) {
			return "?Unknown Condition?";
		}
		if (isGeneration(wr)) {
			return cond.attributeValue("name","");
		}
		if (!cond.attributeValue("name", "").equals("")) {
			return cond.attributeValue("name","");
		}

		String label = new String();
		String predicate = cond.attributeValue("predicate", "");
		String ignoreCaseSuffix = "true".equals(cond.valueOf("@ignoreCase")) ? "IgnoreCase" : "";

		//		Condition attributes labels.
		String[] attributes = StringUtils.split(cond.attributeValue("attributes", ""), ' ');
		String[] labels = new String[attributes.length];
		int i = 0;
		for (String attr : attributes) {
			labels[i] = DataModelUtils.getAttributeLabel(DataModelUtils.getAttributeById(attr, wr), wr);
			++i;
		}
		// The ignore-case variant such as "eqIgnoreCase" is looked up first. The plain predicate
		// is used when no variant exists, for example for "ltIgnoreCase".
		String predicateLabel = getPredicateLabels(wr).get(
				new StringBuilder(predicate).append(ignoreCaseSuffix).toString());
		if (StringUtils.isBlank(predicateLabel)) {
			predicateLabel = getPredicateLabels(wr).get(predicate);
		}
		label = new StringBuilder(StringUtils.join(labels, "|"))
				.append(" ").append(predicateLabel).toString();

		if (!QueryHelper.isUnaryHQLPredicate(predicate)) {
			String value = cond.attributeValue("value", "");
			label = new StringBuilder(label).append(" ")
					.append(!value.equals("")? value : "?").toString();
		}

		return label;
	}

	/**
	 * The label starts with the name or, when that is empty, the part of the id after the last
	 * '#'. For example, id "k#c1" with no name gives "c1 [<key label>]".
	 */
	public static final String getKeyConditionLabel(Element cond, Element ent, Element keyAttr, WRCache wr){
		if (cond == null) {
			return "?Unknown Condition?";
		}
		if (isGeneration(wr)) {
			return cond.attributeValue("name","");
		}
		String prefix = StringUtils.defaultIfEmpty(
				cond.attributeValue("name","")
				, getFinalId(cond.attributeValue("id","")));
		return new StringBuilder(prefix).append(" [")
				.append(DataModelUtils.getAttributeLabel(keyAttr, wr))
				.append(cond.attributeValue("predicate", "").equals("notIn") ? " (not in)" : "")
				.append(']')
				.toString();
	}

	/**
	 * Outside generation, turns an attribute expression into a readable path. An aggregate before
	 * '(' is kept, role ids before the last '.' become role labels, and the last part becomes the
	 * attribute name, or stays the id when unknown. Example: "sum(r1.a1)" gives "sum(<r1
	 * label>.<a1 name>)". Aggregates starting with "count" omit the attribute, so "count(r1.a1)"
	 * gives "count(<r1 label>)".
	 */
	public static String getImportedAttributeLabel(String attrExpr, WRCache wr) {
		if (StringUtils.isBlank(attrExpr)) {
			return "";
		}
		if (isGeneration(wr)) {
			return attrExpr;
		}
		String attributeId = attrExpr;
		String aggregateOp = null;
		if (attrExpr.indexOf("(") != -1) {
			aggregateOp = StringUtils.substringBefore(attrExpr, "(");
			attributeId = StringUtils.substringBetween(attributeId, "(", ")");
		}
		List<String> attributePath = new ArrayList<String>();
		if (attributeId.indexOf(".") != -1) {
			for (String roleId : StringUtils.split(StringUtils.substringBeforeLast(attributeId, "."), ".")) {
				attributePath.add(DataModelUtils.getRoleLabel(getById(roleId, wr)));
			}
			attributeId = StringUtils.substringAfterLast(attributeId, ".");
		}
		Element attrElem = DataModelUtils.getById(attributeId, wr);
		if (aggregateOp == null || !aggregateOp.startsWith("count")) {
			if (attrElem != null) {
				attributePath.add(attrElem.attributeValue("name", attributeId));
			} else {
				attributePath.add(attributeId);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.defaultString(aggregateOp));
		if (!StringUtils.isBlank(aggregateOp)) {
			sb.append("(");
		}
		sb.append(StringUtils.join(attributePath, "."));
		if (!StringUtils.isBlank(aggregateOp)) {
			sb.append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Returns the text after the last '#', or the whole id when there is none; "a#b#c" gives "c".
	 */
	private static final String getFinalId(String id) {
		int pos = id.lastIndexOf('#');
		if (pos >= 0) {
			return id.substring(pos+1);
		}
		return id;
	}

	/**
	 * Fixed map from predicate codes, IgnoreCase variants included, to display text, obtained
	 * through the cache under "predicateLabels".
	 */
	private static Map<String, String> getPredicateLabels(WRCache wr) {
		return wr.getObject
				("predicateLabels", 
						new Init<Map<String, String>>() {
					public Map<String, String> initValue() throws Exception {
						Map<String, String> predicateLabels = new HashMap<String, String>();
						predicateLabels.put("eq", "=");
						predicateLabels.put("eqIgnoreCase", "~=");
						predicateLabels.put("neq", "!=");
						predicateLabels.put("neqIgnoreCase", "!~=");
						predicateLabels.put("lt", "<");
						predicateLabels.put("lteq", "<=");
						predicateLabels.put("gt", ">");
						predicateLabels.put("gteq", ">=");
						predicateLabels.put("beginsWith", "begins with");
						predicateLabels.put("notBeginsWith", "not begins with");
						predicateLabels.put("beginsWithIgnoreCase", "begins with (ignore case)");
						predicateLabels.put("notBeginsWithIgnoreCase", "not begins with (ignore case)");
						predicateLabels.put("endsWith", "ends with");
						predicateLabels.put("notEndsWith", "not ends with");
						predicateLabels.put("endsWithIgnoreCase", "ends with (ignore case)");
						predicateLabels.put("notEndsWithIgnoreCase", "not ends with (ignore case)");
						predicateLabels.put("contains", "contains");
						predicateLabels.put("notContains", "not contains");
						predicateLabels.put("containsIgnoreCase", "contains (ignore case)");
						predicateLabels.put("notContainsIgnoreCase", "not contains (ignore case)");
						predicateLabels.put("null", "is null");
						predicateLabels.put("notNull", "is not null");
						predicateLabels.put("empty", "is empty");
						predicateLabels.put("notEmpty", "is not empty");
						return predicateLabels;
					}
				});
	}

	/**
	 * Returns a slash-joined path from the root down to the element. Each step is its qualified
	 * name plus "[id]" when the id is non-blank, for example "WebModel/SiteView[sv1]/Page[p1]".
	 */
	public static String getPathToRoot(Element elem) {
		List<String> list = new ArrayList<String>();
		String id = elem.valueOf("@id");
		if (!StringUtils.isBlank(id)) {
			id = new StringBuilder("[").append(id).append("]").toString();
		}
		list.add(new StringBuilder(elem.getQName().getQualifiedName()).append(id).toString());
		for (elem = elem.getParent(); elem != null; elem = elem.getParent()) {
			id = elem.valueOf("@id");
			if (!StringUtils.isBlank(id)) {
				id = new StringBuilder("[").append(id).append("]").toString();
			}
			list.add(0, new StringBuilder(elem.getQName().getQualifiedName()).append(id).toString());
		}
		return StringUtils.join(list, "/");
	}

	/**
	 * Reads enableURLFragments on the project's WebModel child; only the text "true" turns it on.
	 */
	public static boolean enableURLFragments(WRCache wr) {
		Element webProject = (Element) wr.getRequired("project");
		Element webModel = webProject.element("WebModel");
		return "true".equals(webModel.attributeValue("enableURLFragments"));
	}

	/**
	 * The project-level enableBrowserIntegration flag gates everything: when it is off every
	 * feature is off. When it is on, a named feature also needs its own attribute set to "true".
	 */
	private static boolean enableBrowserIntegration(final String featureAttributeName, final WRCache wr) {
		Element project = (Element) wr.getRequired("project");
		boolean enabled = "true".equals(project.attributeValue("enableBrowserIntegration"));
		if (enabled && featureAttributeName != null) {
			return "true".equals(project.attributeValue(featureAttributeName));
		}
		return enabled;
	}
	
	public static boolean enableBrowserIntegration(final WRCache wr) {
		return enableBrowserIntegration(null, wr);
	}
	
	public static boolean enableInspectElements(final WRCache wr) {
		return enableBrowserIntegration("enableInspectElements", wr);
	}
	
	/**
	 * A field is mandatory when its direct VRules children include a MandatoryValidationRule, or a
	 * CheckedFieldItemsValidationRule with predicate min or eq.
	 */
	public static boolean isMandatoryField(final Element field) {
		if (field == null) {
			return false;
		}
		if (field.selectSingleNode("VRules/MandatoryValidationRule") != null) {
			return true;
		}
		if (field.selectSingleNode("VRules/CheckedFieldItemsValidationRule[@predicate='min' or @predicate='eq']") != null) {
			return true;
		}
		return false;
	}
}
