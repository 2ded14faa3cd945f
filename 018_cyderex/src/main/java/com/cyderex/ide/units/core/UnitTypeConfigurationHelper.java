package com.cyderex.ide.units.core;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Static helpers that read and write the attributes and child text of a unit type configuration
 * element; not instantiable.
 */
public final class UnitTypeConfigurationHelper {
	/**
	 * The default unit id prefix.
	 */
	public static final String DEFAULT_UNIT_ID_PREFIX = "unit";
	/**
	 * The default sub-unit id prefix.
	 */
	public static final String DEFAULT_SUB_UNIT_ID_PREFIX = "su";
	private static final String SEPARATOR = ".";

	/**
	 * Acronyms that are fully upper-cased when they form the first word of a name derived in
	 * getNormalizedAttribute.
	 */
	private static final Set<String> FULL_UPPER_WORDS = new HashSet<String>();
	static {
		FULL_UPPER_WORDS.add("BLOB");
		FULL_UPPER_WORDS.add("DB");
		FULL_UPPER_WORDS.add("HTML");
		FULL_UPPER_WORDS.add("SMTP");
		FULL_UPPER_WORDS.add("SOAP");
		FULL_UPPER_WORDS.add("URI");
		FULL_UPPER_WORDS.add("URL");
		FULL_UPPER_WORDS.add("WSDL");
		FULL_UPPER_WORDS.add("XML");
		FULL_UPPER_WORDS.add("XSD");
		FULL_UPPER_WORDS.add("XSL");
	}

