package com.cyderex.generator.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Utility class for getting the configuration of a given Style.
 */
public class StyleUtils {
  /**
   * One element shared by every style and instance whose Layout.xml is absent or unreadable.
   * Callers must not modify it.
   */
  private static final Element EMPTY_LAYOUT_ELEMENT = DocumentFactory.getInstance().createDocument().addElement("Layout");
  private static final Pattern PARAM_TAG_PATTERN = Pattern.compile("<wr:LayoutParameter[^>]*>");
  /**
   * The non-greedy match stays inside the tag already cut by PARAM_TAG_PATTERN, e.g. name="cols"
   * in <wr:LayoutParameter name="cols" type="int"/>.
   */
  private static final Pattern PARAM_NAME_PATTERN = Pattern.compile("name=\".*?\"");
  private static final Pattern PARAM_LABEL_PATTERN = Pattern.compile("label=\".*?\"");
  private static final Pattern PARAM_DEFAULT_PATTERN = Pattern.compile("default=\".*?\"");
  private static final Pattern PARAM_TYPE_PATTERN = Pattern.compile("type=\".*?\"");
  private static final Pattern PARAM_VALUES_PATTERN = Pattern.compile("values=\".*?\"");

  /**
   * Per-instance caches keyed by style or layout key. They are never cleared, so file changes made
   * after the first lookup are not seen.
   */
  private Map<String, Element> configurations;
  private LayoutUtils layoutUtils;
  private Map<String, Map<String, Map<String, String>>> paramDeclarations; 
  private Map<String, Map<String, Element>> unitConfs;
  
  /**
   * Constructor.
   * 
   * @param layoutUtils
   *          the {@link LayoutUtils} instance
   */
  public StyleUtils(LayoutUtils layoutUtils) {
    this.configurations = new HashMap<String, Element>();
    this.paramDeclarations = new HashMap<String, Map<String, Map<String, String>>>();
    this.unitConfs = new HashMap<String, Map<String, Element>>();
    this.layoutUtils = layoutUtils;
  }

  /**
   * Returns default non unit layout parameters for a given style.
   * 
   * @param style
   *          the name of the style
   * @param layoutType
   *          the kind of non unit layout
   * @return default parameters map(name -> value)
   */
  public Map<String, String> getNonUnitLayoutParameters(String style, LayoutFinder.LayoutType layoutType) {
    Map<String, String> values = new HashMap<String, String>();
    // Enum names are lowercased to match the type attribute, e.g. UNIT matches type="unit". A
    // repeated parameter name keeps the last value.
    String paramType = layoutType.name().toLowerCase();
    Iterator<?> i = getStyleConfiguration(style).elementIterator("LayoutParameter");
    while (i.hasNext()) {
      Element paramElem = (Element) i.next();
      String name = paramElem.attributeValue("name", "");
      String value = paramElem.attributeValue("value", "");
      String type = paramElem.attributeValue("type", "");
      if (type.equals(paramType)) {
        values.put(name, value);
      }
    }
    return values;
  }

  /**
   * Returns the layout parameters for a given layout info, taken from the
   * configuration of its unit type.
   * 
   * @param style
   *          the name of the style
   * @param layoutInfo
   *          the layoutInfo of the element for which is returned default
   *          parameters map(name -> value)
   * @return unit parameters map(name -> value)
   */
  public Map<String, String> getUnitLayoutParameters(String style, LayoutInfo layoutInfo) {
    Map<String, String> values = new HashMap<String, String>();
    // Null when the style declares no UnitConfiguration for this unit type.
    Element unitConf = getUnitConfiguration(style, layoutInfo.getUnitType());
    if (unitConf != null) {
      String paramType = layoutInfo.getType().name().toLowerCase();
      Iterator<?> i = unitConf.elementIterator("LayoutParameter");
      while (i.hasNext()) {
        Element paramElem = (Element) i.next();
        String name = paramElem.attributeValue("name", "");
        String value = paramElem.attributeValue("value", "");
        String type = paramElem.attributeValue("type", "");
        if (type.equals(paramType)) {
          values.put(name, value);
        }
      }
    }
    return values;
  }

