/*
 * Resolves a layout path and its parameters for an element of a dom4j layout document by walking
 * up from that element through its ancestors. At each level it tries, in a fixed order, an
 * explicit layout-namespace attribute, matching UnitConfiguration children or Groovy-scripted
 * conditional layouts, and then the element's style as resolved by StyleUtils, before moving on to
 * the parent. Parameters are gathered along the same walk: the first non-empty set is taken, and
 * later levels are merged in through addParameters only when the project-wide inheritParameters
 * flag is true. Finished LayoutInfo objects are cached in infos and parsed parameter maps in
 * params, both per layout type and element, until discardLayoutCache prunes them. getConditionId
 * and findStylePage use the same walk-to-the-parent pattern for condition ids and error or login
 * pages.
 */
package com.cyderex.generator.helpers;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LayoutFinder {

	/**
	 * Kinds of layout this class can resolve. Each constant carries a short suffix string;
	 * parameter matching in getLayoutParameters uses the lowercased constant name, not this
	 * suffix.
	 */
	public enum LayoutType {
		ATTRIBUTE("attr"),
		CELL("cell"),
		FIELD("field"),
		FRAME("frame"),
		GRID("grid"),
		LINK("link"),
		PAGE("page"),
		UNIT("unit");
		
		private String suffix;
		
		private LayoutType(String suffix) {
			this.suffix = suffix;
		}
		
		public String getSuffix() {
			return suffix;
		}
	};

	/**
	 * Style pages that findStylePage can resolve; getAttributeName gives the layout attribute
	 * looked up on each element, e.g. ERROR -> "errorPage".
	 */
	public enum StylePageType {
		ERROR("error"), LOGIN("login");

		private String suffix;

		private StylePageType(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}

		public String getAttributeName() {
			return name().toLowerCase() + "Page";
		}
	}

	/**
	 * Namespace of every layout attribute and of the LayoutParameter and UnitConfiguration
	 * children read here.
	 */
	public static final Namespace LAYOUT_NS = Namespace.get("layout",
			"http://www.cyderex.com/2006/WebML/Layout");

	public static final QName LAYOUT_PARAM_QNAME =
		QName.get("LayoutParameter", LAYOUT_NS);

	public static final QName UNIT_CONF_QNAME =
		QName.get("UnitConfiguration", LAYOUT_NS);

	/**
	 * Wrapped around a condition id when its Negated attribute is "true", e.g. "c1" becomes
	 * "not(c1)".
	 */
	public static final String NEGATE_CONDITION_PREFIX = "not(";
	public static final String NEGATE_CONDITION_SUFFIX = ")";
	
	/**
	 * Cache of resolved layouts per type and element. An entry is stored as soon as its LayoutInfo
	 * is created, before its path is resolved.
	 */
	private Map<LayoutType, Map<Element, LayoutInfo>> infos =
		new EnumMap<LayoutType, Map<Element,LayoutInfo>>(LayoutType.class);
	/**
	 * Memoized LayoutParameter values per layout type and element, filled by getLayoutParameters.
	 */
	private Map<LayoutType, Map<Element, Map<String, String>>> params =
		new EnumMap<LayoutType, Map<Element,Map<String,String>>>(LayoutType.class);
	private LayoutUtils layoutUtils;
	private StyleUtils styleUtils;
	/**
	 * Null until setInheritParameters first runs; after that it keeps its value for the life of
	 * this finder.
	 */
	private Boolean inheritParameters;

	public LayoutFinder(LayoutUtils layoutUtils) {
		this.layoutUtils = layoutUtils;
		styleUtils = new StyleUtils(layoutUtils);
	}

	public StyleUtils getStyleUtils() {
		return styleUtils;
	}

	/**
	 * Takes a type name case-insensitively, e.g. "frame" -> FRAME; an unknown name makes valueOf
	 * throw IllegalArgumentException. UNIT and the sub-unit types are rejected because they need
	 * unit-type information that only their own entry points supply. A FRAME request on a
	 * layout:Unit element goes to the unit-frame search, which also checks UnitConfiguration
	 * children.
	 */
	public LayoutInfo findNonUnitLayout(Element elem,
			String layoutType) {
		LayoutType type = LayoutType.valueOf(layoutType.toUpperCase());
		if (type == null) {
			throw new IllegalArgumentException(
					"Invalid layout type: " + layoutType);
		} else if (type.equals(LayoutType.UNIT)) {
			throw new IllegalArgumentException(
					"findLayout invoked with layoutType=unit: use findUnitLayout instead");
		} else if (type.equals(LayoutType.ATTRIBUTE)
				|| type.equals(LayoutType.FIELD)
				|| type.equals(LayoutType.LINK)) {
			throw new IllegalArgumentException(
					"findLayout invoked with layoutType=" + layoutType
							+ ": use findSubUnitLayout instead");
		}
		// Must run before any walker, because each walker reads inheritParameters to decide
		// whether ancestor parameters are merged.
		setInheritParameters(elem);
		if (type.equals(LayoutType.FRAME) && "Unit".equals(elem.getName())
				&& LAYOUT_NS.equals(elem.getNamespace())) {
			return findUnitFrameLayout(elem);
		}
		return findNonUnitLayout(elem, type);
	}
	
	/**
	 * A cache hit returns the same LayoutInfo object as before, already post-processed and
	 * normalized. A miss resolves the path, maps the special values below, and then normalizes the
	 * parameters against the declarations StyleUtils gives for the resolved layout.
	 */
	private LayoutInfo findNonUnitLayout(Element elem, LayoutType layoutType) {
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, layoutType);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, layoutType);
		findNonUnitLayout(elem, layoutInfo);
		// Special path names: a CELL "Print Frame" becomes "WRDefault/Frame", a CELL "None"
		// becomes an empty path, and a FRAME "None" becomes "WRDefault/Empty".
		if (layoutType.equals(LayoutType.CELL) 
				&& layoutInfo.getPath().equals("Print Frame")) {
			layoutInfo.setPath("WRDefault/Frame");
		} else if (layoutType.equals(LayoutType.CELL) 
				&& layoutInfo.getPath().equals("None")) {
			layoutInfo.setPath("");
		} else if (layoutType.equals(LayoutType.FRAME) 
				&& layoutInfo.getPath().equals("None")) {
			layoutInfo.setPath("WRDefault/Empty");
		}
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}

	/**
	 * Per level it collects parameters, then takes an explicit layout attribute, then the
	 * element's style; the first non-empty path ends the walk, and a null parent ends it with the
	 * path unchanged.
	 */
	private void findNonUnitLayout(Element elem, LayoutInfo info) {
		if (elem == null) {
			return;
		}

		// The first non-empty parameter set found on the walk is kept; later levels only add to it
		// when inheritParameters is true.
		if (info.getParameters().isEmpty()) {
			info.setParameters(getLayoutParameters(elem, info.getType()));
		} else if (Boolean.TRUE.equals(inheritParameters)) {
			info.addParameters(getLayoutParameters(elem, info.getType()));
		}
		
		// An explicit layout attribute on this element wins over any style and stops the walk.
		String path = getXMLLayoutAttributeValue(elem, info.getAttributeName());
		if (!path.equals("")) {
			info.setPath(path);
			return;
		}
		
		String style = getElementStyle(elem);
		if (!style.equals("")) {
			path = styleUtils.getNonUnitLayoutPath(style, info);
			if (!path.equals("")) {
				// A style path that contains '/' is used as is; otherwise it is taken relative to
				// the style, e.g. style "Blue" and path "Grid" give "Blue/Grid".
				if (path.indexOf('/') != -1) {
					info.setPath(path);
				} else {
					info.setPath(style + '/' + path);
				}
				if (info.getParameters().isEmpty()) {
					info.setParameters(styleUtils.getNonUnitLayoutParameters(style,
							info.getType()));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(styleUtils.getNonUnitLayoutParameters(style,
							info.getType()));
				}
				return;
			}
		}

		// Nothing matched at this level, so the search goes on at the parent; the root's parent is
		// null, which stops it.
		findNonUnitLayout(elem.getParent(), info);
	}

	/**
	 * The unit type comes from createLayoutInfo, which reads it from the element referenced by the
	 * unitId attribute.
	 */
	public LayoutInfo findUnitLayout(Element elem) {
		setInheritParameters(elem);
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, LayoutType.UNIT);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, LayoutType.UNIT);
		findUnitLayout(elem, layoutInfo);
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}
	
	/**
	 * The given unit type replaces the one derived in createLayoutInfo, but a cache hit returns
	 * the earlier result and ignores unitTypeName.
	 */
	public LayoutInfo findUnitLayout(Element elem, String unitTypeName) {
		setInheritParameters(elem);
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, LayoutType.UNIT);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, LayoutType.UNIT); 
		layoutInfo.setUnitType(unitTypeName);
		findUnitLayout(elem, layoutInfo);
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}

	/**
	 * Takes the LayoutType directly, without the name checks of findSubUnitLayout, and sets the
	 * unit type explicitly before resolving.
	 */
	public LayoutInfo findSubUnitLayoutInfo(Element elem, String unitTypeName, LayoutType type) {
		setInheritParameters(elem);
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, type);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, type);
		layoutInfo.setUnitType(unitTypeName);
		findSubUnitLayout(elem, layoutInfo);
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}
	
	/**
	 * Per level it collects parameters; then on a layout:Unit element it checks only that
	 * element's layout attribute, while on other elements with a known unit type it checks the
	 * matching UnitConfiguration's parameters, layout attribute and style; after that comes the
	 * element's own style, then the parent.
	 */
	private void findUnitLayout(Element elem, LayoutInfo info) {
		if (elem == null) {
			return;
		}

		String unitType = info.getUnitType();
		if (info.getParameters().isEmpty()) {
			info.setParameters(getLayoutParameters(elem, info.getType()));
		} else if (Boolean.TRUE.equals(inheritParameters)) {
			info.addParameters(getLayoutParameters(elem, info.getType()));
		}

		// On a layout:Unit element, UnitConfiguration children are not consulted; if its attribute
		// is empty the search falls through to the element style.
		if ("Unit".equals(elem.getName())
				&& LAYOUT_NS.equals(elem.getNamespace())) {
			String path = getXMLLayoutAttributeValue(elem, info.getAttributeName());
			if (!path.equals("")) {
				info.setPath(path);
				return;
			}
		} else if (!StringUtils.isEmpty(unitType)) {
			Element unitConf = getUnitConfiguration(elem, unitType);
			if (unitConf != null) {
				if (info.getParameters().isEmpty()) {
					info.setParameters(getLayoutParameters(unitConf, info.getType()));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(getLayoutParameters(unitConf, info.getType()));
				}
				String path = getXMLLayoutAttributeValue(unitConf, info.getAttributeName());
				if (!path.equals("")) {
					info.setPath(path);
					return;
				}
				String style = getXMLLayoutAttributeValue(unitConf, "style");
				if (!style.equals("")) {
					path = styleUtils.getUnitLayoutPath(style, info);
					if (!path.equals("")) {
						if (path.indexOf('/') != -1) {
							info.setPath(path);
						} else {
							info.setPath(style + '/' + path);
						}
						if (info.getParameters().isEmpty()) {
							info.setParameters(styleUtils.getUnitLayoutParameters(style, info));
						} else if (Boolean.TRUE.equals(inheritParameters)) {
							info.addParameters(styleUtils.getUnitLayoutParameters(style, info));
						}
						return;
					}
				}
			}
		}
		
		String style = getElementStyle(elem);
		if (!style.equals("")) {
			String path = styleUtils.getUnitLayoutPath(style, info);
			if (!path.equals("")) {
				if (path.indexOf('/') != -1) {
					info.setPath(path);
				} else {
					info.setPath(style + '/' + path);
				}
				if (info.getParameters().isEmpty()) {
					info.setParameters(styleUtils.getUnitLayoutParameters(style, info));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(styleUtils.getUnitLayoutParameters(style, info));
				}
				return;
			}
		}
		
		findUnitLayout(elem.getParent(), info);
	}
	
	/**
	 * Only ATTRIBUTE, FIELD and LINK are accepted here, e.g. "field" -> FIELD; any other known
	 * type is rejected with a pointer to the other entry points.
	 */
	public LayoutInfo findSubUnitLayout(Element elem, String layoutType) {
		setInheritParameters(elem);
		LayoutType type = LayoutType.valueOf(layoutType.toUpperCase());
		if (type == null) {
			throw new IllegalArgumentException(
					"Invalid layout type: " + layoutType);
		} else if (!type.equals(LayoutType.ATTRIBUTE)
				&& !type.equals(LayoutType.FIELD)
				&& !type.equals(LayoutType.LINK)) {
			throw new IllegalArgumentException(
					"findLayout invoked with layoutType=" + layoutType
							+ ": use findUnitLayout or findNonUnitLayout instead");
		}
		return findSubUnitLayout(elem, type);
	}

	/**
	 * Same cache-then-resolve-then-normalize sequence as the other private entry points, with no
	 * path post-processing.
	 */
	private LayoutInfo findSubUnitLayout(Element elem, LayoutType layoutType) {
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, layoutType);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, layoutType);
		findSubUnitLayout(elem, layoutInfo);
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}

	/**
	 * The element's own parameters are collected only after the unit-configuration and conditional
	 * checks fail, unlike the other walkers, which collect them first.
	 */
	private void findSubUnitLayout(Element elem, LayoutInfo info) {
		if (elem == null) {
			return;
		}

		String unitType = info.getUnitType();
		String elemName = elem.getName();
		// Because && binds tighter than ||, this branch runs when the element is not named
		// Attribute, Field or Link, or is outside the layout namespace. Such elements try a
		// UnitConfiguration first and then conditional layouts; layout-namespace Attribute, Field
		// and Link elements try only conditional layouts.
		if (!"Attribute".equals(elemName) && !"Field".equals(elemName)
				&& !"Link".equals(elemName)
				|| !LAYOUT_NS.equals(elem.getNamespace())) {
			// With no unit type, getUnitConfiguration returns null, so only the conditional
			// layouts apply at this level.
			Element unitConf = getUnitConfiguration(elem, unitType);
			if (unitConf != null) {
				if (info.getParameters().isEmpty()) {
					info.setParameters(getLayoutParameters(unitConf, info.getType()));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(getLayoutParameters(unitConf, info.getType()));
				}
				String path = getXMLLayoutAttributeValue(unitConf, info.getAttributeName());
				if (!path.equals("")) {
					info.setPath(path);
					return;
				}
				String style = getXMLLayoutAttributeValue(unitConf, "style");
				if (!style.equals("")) {
					path = styleUtils.getSubUnitLayoutPath(style, info);
					if (!path.equals("")) {
						if (path.indexOf('/') != -1) {
							info.setPath(path);
						} else {
							info.setPath(style + '/' + path);
						}
						if (info.getParameters().isEmpty()) {
							info.setParameters(styleUtils.getSubUnitLayoutParameters(style, info));
						} else if (Boolean.TRUE.equals(inheritParameters)) {
							info.addParameters(styleUtils.getSubUnitLayoutParameters(style, info));
						}
						return;
					}
				}
			}

			String path = getConditionalSubUnitLayout(elem, info);
			if (!path.equals("")) {
				info.setPath(path);
				return;
			}
		} else {
			String path = getConditionalSubUnitLayout(elem, info);
			if (!path.equals("")) {
				info.setPath(path);
				return;
			}
		}

		if (info.getParameters().isEmpty()) {
			info.setParameters(getLayoutParameters(elem, info.getType()));
		} else if (Boolean.TRUE.equals(inheritParameters)) {
			info.addParameters(getLayoutParameters(elem, info.getType()));
		}

		String path = getXMLLayoutAttributeValue(elem, info.getAttributeName());
		if (!path.equals("")) {
			info.setPath(path);
			return;
		}

		String style = getElementStyle(elem);
		if (!style.equals("")) {
			path = styleUtils.getSubUnitLayoutPath(style, info);
			if (!path.equals("")) {
				if (path.indexOf('/') != -1) {
					info.setPath(path);
				} else {
					info.setPath(style + '/' + path);
				}
				if (info.getParameters().isEmpty()) {
					info.setParameters(styleUtils.getSubUnitLayoutParameters(style, info));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(styleUtils.getSubUnitLayoutParameters(style, info));
				}
				return;
			}
		}

		findSubUnitLayout(elem.getParent(), info);
	}

	/**
	 * Cached variant used by findNonUnitLayout for FRAME on a layout:Unit element; it maps "None"
	 * to "WRDefault/Empty" in the same way as the non-unit frame path.
	 */
	private LayoutInfo findUnitFrameLayout(Element elem) {
		LayoutInfo layoutInfo = getCachedLayoutInfo(elem, LayoutType.FRAME);
		if (layoutInfo != null) {
			return layoutInfo;
		}
		layoutInfo = createLayoutInfo(elem, LayoutType.FRAME);
		findUnitFrameLayout(elem, layoutInfo);
		if (layoutInfo.getPath().equals("None")) {
			layoutInfo.setPath("WRDefault/Empty");
		}
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}
	
	/**
	 * Skips the cache lookup, so each call resolves again. createLayoutInfo still stores the new
	 * object, which replaces any earlier FRAME entry for this element.
	 */
	public LayoutInfo findUnitFrameLayout(Element elem, String unitType) {
		setInheritParameters(elem);
		LayoutInfo layoutInfo = createLayoutInfo(elem, LayoutType.FRAME); 
		layoutInfo.setUnitType(unitType);
		findUnitFrameLayout(elem, layoutInfo);
		if (layoutInfo.getPath().equals("None")) {
			layoutInfo.setPath("WRDefault/Empty");
		}
		layoutInfo.normalizeParameters(styleUtils.getLayoutParameterDeclarations(layoutInfo));
		return layoutInfo;
	}

	/**
	 * Order per level: element parameters, UnitConfiguration parameters, UnitConfiguration layout
	 * attribute, UnitConfiguration style, element layout attribute, element style, then the
	 * parent. Style lookups here use the sub-unit variants of StyleUtils.
	 */
	private void findUnitFrameLayout(Element elem, LayoutInfo info) {
		if (elem == null) {
			return;
		}

		String unitType = info.getUnitType();
		if (info.getParameters().isEmpty()) {
			info.setParameters(getLayoutParameters(elem, info.getType()));
		} else if (Boolean.TRUE.equals(inheritParameters)) {
			info.addParameters(getLayoutParameters(elem, info.getType()));
		}

		Element unitConf = getUnitConfiguration(elem, unitType);
		if (unitConf != null) {
			if (info.getParameters().isEmpty()) {
				info.setParameters(getLayoutParameters(unitConf, info.getType()));
			} else if (Boolean.TRUE.equals(inheritParameters)) {
				info.addParameters(getLayoutParameters(unitConf, info.getType()));
			}
			
			String path = getXMLLayoutAttributeValue(unitConf,
					info.getAttributeName());
			if (!path.equals("")) {
				info.setPath(path);
				return;
			}
			
			String style = getXMLLayoutAttributeValue(unitConf, "style");
			if (!style.equals("")) {
				path = styleUtils.getSubUnitLayoutPath(style, info);
				if (!path.equals("")) {
					if (path.indexOf('/') != -1) {
						info.setPath(path);
					} else {
						info.setPath(style + '/' + path);
					}
					if (info.getParameters().isEmpty()) {
						info.setParameters(styleUtils.getSubUnitLayoutParameters(style, info));
					} else if (Boolean.TRUE.equals(inheritParameters)) {
						info.addParameters(styleUtils.getSubUnitLayoutParameters(style, info));
					}
					return;
				}
			}
		}

		String path = getXMLLayoutAttributeValue(elem, info.getAttributeName());
		if (!path.equals("")) {
			info.setPath(path);
			return;
		}

		String style = getElementStyle(elem);
		if (!style.equals("")) {
			path = styleUtils.getSubUnitLayoutPath(style, info);
			if (!path.equals("")) {
				if (path.indexOf('/') != -1) {
					info.setPath(path);
				} else {
					info.setPath(style + '/' + path);
				}
				if (info.getParameters().isEmpty()) {
					info.setParameters(styleUtils.getSubUnitLayoutParameters(style,
							info));
				} else if (Boolean.TRUE.equals(inheritParameters)) {
					info.addParameters(styleUtils.getSubUnitLayoutParameters(style,
							info));
				}
				return;
			}
		}

		findUnitFrameLayout(elem.getParent(), info);
	}

	/**
	 * Only runs when createLayoutInfo set a context element, i.e. the layout was requested on an
	 * Attribute, Field or Link of the matching type. It goes through the conditional-layout
	 * children in document order. The text of each child is run as a Groovy script, and the first
	 * child whose script yields true gives the layout attribute value, which is empty if that
	 * attribute is absent.
	 */
	private String getConditionalSubUnitLayout(Element elem, LayoutInfo info) {
		if (info.getContextElement() == null) {
			return "";
		}
		for (Iterator<?> i = elem.elementIterator(info
						.getConditionalLayoutQName()); i.hasNext();) {
			Element layoutElem = (Element) i.next();
			String elemLayout = layoutElem
					.attributeValue(info.getAttributeName(), "");
			String scriptText = layoutElem.getText();
			// isWhitespace is also true for empty text, so children without a script are skipped.
			if (StringUtils.isWhitespace(scriptText)) {
				continue;
			}
			try {
				Class<?> script = layoutUtils.parseScript(scriptText);
				Binding binding = new Binding();
				binding.setVariable("element", info.getContextElement());
				// Scripts can reach other model elements by id; the argument is turned into a
				// string with ObjectUtils.toString, which maps null to "".
				binding.setVariable("getById", new Closure(script) {
					public Object doCall(Object obj) {
						return layoutUtils.getElementRetriever().getById(
								ObjectUtils.toString(obj));
					}
				});
				Script scriptObject = InvokerHelper.createScript(script,
						binding);
				Object result = scriptObject.run();
				if (result == null) {
					continue;
				}
				// Boolean.valueOf accepts only "true" in any case, e.g. Boolean.TRUE or "TRUE"
				// match, while "yes" or 1 do not.
				boolean b = Boolean.valueOf(result.toString());
				if (!b) {
					continue;
				}
				return elemLayout;
			} catch (Throwable e) {
				continue;
			}
		}
		return "";
	}
	
	/**
	 * Returns the first UnitConfiguration child whose unitType attribute equals unitType, or null
	 * when either argument is null or no child matches.
	 */
	private Element getUnitConfiguration(Element elem, String unitType) {
		if (elem == null || unitType == null) {
			return null;
		}
		for (Iterator<?> i = elem.elementIterator(UNIT_CONF_QNAME); i.hasNext();) {
			Element unitConf = (Element) i.next();
			if (unitType.equals(unitConf.attributeValue("unitType"))) {
				return unitConf;
			}
		}
		return null;
	}

	/**
	 * Registers the new LayoutInfo in the cache before doing anything else. It then derives the
	 * unit type as the element name of the model element found through a unitId attribute, and for
	 * a sub-unit type sets the context element used by conditional layouts.
	 */
	private LayoutInfo createLayoutInfo(Element elem, LayoutType layoutType) {
		LayoutInfo info = new LayoutInfo(layoutType);
		cacheLayoutInfo(info, elem, layoutType);
		if (layoutType.equals(LayoutType.UNIT) ||
				(layoutType.equals(LayoutType.FRAME) 
						&& "Unit".equals(elem.getName()) 
						&& LAYOUT_NS.equals(elem.getNamespace()))) {
			// A missing unitId is looked up as "", and a null result leaves the unit type unset.
			Element unit = layoutUtils.getElementRetriever().getById(
					elem.attributeValue("unitId", ""));
			if (unit != null) {
				info.setUnitType(unit.getName());
			}
		} 
		else if (layoutType.equals(LayoutType.ATTRIBUTE)
				|| layoutType.equals(LayoutType.FIELD)
				|| layoutType.equals(LayoutType.LINK)) {
			String name = elem.getName();
			if (LAYOUT_NS.equals(elem.getNamespace())) {
				if (name.equals("Attribute")
						&& layoutType.equals(LayoutType.ATTRIBUTE)) {
					// The context element is set only when the element name matches the requested
					// type, e.g. a layout:Field asked for FIELD but not for LINK.
					info.setContextElement(elem);
				} else if (name.equals("Field")
						&& layoutType.equals(LayoutType.FIELD)) {
					info.setContextElement(elem);
				} else if (name.equals("Link")
						&& layoutType.equals(LayoutType.LINK)) {
					info.setContextElement(elem);
				}
				Element parent = elem.getParent();
				if (parent != null) {
					name = parent.getName();
					if (LAYOUT_NS.equals(parent.getNamespace())) {
						if (name.equals("Unit")) {
							Element unit = layoutUtils.getElementRetriever().getById(
											parent.attributeValue("unitId", ""));
							if (unit != null) {
								info.setUnitType(unit.getName());
							}
						} else if (name.equals("Cell") || name.equals("CustomLocation")) {
							// Under a Cell or CustomLocation, the unit is referenced by the
							// element's own unitId rather than the parent's.
							Element unit = layoutUtils.getElementRetriever().getById(
											elem.attributeValue("unitId", ""));
							if (unit != null) {
								info.setUnitType(unit.getName());
							}
						}
					}
				}
			}
		}
		return info;
	}

	/**
	 * Reads each element's LayoutParameter children once per type and returns the memoized map on
	 * later calls, even when that map is empty.
	 */
	private Map<String, String> getLayoutParameters(Element elem, LayoutType layoutType) {
		Map<Element, Map<String, String>> typeParams = params.get(layoutType);
		if (typeParams == null) {
			typeParams = new HashMap<Element, Map<String, String>>();
			params.put(layoutType, typeParams);
		}
		Map<String, String> values = typeParams.get(elem);
		if (values == null) {
			values = new HashMap<String, String>();
			// Matching uses the lowercased constant name, so ATTRIBUTE expects type="attribute",
			// not its suffix "attr"; for a repeated name, the later value overwrites the earlier
			// one.
			String paramType = layoutType.name().toLowerCase();
			for (Iterator<?> i = elem.elementIterator(LAYOUT_PARAM_QNAME); i.hasNext();) {
				Element paramElem = (Element) i.next();
				String name = paramElem.attributeValue("name", "");
				String value = paramElem.attributeValue("value", "");
				String type = paramElem.attributeValue("type", "");
				if (type.equals(paramType)) {
					values.put(name, value);
				}
			}
			typeParams.put(elem, values);
			return values;
		} else {
			return values;
		}
	}

	/**
	 * A null element never hits the cache, so its layout is always resolved again.
	 */
	private LayoutInfo getCachedLayoutInfo(Element elem, LayoutType layoutType) {
		if (elem != null) {
			Map<Element, LayoutInfo> layoutInfo = infos.get(layoutType); 
			if (layoutInfo != null) {
				return layoutInfo.get(elem);
			}
		}
		return null;
	}

	private void cacheLayoutInfo(LayoutInfo info, Element elem, LayoutType layoutType) {
		if (elem == null) {
			return;
		}
		Map<Element, LayoutInfo> layoutInfo = infos.get(layoutType);
		if (layoutInfo == null) {
			layoutInfo = new HashMap<Element, LayoutInfo>();
			infos.put(layoutType, layoutInfo);
		}
		layoutInfo.put(elem, info);
	}

	/**
	 * Keeps only entries whose element's qualified name, e.g. "layout:Unit", is in validTagNames;
	 * removal goes through the iterator so the maps can be changed while they are traversed.
	 * inheritParameters is not reset.
	 */
	public void discardLayoutCache(Set<String> validTagNames) {
		for (Map<Element, LayoutInfo> map : infos.values()) {
			for (Iterator<Map.Entry<Element, LayoutInfo>> i = map.entrySet().iterator(); i.hasNext();) {
				Element elem = i.next().getKey();
				if (!validTagNames.contains(elem.getQualifiedName())) {
					i.remove();
				}
			}
		}
		for (Map<Element, Map<String, String>> map : params.values()) {
			for (Iterator<Map.Entry<Element, Map<String, String>>> i = map.entrySet().iterator(); i.hasNext();) {
				Element elem = i.next().getKey();
				if (!validTagNames.contains(elem.getQualifiedName())) {
					i.remove();
				}
			}
		}
	}
	
	/**
	 * Reads an attribute in the layout namespace and returns "" when it is absent, which is what
	 * every caller tests for.
	 */
	private String getXMLLayoutAttributeValue(Element elem, String name) {
		return elem.attributeValue(QName.get(name, LAYOUT_NS), "");
	}

	/**
	 * Returns null when no element up to the root supplies the page; an unknown page type makes
	 * valueOf throw IllegalArgumentException.
	 */
	public String findStylePage(Element elem, String pageType) {
		StylePageType type = StylePageType.valueOf(pageType.toUpperCase());
		if (type == null) {
			throw new IllegalArgumentException("Invalid style page type: "
					+ pageType);
		}
		return findStylePage(elem, type);
	}

	/**
	 * An explicit attribute such as layout:loginPage is returned as is, while a style page is
	 * always prefixed with the style, e.g. "WRDefault/login", even if it contains '/'.
	 */
	private String findStylePage(Element elem, StylePageType pageType) {
		if (elem == null) {
			return null;
		}

		String path = getXMLLayoutAttributeValue(elem,
				pageType.getAttributeName());
		if (!path.equals("")) {
			return path;
		}

		String style = getElementStyle(elem);
		if (!style.equals("")) {
			path = styleUtils.getStylePage(style, pageType);
			if (!path.equals("")) {
				return style + '/' + path;
			}
		}

		return findStylePage(elem.getParent(), pageType);
	}

	/**
	 * A WebProject element without a style falls back to "WRDefault", so any walk that reaches it
	 * still finds the default style.
	 */
	private String getElementStyle(Element elem) {
		String style = getXMLLayoutAttributeValue(elem, "style");
		if (style.equals("") && elem != null &&
				elem.getName().equals("WebProject")) {
			style = "WRDefault";
		}
		return style;
	}
	
	/**
	 * The starting element stays the script context while _getConditionId climbs through the
	 * ancestors.
	 */
	public String getConditionId(Element elem, String attrName, String elementName) {
		return _getConditionId(elem, elem, attrName, elementName);
	}
	
	/**
	 * Per level: an optional child selected by the elementName XPath whose script passes gives its
	 * condition attribute, or its conditionVariable with a "cexpr_" prefix. Failing that, the
	 * attrName attribute, or attrName+"Variable" with the prefix, is used and negated when
	 * attrName+"Negated" is "true". For example, condVariable="v1" with condNegated="true" gives
	 * "not(cexpr_v1)". If the result is blank, the parent is tried.
	 */
	private String _getConditionId(Element ctxElement, Element elem, String attrName,
			String elementName) {
		String condId = null;
		if (elementName != null) {
			Element conditionalCondition = (Element) elem
					.selectSingleNode(elementName);
			if (conditionalCondition != null
					&& verifyCondition(ctxElement, conditionalCondition.getText())) {
				condId = conditionalCondition.valueOf("@condition");
				if (StringUtils.isBlank(condId)) {
					// CHECK conditionVariable associated with conditionalCondition
					condId = conditionalCondition.valueOf("@conditionVariable");
					if (!StringUtils.isBlank(condId)) {
						return "cexpr_" + condId;
					}
				}
				// A matching conditional child ends the search here without negation, even when
				// both of its attributes are blank.
				return condId;
			}
		}
		if (StringUtils.isBlank(condId)) {
			condId = elem.valueOf("@" + attrName);
			if (StringUtils.isBlank(condId)) {
				// CHECK conditionVariable
				condId = elem.valueOf("@" + attrName + "Variable");
				if (!StringUtils.isBlank(condId)) {
					condId = "cexpr_" + condId;
				}
			}
			if (!StringUtils.isBlank(condId)) {
				String negAttr = elem.valueOf("@" + attrName + "Negated");
				if (negAttr.equals("true")) {
					condId = NEGATE_CONDITION_PREFIX + condId
							+ NEGATE_CONDITION_SUFFIX;
				}
			}
		}
		// Only blank results go up to the parent; at the root the blank or null value is returned.
		if (StringUtils.isBlank(condId)) {
			Element parent = elem.getParent();
			if (parent != null) {
				condId = _getConditionId(ctxElement, parent, attrName, elementName);
			}
		}
		return condId;
	}

	/**
	 * Evaluates the script with the same "element" and "getById" bindings as the conditional
	 * layouts; a null result, any string other than "true" in any case, or any Throwable gives
	 * false.
	 */
	private boolean verifyCondition(Element elem, String scriptText) {
		try {
			Class<?> script = layoutUtils.parseScript(scriptText);
			Binding binding = new Binding();
			binding.setVariable("element", elem);
			binding.setVariable("getById", new Closure(script) {
				public Object doCall(Object obj) {
					return layoutUtils.getElementRetriever().getById(
							ObjectUtils.toString(obj));
				}
			});
			Script scriptObject = InvokerHelper.createScript(script, binding);
			Object result = scriptObject.run();
			if (result == null) {
				return false;
			}
			return Boolean.valueOf(result.toString());
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * The first element passed to any entry point decides the flag for all later calls. Only the
	 * exact value "true" of the WebModel's layout:inheritParameters attribute enables merging; a
	 * missing or other value gives FALSE.
	 */
	private void setInheritParameters(Element elem) {
		if (inheritParameters != null) {
			return;
		}
		inheritParameters =
			"true".equals(elem.valueOf("/WebProject/WebModel/@layout:inheritParameters")) ?
					Boolean.TRUE : Boolean.FALSE;
	}

}