	private UnitTypeConfigurationHelper() {
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit,
	 * false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit,
	 * false otherwise
	 */
	public static final boolean isContent(Element unitElem) {
		// The type attribute is a '|' separated list with surrounding blanks stripped, so "content
		// | operation" matches both kinds. A missing or empty attribute yields no tokens and
		// false.
		String[] ss = StringUtils.split(
				unitElem.attributeValue("type", ""), '|');
		for (String type : ss) {
			if (StringUtils.strip(type).equals("content")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the configuration element refers to a WebML operation,
	 * false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML operation,
	 * false otherwise
	 */
	public static final boolean isOperation(Element unitElem) {
		String[] ss = StringUtils.split(
				unitElem.attributeValue("type", ""), '|');
		for (String type : ss) {
			if (StringUtils.strip(type).equals("operation")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the set of view types that can contain the unit associated
	 * with the configuration.
	 * @param unitElem the configuration element
	 * @return the set of view types that can contain the unit associated
	 * with the configuration.
	 */
	public static Set<String> getViewTypes(Element unitElem) {
		// Only a missing attribute falls back to SiteView and ServiceView. A present but blank
		// attribute yields an empty set.
		Set<String> viewTypes = new HashSet<String>();
		String views = unitElem.attributeValue("views");
		if (views != null) {
			String[] ss = StringUtils.split(
					unitElem.attributeValue("views", ""), '|');
			for (String viewType : ss) {
				viewTypes.add(StringUtils.strip(viewType));
			}
		} else {
			viewTypes.add("SiteView");
			viewTypes.add("ServiceView");
		}
		return viewTypes;
	}
	
	public static String getIdPrefix(Element unitElem) {
		return unitElem.attributeValue("idPrefix", "");
	}

	public static String getNormalizedIdPrefix(Element unitElem) {
		// All whitespace is removed, not just trimmed. An empty result falls back to "unit" for an
		// element named Unit and to "su" for any other element.
		String idPrefix = StringUtils.deleteWhitespace(getIdPrefix(unitElem));
		if (idPrefix.equals("")) {
			if (unitElem.getName().equals("Unit")) {
				return DEFAULT_UNIT_ID_PREFIX;
			} else {
				return DEFAULT_SUB_UNIT_ID_PREFIX;
			}
		} else {
			return idPrefix;
		}
	}
	
	public static String getNamePrefix(Element unitElem) {
		return unitElem.attributeValue("namePrefix", "");
	}
	
	/**
	 * Returns the name prefix for a new WebML unit as specified
	 * by the configuration element.
	 * @param unitElem the configuration element
	 * @return the name prefix for a new WebML unit as specified
	 * by the configuration element
	 */
	public static String getNormalizedNamePrefix(Element unitElem, String unitTypeName) {
		// Splitting on whitespace and joining with one space trims and collapses blank runs. A
		// blank prefix falls back to the unit type name.
		String namePrefix = StringUtils.defaultString(
				StringUtils.join(StringUtils.split(getNamePrefix(unitElem)), ' '));
		if (namePrefix.equals("")) {
			return unitTypeName;
		} else {
			return namePrefix;
		}
	}

	public static String getLabel(Element unitElem) {
		return unitElem.attributeValue("label", "");
	}

	/**
	 * Returns the label associated with the configuration element.
	 * @param unitElem the configuration element
	 * @return the label associated with the configuration element
	 */
	public static String getNormalizedLabel(Element unitElem, String unitTypeName) {
		// A blank label is derived from the camel-case type name instead.
		String label = StringUtils.defaultString(
				StringUtils.join(StringUtils.split(getLabel(unitElem)), ' '));
		if (label.equals("")) {
			StringBuffer buffer = new StringBuffer();
			// A space goes before each capital; single-letter words are then joined without a
			// space. For example, "XMLInputUnit" becomes "X M L Input Unit" and then "XML Input
			// Unit".
			String[] words = StringUtils.split(unitTypeName.replaceAll("([A-Z])", " $1"));
			for (int i = 0; i < words.length; i++) {
				buffer.append(words[i]);
				if (i < words.length - 1 && (words[i].length() > 1 || words[i + 1].length() > 1)) {
					buffer.append(' ');
				}
			}
			return buffer.toString();
		} else {
			return label;
		}
	}

	public static String getNormalizedAttribute(Element unitElem, String attrName, String altAttrName) {
		String normalized = StringUtils.defaultString(
				StringUtils.join(StringUtils.split(getAttribute(unitElem, attrName)), ' '));
		if (normalized.equals("")) {
			StringBuffer buffer = new StringBuffer();
			// A missing alternate attribute reads as "", so the result is then "". The first word
			// is capitalized and fully upper-cased if it is listed in FULL_UPPER_WORDS. For
			// example, "xmlFile" becomes "XML File".
			String[] words = StringUtils.split(getAttribute(unitElem, altAttrName).replaceAll("([A-Z])", " $1"));
			for (int i = 0; i < words.length; i++) {
				if (i == 0) {
					String word = StringUtils.capitalize(words[i]);
					if (FULL_UPPER_WORDS.contains(word.toUpperCase())) {
						buffer.append(word.toUpperCase());
					} else {
						buffer.append(word);
					}
				} else {
					buffer.append(words[i]);
				}
				// The spacing test uses the words as split, not as capitalized.
				if (i < words.length - 1 && (words[i].length() > 1 || words[i + 1].length() > 1)) {
					buffer.append(' ');
				}
			}
			return buffer.toString();
		} else {
			return normalized;
		}
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit
	 * with a custom icon, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit
	 * with a custom icon, false otherwise.
	 */
	public static boolean hasCustomIcon(Element unitElem) {
		// Only the exact string "true" counts. A missing attribute or "True" gives false, and the
		// same holds for the flags below.
		return "true".equals(unitElem.attributeValue("customIcon"));
	}

	/**
	 * Returns true if the configuration element refers to a form-based WebML unit.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a form-based WebML unit,
	 * false otherwise.
	 */
	public static boolean isFormBased(Element unitElem) {
		return "true".equals(unitElem.attributeValue("formBased"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the source of links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the source of links, false otherwise.
	 */
	public static boolean isLinkSource(Element unitElem) {
		return "true".equals(unitElem.attributeValue("linkSource"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the target of links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the target of links, false otherwise.
	 */
	public static boolean isLinkTarget(Element unitElem) {
		return "true".equals(unitElem.attributeValue("linkTarget"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the source of OK links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the source of OK links, false otherwise.
	 */
	public static boolean isOKLinkSource(Element unitElem) {
		return "true".equals(unitElem.attributeValue("okLinkSource"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the target of OK links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the target of OK links, false otherwise.
	 */
	public static boolean isOKLinkTarget(Element unitElem) {
		return "true".equals(unitElem.attributeValue("okLinkTarget"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the source of KO links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the source of KO links, false otherwise.
	 */
	public static boolean isKOLinkSource(Element unitElem) {
		return "true".equals(unitElem.attributeValue("koLinkSource"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML unit that
	 * can be the target of KO links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML unit that 
	 * can be the target of KO links, false otherwise.
	 */
	public static boolean isKOLinkTarget(Element unitElem) {
		return "true".equals(unitElem.attributeValue("koLinkTarget"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML operation that
	 * can have multiple outgoing OK links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML operation that
	 * can have multiple outgoing OK links, false otherwise.
	 */
	public static boolean isMultipleOKLinkCardinality(Element unitElem) {
		return "true".equals(unitElem.attributeValue("multipleOKLinkCardinality"));
	}

	/**
	 * Returns true if the configuration element refers to a WebML operation that
	 * can have multiple outgoing KO links, false otherwise.
	 * @param unitElem the configuration element
	 * @return true if the configuration element refers to a WebML operation that
	 * can have multiple outgoing KO links, false otherwise.
	 */
	public static boolean isMultipleKOLinkCardinality(Element unitElem) {
		return "true".equals(unitElem.attributeValue("multipleKOLinkCardinality"));
	}

	/**
	 * Returns the default type of intra-page link that can be created for
	 * the WebML unit associated with the configuration element.
	 * @param unitElem the configuration element
	 * @return the default type of intra-page link that can be created for
	 * the WebML unit associated with the configuration element
	 */
	public static String getDefaultIntraPageLinkType(Element unitElem) {
		// Any value other than "automatic" or "transport", including a missing attribute, becomes
		// "normal".
		String defaultIntraPageLinkType = unitElem.attributeValue("defaultIntraPageLinkType", "");
		if (defaultIntraPageLinkType.equals("automatic") || defaultIntraPageLinkType.equals("transport")) {
			return defaultIntraPageLinkType;
		} else {
			return "normal";
		}
	}

	/**
	 * Returns the default type of intra-page link with target a
	 * WebML operation that can be created for the WebML unit
	 * associated with the configuration element.
	 * @param unitElem the configuration element
	 * @return the default type of intra-page link with target a
	 * WebML operation that can be created for the WebML unit
	 * associated with the configuration element
	 */
	public static String getDefaultTowardsOperationLinkType(Element unitElem) {
		// Only "transport" is kept; everything else becomes "normal".
		String defaultTowardsOperationLinkType = unitElem.attributeValue("defaultTowardsOperationLinkType", "");
		if (defaultTowardsOperationLinkType.equals("transport")) {
			return defaultTowardsOperationLinkType;
		} else {
			return "normal";
		}
	}

	/**
	 * Returns the Javascript code associated with the configuration element for
	 * evaluating if a given OK link coming from an instance of the WebML unit
	 * associated with the configuration can be equipped with link parameters. 
	 * @param unitElem the configuration element
	 * @return the Javascript code associated with the configuration element for
	 * evaluating if a given OK link coming from an instance of the WebML unit
	 * associated with the configuration can be equipped with link parameters.
	 */
	public static String getOKLinkCodesScript(Element unitElem) {
		// valueOf evaluates an XPath, so this is the text of the child element OKLinkCodes. It is
		// "" when that child is absent.
		return unitElem.valueOf("OKLinkCodes");
	}

	/**
	 * Returns the Javascript code associated with the configuration element for
	 * evaluating if a given KO link coming from an instance of the WebML unit
	 * associated with the configuration can be equipped with link parameters. 
	 * @param unitElem the configuration element
	 * @return the Javascript code associated with the configuration element for
	 * evaluating if a given KO link coming from an instance of the WebML unit
	 * associated with the configuration can be equipped with link parameters.
	 */
	public static String getKOLinkCodesScript(Element unitElem) {
		return unitElem.valueOf("KOLinkCodes");
	}

	/**
	 * Returns the Javascript code associated with the configuration element for
	 * retrieving i18n labels associated with a given OK or KO link outgoing
	 * from an instance of the WebML unit associated with the configuration.
	 * @param unitElem the configuration element
	 * @return the Javascript code associated with the configuration element for
	 * retrieving i18n labels associated with a given OK or KO link outgoing
	 * from an instance of the WebML unit associated with the configuration.
	 */
	public static String getI18NLabelsScript(Element unitElem) {
		return unitElem.valueOf("I18NLabels");
	}
	
	public static String getAttribute(Element elem, String name) {
		return elem.attributeValue(name, "");
	}

	public static String getAttribute(Element elem, String name,
			String defaultIfEmpty) {
		return elem.attributeValue(name, defaultIfEmpty);
	}
	
	/**
	 * Returns true only when the stored value actually changes. A missing attribute counts as "",
	 * so setting "" on it adds nothing and returns false.
	 */
	public static boolean setIdPrefix(Element unitElem, String value) {
		if (!unitElem.attributeValue("idPrefix", "").equals(value)) {
			unitElem.addAttribute("idPrefix", value);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean setNamePrefix(Element unitElem, String value) {
		if (!unitElem.attributeValue("namePrefix", "").equals(value)) {
			unitElem.addAttribute("namePrefix", value);
			return true;
		} else {
			return false;
		}
	}

	public static boolean setLabel(Element unitElem, String value) {
		if (!unitElem.attributeValue("label", "").equals(value)) {
			unitElem.addAttribute("label", value);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean setType(Element unitElem, boolean contentUnitSelection, boolean operationUnitSelection, boolean bothUnitsSelection) {
		String type = "";
		// Content takes precedence over operation, and operation over both. With no flag set the
		// type becomes "".
		if (contentUnitSelection) {
			type = "content";
		} else if (operationUnitSelection) {
			type = "operation";
		} else if (bothUnitsSelection) {
			type = "content|operation";
		}
		if (!unitElem.attributeValue("type", "").equals(type)) {
			unitElem.addAttribute("type", type);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean setAttribute(Element elem, String attrName, String value) {
		if (!elem.attributeValue(attrName, "").equals(value)) {
			elem.addAttribute(attrName, value);
			return true;
		} else {
			return false;
		}
	}

	public static boolean setText(Element elem, String text) {
		// Line endings are compared after normalizing, so CRLF versus LF alone is not a change.
		// The text is stored exactly as given.
		if (!normalizeLineSeparator(elem.getText()).equals(normalizeLineSeparator(text))) {
			elem.setText(text);
			return true;
		} else {
			return false;
		}
	}
	
	private static final String normalizeLineSeparator(String s) {
		// CRLF must be replaced before lone CR, or "\r\n" would turn into two line breaks.
		s = StringUtils.replace(s, "\r\n", "\n");
		s = StringUtils.replace(s, "\r", "\n");
		return s;
	}
	
	public static String getText(Element propElem) {
		return propElem.getText();
	}
	
	public static boolean canPlaceLayoutUnit(Element unitElem) {
		return "true".equals(unitElem.attributeValue("canPlaceLayoutUnit"));
	}
	
	public static boolean canPlaceLayoutAttributes(Element unitElem) {
		return "true".equals(unitElem.attributeValue("canPlaceLayoutAttributes"));
	}
	
	public static boolean canPlaceLayoutFields(Element unitElem) {
		return "true".equals(unitElem.attributeValue("canPlaceLayoutFields"));
	}
	
	public static boolean canPlaceLayoutLinks(Element unitElem) {
		return "true".equals(unitElem.attributeValue("canPlaceLayoutLinks"));
	}
	
	/**
	 * Accepts exactly three dot-separated non-negative integers, such as "1.2.3". Null, "1.2" and
	 * "1.-2.3" give false. Empty tokens are dropped, so "1..2.3" still counts as three. Numbers
	 * too large for an int give false.
	 */
	public static boolean checkVersion(String unitVersion) {
		String value = StringUtils.defaultString(unitVersion);
		String[] tokens = StringUtils.split(value, SEPARATOR);
		if (tokens.length != 3) {
			return false;
		}
		try {
			checkNonNegativeInteger(tokens[0]);
			checkNonNegativeInteger(tokens[1]);
			checkNonNegativeInteger(tokens[2]);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	private static void checkNonNegativeInteger(String s) throws NumberFormatException {
		// Non-numeric or out-of-range text throws here, and checkVersion turns that into false.
		int value = Integer.parseInt(s);
		if (value < 0) {
			throw new NumberFormatException();
		}
	}
}