  /**
   * Returns the layout parameters for a given layout info, taken from the
   * configuration of its unit type or, failing that, from the style
   * configuration.
   * 
   * @param style
   *          the name of the style
   * @param layoutInfo
   *          the layoutInfo of the element for which is returned default
   *          parameters map(name -> value)
   * @return unit parameters map(name -> value)
   */
  public Map<String, String> getSubUnitLayoutParameters(String style, LayoutInfo layoutInfo) {
    Map<String, String> values = new HashMap<String, String>();
    Element unitConf = getUnitConfiguration(style, layoutInfo.getUnitType());
    String paramType = layoutInfo.getType().name().toLowerCase();
    if (unitConf != null) {
      Iterator<?> i = unitConf.elementIterator("LayoutParameter");
      while (i.hasNext()) {
        Element paramElem = (Element) i.next();
        String name = paramElem.attributeValue("name", "");
        String value = paramElem.attributeValue("value", "");
        String type = paramElem.attributeValue("type", "");
        if (type.equals(paramType)) {
          values.put(name, value);
        }
      }
      // if the unit configuration has no params and no layout for this type,
      // gets defaults from the style configuration
      if (values.isEmpty() && unitConf.attributeValue(layoutInfo.getAttributeName(), "").equals(
          "")) {
        Iterator<?> styleIter = getStyleConfiguration(style).elementIterator("LayoutParameter");
        while (styleIter.hasNext()) {
          Element paramElem = (Element) styleIter.next();
          String name = paramElem.attributeValue("name", "");
          String value = paramElem.attributeValue("value", "");
          String type = paramElem.attributeValue("type", "");
          if (type.equals(paramType)) {
            values.put(name, value);
          }
        }
      }
    } else {
      // Without a unit configuration the style-level parameters are used directly.
      Iterator<?> i = getStyleConfiguration(style).elementIterator("LayoutParameter");
      while (i.hasNext()) {
        Element paramElem = (Element) i.next();
        String name = paramElem.attributeValue("name", "");
        String value = paramElem.attributeValue("value", "");
        String type = paramElem.attributeValue("type", "");
        if (type.equals(paramType)) {
          values.put(name, value);
        }
      }
    }

    return values;
  }

  /**
   * Returns the Layout for a given layout info, taken from the style
   * configuration.
   * 
   * @param style
   *          the name of the style
   * @param layoutInfo
   *          the layoutInfo of the element for which is returned the full layout
   *          path
   * @return the full path of the layout or an empty string if not defined
   */
  public String getNonUnitLayoutPath(String style, LayoutInfo layoutInfo) {
    return getStyleConfiguration(style).attributeValue(layoutInfo.getAttributeName(), "");    
  }

  /**
   * Returns the style page configured for the given type.
   * 
   * @param style
   *          the name of the style
   * @param type
   *          the kind of style page
   * @return the full path of the style page or an empty string if not defined
   */
  public String getStylePage(String style, LayoutFinder.StylePageType type) {
    return getStyleConfiguration(style).attributeValue(type.getAttributeName(), "");
  }

  /**
   * Returns the unit layout configured for the unit type of a given layout info.
   * 
   * @param style
   *          the name of the style
   * @param layoutInfo
   *          the layoutInfo of the element for which is returned the full layout
   *          path
   * @return the full path of the layout or an empty string if not defined
   */
  public String getUnitLayoutPath(String style, LayoutInfo layoutInfo) {
    Element unitConf = getUnitConfiguration(style, layoutInfo.getUnitType());
    if (unitConf != null) {
      String path = unitConf.attributeValue("unitLayout", "");
      if (!path.equals("")) {
        return path;
      }
    }
    return "";
  }

  /**
   * Returns the Layout for a given layout info, taken from the configuration
   * of its unit type or, failing that, from the style configuration.
   * 
   * @param style
   *          the name of the style
   * @param layoutInfo
   *          the layoutInfo of the element for which is returned the full layout
   *          path
   * @return the full path of the layout or an empty string if not defined
   */
  public String getSubUnitLayoutPath(String style, LayoutInfo layoutInfo) {
    Element unitConf = getUnitConfiguration(style, layoutInfo.getUnitType());
    if (unitConf != null) {
      String path = unitConf.attributeValue(layoutInfo.getAttributeName(), "");
      if (!path.equals("")) {
        return path;
      }
    }
    // The unit-level layout wins over the style-level one. Both fall back to "" when undefined.
    return getStyleConfiguration(style).attributeValue(layoutInfo.getAttributeName(), "");
  }

  private Element getUnitConfiguration(String style, String unitType) {
    Map<String, Element> confs = unitConfs.get(style);
    if (confs == null) {
      confs = new HashMap<String, Element>();
      // Built once per style. A repeated unitType keeps the last element, and a configuration
      // without unitType is stored under "".
      Iterator<?> i = getStyleConfiguration(style).elementIterator("UnitConfiguration");
      while (i.hasNext()) {
        Element unitConf = (Element) i.next();
        confs.put(unitConf.attributeValue("unitType", ""), unitConf);
      }
      unitConfs.put(style, confs);
    }
    return confs.get(unitType);    
  }
  
  /**
   * Returns a map(parameter name -> parameter properties) for the
   * parameter properties
   * [label|type|values|default] of the layout parameters declared in a given
   * layout.
   * 
   * @param layoutInfo
   *          the layoutInfo of the layout
   * @return a map(parameter name -> parameter properties)
   */
  public Map<String, Map<String, String>> getLayoutParameterDeclarations(LayoutInfo layoutInfo) {
    // Example key: for UNIT with unit type "DataUnit" and path "MyStyle/Normal", the key is
    // "UNIT:DataUnit/MyStyle/Normal". The unit type is part of the key because the same path
    // resolves to a different file for each unit type.
    String key = layoutInfo.getPath();
    if (layoutInfo.getType().equals(LayoutFinder.LayoutType.UNIT)) {
      if (StringUtils.isEmpty(layoutInfo.getUnitType())) {
        // Returned without caching, since no file can be located without a unit type.
        return Collections.emptyMap();
      }
      key = new StringBuilder(layoutInfo.getUnitType()).append('/').append(key).toString();
    }
    key = new StringBuilder(layoutInfo.getType().name()).append(':').append(key).toString();
    Map<String, Map<String, String>> values = paramDeclarations.get(key);
    if (values == null) {
      // Empty results are cached as well, so a missing or unreadable file is not read again.
      values = parseLayoutParameterDeclarations(layoutInfo);
      paramDeclarations.put(key, values);
    }
    return values;
  }

  /**
   * Gets the Layout.xml configuration file of a given style.
   * 
   * @param style
   *          the style that defines the layout to be applied
   * @return the root element of a Layout.xml file
   */
  public Element getStyleConfiguration(String style) {
    // Every outcome, including failures, is cached, so Layout.xml is read at most once per style.
    if (this.configurations.get(style) == null) {
      File styleDir = this.layoutUtils.getStyleDirectory(style);
      if (styleDir == null) {
        this.configurations.put(style, EMPTY_LAYOUT_ELEMENT);
      } else {
        File layoutFile = new File(styleDir, "Layout.xml");
        if (!layoutFile.exists()) {
          this.configurations.put(style, EMPTY_LAYOUT_ELEMENT);
        } else {
          try {
            this.configurations.put(style, XMLUtils.parseXMLFile(layoutFile, null).getRootElement());
          } catch (Throwable e) {
            this.configurations.put(style, EMPTY_LAYOUT_ELEMENT);
          }
        }
      }
    }
    return this.configurations.get(style);
  }
  
  private Map<String, Map<String, String>> parseLayoutParameterDeclarations(LayoutInfo layoutInfo) {
    File layoutFile = getLayoutFile(layoutInfo);
    if (layoutFile == null) {
      return Collections.emptyMap();
    } 
    InputStream inStream = null;
    try {
      inStream = new FileInputStream(layoutFile);
      // A null encoding reads with the platform default charset.
      String content = IOUtils.toString(inStream, null);
      Matcher matcher = PARAM_TAG_PATTERN.matcher(content);
      Map<String, Map<String, String>> tags = new HashMap<String, Map<String, String>>();
      while (matcher.find()) {
        String tag = matcher.group();
        String name = getAttributeValue(PARAM_NAME_PATTERN.matcher(tag));
        Map<String, String> tagAtts = new HashMap<String, String>();
        tagAtts.put("label", getAttributeValue(PARAM_LABEL_PATTERN.matcher(tag)));
        tagAtts.put("type", getAttributeValue(PARAM_TYPE_PATTERN.matcher(tag)));
        tagAtts.put("values", getAttributeValue(PARAM_VALUES_PATTERN.matcher(tag)));
        tagAtts.put("default", getAttributeValue(PARAM_DEFAULT_PATTERN.matcher(tag)));
        // A tag without a name is stored under "". A repeated name keeps the last declaration.
        tags.put(name, tagAtts);
      }
      return tags;
    } catch (IOException e) {
      return Collections.emptyMap();
    } finally {
      IOUtils.closeQuietly(inStream);
    }    
  }
  
  /**
   * The first path segment names the style and the rest names the layout. For "MyStyle/Normal" a
   * unit layout of type "DataUnit" resolves to <styleDir>/Units/DataUnit/Normal.<suffix>.template,
   * and other layouts to <styleDir>/Normal.<suffix>.template.
   */
  private File getLayoutFile(LayoutInfo layoutInfo) {
    String path = layoutInfo.getPath();
    String style = StringUtils.substringBefore(path, "/");
    File styleDir = this.layoutUtils.getStyleDirectory(style);
    if (styleDir == null) {
      return null;
    } 
    File templateFile = null;
    if (layoutInfo.getType().equals(LayoutFinder.LayoutType.UNIT)) {
      templateFile = new File(styleDir, new StringBuilder("Units/").append(layoutInfo.getUnitType()).append('/')
          .append(StringUtils.substringAfter(path, "/")).append('.').append(layoutInfo.getType().getSuffix())
          .append(".template").toString());
    } else {
      templateFile = new File(styleDir, new StringBuilder(String.valueOf(StringUtils.substringAfter(path, "/"))).append('.')
          .append(layoutInfo.getType().getSuffix()).append(".template").toString());
    }
    // Null when the template file is absent or is not a regular file.
    if (templateFile.exists() && templateFile.isFile()) {
      return templateFile;
    } else {
      return null;
    }
  }
  
  private String getAttributeValue(Matcher matcher) {    
    if (matcher.find()) {
      String attr = matcher.group();
      // Takes the text between the first and last quote of the match, e.g. label="Columns" gives
      // Columns. Gives "" when the attribute is absent.
      return attr.substring(attr.indexOf('"') + 1, attr.lastIndexOf('"'));
    }    
    return "";
  }
}
