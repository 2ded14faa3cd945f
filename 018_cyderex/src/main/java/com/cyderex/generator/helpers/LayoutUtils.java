/*
 * Resolves and expands the layout side of a web model held as dom4j trees. It finds style
 * directories and template files, and uses regular expressions to read parameters, custom
 * locations, directives and doctypes out of template text; it also builds condition expressions
 * for generated pages. Referenced elements are looked up through the IElementRetriever given to
 * the constructor, or through WebModelUtils and DataModelUtils in the static helpers. Layout paths
 * come from a LayoutFinder that receives this instance. Layout elements are filled in from the
 * model elements they name, either by per-unit-type Groovy scripts read once from each type's
 * Unit.xml or by built-in default expansion. Per-instance maps memoize styles, unit
 * configurations, compiled scripts and condition ids, while per-generation results are memoized in
 * the WRCache argument.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.GenerationException;
import com.cyderex.generator.WRCache;
import com.cyderex.generator.expand.VirtualElement;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LayoutUtils {

    /**
     * Namespace for layout attributes and elements; the constructor registers its "layout" prefix
     * so the XPath strings in this class, such as "layout:Unit", resolve.
     */
    public static final Namespace LAYOUT_NS = Namespace.get("layout",
            "http://www.cyderex.com/2006/WebML/Layout");

    /**
     * Matches one whole JSP directive of kind taglib, page or include, from "<%@" to the nearest
     * "%>"; the lazy ".*?" keeps consecutive directives as separate matches.
     */
    private static final Pattern PAGE_DIRECTIVE_PATTERN = Pattern
            .compile("<%@[\\s|\\t]+(taglib|page|include)[\\s|\\t]+.*?%>");

    /**
     * Matches a DOCTYPE declaration up to the first ">" after it.
     */
    private static final Pattern DOCTYPE_PATTERN = Pattern
            .compile("<!DOCTYPE[\\s|\\t]+.*?>");

    /**
     * Same shape as the directive pattern, restricted to taglib directives.
     */
    private static final Pattern PAGE_TAGLIB_PATTERN = Pattern
            .compile("<%@[\\s|\\t]+(taglib)[\\s|\\t]+.*?%>");

    /**
     * Captures in group 1 the name attribute of a wr:CustomLocation tag, so <wr:CustomLocation
     * name="Footer"/> yields "Footer"; the characters before name may not include "/" or ">", so a
     * tag whose earlier attributes contain a slash is not matched.
     */
    private static final Pattern CUSTOM_LOCATIONS_PATTERN = Pattern
            .compile("<wr:CustomLocation[^/>]*?\\s+name=\"([^\"]+)\"[^/>]*/?>");

    /**
     * Default Groovy body of the LayoutLinks script: returns the id, or "", of each Link child of
     * the bound unit whose type is not "transport".
     */
    private static final String DEFAULT_LAYOUT_LINKS_SCRIPT_TEXT = "return unit.selectNodes(\"Link[string(@type) != 'transport']\").collect{it.attributeValue(\"id\", \"\")}";

    /**
     * Default Groovy body of the ExpandLayoutLink script: resolves the bound layoutLink's link
     * attribute with id(...), returns when nothing is found, and otherwise appends the found
     * element's attributes to the layout link; lines are joined with the platform line separator.
     */
    private static final String DEFAULT_EXPAND_LAYOUT_LINK_SCRIPT_TEXT = new StringBuilder(
            "def link = id(layoutLink.attributeValue(\"link\", \"\"))")
            .append(SystemUtils.LINE_SEPARATOR)
            .append("if (link == null) {")
            .append(SystemUtils.LINE_SEPARATOR).append("  return")
            .append(SystemUtils.LINE_SEPARATOR).append("}")
            .append(SystemUtils.LINE_SEPARATOR)
            .append("layoutLink.appendAttributes(link)").toString();

    /**
     * Childless root named Unit, cached for unit types whose Unit.xml can't be read; any
     * element(...) lookup on it returns null, so such types get no script.
     */
    private static final Element EMPTY_UNIT_CONF = DocumentFactory
            .getInstance().createDocument().addElement("Unit");

    /**
     * Matches a prefixed namespace declaration such as xmlns:layout="..."; an unprefixed
     * xmlns="..." is not matched.
     */
    private static final Pattern XMLNS_PATTERN = Pattern
            .compile("xmlns:[\\w]++\\=\"[^\"]++\"");

    /**
     * Holds only elements that carry layout:style themselves; elements that inherit their style
     * are not stored.
     */
    private Map<Element, String> styles = new HashMap<Element, String>();

    /**
     * Root element of each unit type's Unit.xml, keyed by unit type name; values are never null
     * once stored.
     */
    private Map<String, Element> unitConfs = new HashMap<String, Element>();

    /**
     * Each script map here and below is keyed by unit type name; a key present with a null value
     * records that the type has no script, so containsKey, not get, decides whether Unit.xml must
     * be consulted.
     */
    private Map<String, Class> layoutAttributesScripts = new HashMap<String, Class>();

    private Map<String, Class> layoutFieldsScripts = new HashMap<String, Class>();

    private Map<String, Class> layoutLinksScripts = new HashMap<String, Class>();

    private Map<String, Class> expandLayoutUnitScripts = new HashMap<String, Class>();

    private Map<String, Class> expandLayoutAttrScripts = new HashMap<String, Class>();

    private Map<String, Class> expandLayoutFieldScripts = new HashMap<String, Class>();

    private Map<String, Class> expandLayoutLinkScripts = new HashMap<String, Class>();

    private Map<String, Class> layoutAttributeItemScripts = new HashMap<String, Class>();

    private Map<String, Class> submitLinkIdsScripts = new HashMap<String, Class>();

    /**
     * Condition id per element and condition type ("Visibility" or "Disable"); null is cached too
     * and means no condition.
     */
    private Map<Element, Map<String, String>> conditions = new HashMap<Element, Map<String, String>>();

    private IElementRetriever elemRetriever;

    private LayoutFinder layoutFinder;

    /**
     * Fails fast on a null retriever, since every model lookup goes through it. The "layout"
     * prefix is put into the XPath namespace map of the shared DocumentFactory singleton, not into
     * this object, before the finder is built with this instance.
     */
    public LayoutUtils(IElementRetriever elemRetriever) {
        if (elemRetriever == null) {
            throw new IllegalArgumentException(
                    "The element retriever is null");
        }
        this.elemRetriever = elemRetriever;
        Map<String, String> nsURIs = DocumentFactory.getInstance()
                .getXPathNamespaceURIs();
        // getXPathNamespaceURIs can return null when no mapping was set yet; a fresh map is used
        // in that case.
        if (nsURIs == null) {
            nsURIs = new HashMap<String, String>();
        }
        nsURIs.put("layout", LAYOUT_NS.getURI());
        DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
        layoutFinder = new LayoutFinder(this);
    }

    /**
     * Keeps cache entries only for container elements (areas, site and module views, modules, web
     * model and project) and drops those of pages, units and everything else; the same name set
     * trims the layout finder's cache. Names are compared through getQualifiedName, so a prefixed
     * element never survives. Unit configurations and compiled scripts are left alone.
     */
    public void discardLayoutCache() {
        Set<String> validTagNames = new HashSet<String>();
        validTagNames.add("Area");
        validTagNames.add("SiteView");
        validTagNames.add("ModuleView");
        validTagNames.add("WebModel");
        validTagNames.add("WebProject");
        validTagNames.add("HybridModule");
        validTagNames.add("ContentModule");
        layoutFinder.discardLayoutCache(validTagNames);
        // Entries are removed through the iterator so the map can be changed while it is walked.
        Iterator<Map.Entry<Element, String>> iterator = styles.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Element elem = iterator.next().getKey();
            if (!validTagNames.contains(elem.getQualifiedName())) {
                iterator.remove();
            }
        }
        Iterator<Map.Entry<Element, Map<String, String>>> iterator1 = conditions
                .entrySet().iterator();
        while (iterator1.hasNext()) {
            Element elem = iterator1.next().getKey();
            if (!validTagNames.contains(elem.getQualifiedName())) {
                iterator1.remove();
            }
        }
    }

    public IElementRetriever getElementRetriever() {
        return elemRetriever;
    }

    /**
     * Returns the nearest layout:style going up from elem. Example: a Page without the attribute
     * inside an Area with layout:style="Blue" returns "Blue", caching it for the Area only. A
     * WebProject without a style gives "WRDefault"; running past the root gives null.
     */
    public final String getStyle(Element elem) {
        if (elem == null) {
            return null;
        }
        String style = styles.get(elem);
        if (style != null) {
            return style;
        }
        style = getXMLLayoutAttributeValue(elem, "style");
        if (!style.equals("")) {
            styles.put(elem, style);
            return style;
        }
        if (elem.getName().equals("WebProject")) {
            return "WRDefault";
        }
        return getStyle(elem.getParent());
    }

    /**
     * Page, grid, cell and frame resolve as non-unit layouts; attribute, field and link resolve as
     * sub-unit layouts; any other string, unknown ones included, resolves as the unit layout of
     * elem. Only the path of the found LayoutInfo is returned.
     */
    public String getLayout(Element elem, String layoutType) {
        if (layoutType.equals("page") || layoutType.equals("grid")
                || layoutType.equals("cell") || layoutType.equals("frame")) {
            return layoutFinder.findNonUnitLayout(elem, layoutType).getPath();
        }
        if (layoutType.equals("attribute") || layoutType.equals("field")
                || layoutType.equals("link")) {
            return layoutFinder.findSubUnitLayout(elem, layoutType).getPath();
        }
        return layoutFinder.findUnitLayout(elem).getPath();
    }

    /**
     * Same dispatch as getLayout, returning the whole LayoutInfo instead of its path.
     */
    public LayoutInfo getLayoutInfo(Element elem, String layoutType) {
        if (layoutType.equals("page") || layoutType.equals("grid")
                || layoutType.equals("cell") || layoutType.equals("frame")) {
            return layoutFinder.findNonUnitLayout(elem, layoutType);
        }
        if (layoutType.equals("attribute") || layoutType.equals("field")
                || layoutType.equals("link")) {
            return layoutFinder.findSubUnitLayout(elem, layoutType);
        }
        return layoutFinder.findUnitLayout(elem);
    }

    public String getUnitLayout(Element elem, String unitTypeName) {
        return layoutFinder.findUnitLayout(elem, unitTypeName).getPath();
    }

    /**
     * When "/WRDefault/" occurs after the first character, everything up to and including the
     * first "/" is dropped, so "Styles/WRDefault/error" becomes "WRDefault/error"; a path starting
     * with "/WRDefault/" (index 0) is left as is.
     */
    public String getStylePage(Element elem, String layoutType) {
        String stylePage = layoutFinder.findStylePage(elem, layoutType);
        if (stylePage != null && stylePage.indexOf("/WRDefault/") > 0) {
            stylePage = StringUtils.substringAfter(stylePage, "/");
        }
        return stylePage;
    }

    public LayoutInfo getPageLayout(Element elem) {
        return layoutFinder.findNonUnitLayout(elem, "page");
    }

    public LayoutInfo getGridLayout(Element elem) {
        return layoutFinder.findNonUnitLayout(elem, "grid");
    }

    public LayoutInfo getCellLayout(Element elem) {
        return layoutFinder.findNonUnitLayout(elem, "cell");
    }

    public LayoutInfo getFrameLayout(Element elem) {
        return layoutFinder.findNonUnitLayout(elem, "frame");
    }

    public LayoutInfo getUnitLayout(Element elem) {
        return layoutFinder.findUnitLayout(elem);
    }

    public LayoutInfo getLinkLayout(Element elem) {
        return layoutFinder.findSubUnitLayout(elem, "link");
    }

    public LayoutInfo getAttributeLayout(Element elem) {
        return layoutFinder.findSubUnitLayout(elem, "attribute");
    }

    public LayoutInfo getFieldLayout(Element elem) {
        return layoutFinder.findSubUnitLayout(elem, "field");
    }

    /**
     * Null, any layout under Reports/ or Excel/, and exactly WRDefault/Autocomplete count as
     * non-HTML; every other path counts as HTML.
     */
    public boolean isHTMLLayout(LayoutInfo layoutInfo) {
        if (layoutInfo == null) {
            return false;
        }
        String path = layoutInfo.getPath();
        if (path.startsWith("Reports/") || path.startsWith("Excel/")
                || path.equals("WRDefault/Autocomplete")) {
            return false;
        }
        return true;
    }

    /**
     * Reads the layout:LayoutParameter children into a name-to-value map; a parameter with an
     * empty name or empty value is skipped, and a repeated name keeps its last value.
     */
    public Map<String, String> getLayoutParameters(Element layoutUnit) {
        Map<String, String> params = new HashMap<String, String>();
        Iterator<?> paramIterator = layoutUnit
                .selectNodes("layout:LayoutParameter").iterator();
        while (paramIterator.hasNext()) {
            Element param = (Element) paramIterator.next();
            String name = param.valueOf("@name");
            String value = param.valueOf("@value");
            if (!name.equals("") && !value.equals("")) {
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * Locates the template file to scan for declared parameters; element may reference a unit
     * through unitId, be a layout:UnitConfiguration naming a unitType, or be neither. template has
     * the form "Style/Name".
     */
    public Map<String, String[]> getLayoutParameters(Element element,
            String template) {
        File templateFile = null;
        Element unit = elemRetriever.getById(element.attributeValue("unitId",
                ""));
        // A resolved unit puts the template under its type: template "Blue/Table" for a unit
        // element named IndexUnit gives Units/IndexUnit/Table.unit.template inside Blue's style
        // directory.
        if (unit != null) {
            String unitTypeName = unit.getName();
            String style = StringUtils.substringBefore(template, "/");
            File styleDir = getStyleDirectory(style);
            if (styleDir == null) {
                return Collections.emptyMap();
            }
            templateFile = new File(styleDir, new StringBuilder("Units")
                    .append(File.separatorChar).append(unitTypeName)
                    .append(File.separatorChar)
                    .append(StringUtils.substringAfter(template, "/"))
                    .append(".unit.template").toString());
        } else if (element.selectSingleNode("self::layout:UnitConfiguration") != null) {
            // A unit configuration names its unit type directly and gets the same Units/<type>/
            // path; a missing file here has no fallback.
            String unitTypeName = element.attributeValue("unitType", "");
            String style = StringUtils.substringBefore(template, "/");
            File styleDir = getStyleDirectory(style);
            if (styleDir == null) {
                return Collections.emptyMap();
            }
            templateFile = new File(styleDir, new StringBuilder("Units")
                    .append(File.separatorChar).append(unitTypeName)
                    .append(File.separatorChar)
                    .append(StringUtils.substringAfter(template, "/"))
                    .append(".unit.template").toString());
        } else {
            // Otherwise template is taken as "Style/relative file path", with no suffix appended.
            templateFile = getLayoutFile(template);
        }

        // A missing file or a read error yields an empty immutable map rather than an exception.
        if (templateFile != null && templateFile.exists()) {
            String content = null;
            try {
                // A null encoding makes commons-io read with the platform default charset.
                content = org.apache.commons.io.FileUtils.readFileToString(
                        templateFile, null);
            } catch (IOException e) {
                return Collections.emptyMap();
            }
            return getLayoutParameters(content);
        }
        return Collections.emptyMap();
    }

    /**
     * Unlike the element overload, a missing Units/<type>/ template falls back to the plain
     * style-relative file named by template.
     */
    public Map<String, String[]> getLayoutParameters(String unitType,
            String template) {
        File templateFile = null;
        String style = StringUtils.substringBefore(template, "/");
        File styleDir = getStyleDirectory(style);
        if (styleDir == null) {
            return Collections.emptyMap();
        }
        templateFile = new File(styleDir, new StringBuilder("Units")
                .append(File.separatorChar).append(unitType)
                .append(File.separatorChar)
                .append(StringUtils.substringAfter(template, "/"))
                .append(".unit.template").toString());
        if (!templateFile.exists()) {
            templateFile = getLayoutFile(template);
        }
        if (templateFile != null && templateFile.exists()) {
            String content = null;
            try {
                content = org.apache.commons.io.FileUtils.readFileToString(
                        templateFile, null);
            } catch (IOException e) {
                return Collections.emptyMap();
            }
            return getLayoutParameters(content);
        }
        return Collections.emptyMap();
    }

    /**
     * Maps each wr:LayoutParameter tag's name to {type, values, label, default}, in that array
     * order; an attribute missing from the tag becomes "" and a repeated name keeps the last tag.
     * Example: <wr:LayoutParameter name="cols" type="integer" default="2"/> gives "cols" ->
     * {"integer", "", "", "2"}.
     */
    private Map<String, String[]> getLayoutParameters(String content) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        // The tag match ends at the first ">", so a ">" inside an attribute value cuts the tag
        // short.
        Pattern tagPattern = Pattern.compile("<wr:LayoutParameter[^>]*>");
        Matcher matcher = tagPattern.matcher(content);
        Pattern namePattern = Pattern.compile("name=\".*?\"");
        Pattern labelPattern = Pattern.compile("label=\".*?\"");
        Pattern defaultPattern = Pattern.compile("default=\".*?\"");
        Pattern typePattern = Pattern.compile("type=\".*?\"");
        Pattern valuesPattern = Pattern.compile("values=\".*?\"");
        // Each attribute pattern gets a fresh matcher over the single tag, so find() always starts
        // at the tag's beginning.
        while (matcher.find()) {
            String tag = matcher.group();
            String name = getAttributeValue(namePattern.matcher(tag));
            String label = getAttributeValue(labelPattern.matcher(tag));
            String defaultValue = getAttributeValue(defaultPattern
                    .matcher(tag));
            String type = getAttributeValue(typePattern.matcher(tag));
            String values = getAttributeValue(valuesPattern.matcher(tag));
            params.put(name, new String[] { type, values, label, defaultValue });
        }
        return params;
    }

    /**
     * Returns the layout:Unit children of a Cell or CustomLocation whose referenced model unit has
     * element name type; any other element yields an empty list. A null elem returns the shared
     * immutable empty list, every other case a new modifiable list.
     */
    public List<Element> getLayoutUnitsByType(Element elem, String type) {
        if (elem == null) {
            return ListUtils.EMPTY_LIST;
        }
        List<Element> result = new ArrayList<Element>();
        if (elem.getName().equals("Cell")
                || elem.getName().equals("CustomLocation")) {
            result.addAll(elem.selectNodes("layout:Unit"));
        }
        // Units whose unitId does not resolve are removed too.
        Iterator<Element> iter = result.iterator();
        while (iter.hasNext()) {
            String id = iter.next().valueOf("@unitId");
            Element unit = elemRetriever.getById(id);
            if (unit != null && unit.getName().equals(type)) {
                continue;
            }
            iter.remove();
        }
        return result;
    }

    /**
     * Prefers label; without one, a layout:Unit takes its referenced unit's name ("" when
     * unresolved) and any other element its own name attribute.
     */
    public String getTitle(Element obj) {
        if (obj == null) {
            return null;
        }
        String title = getXMLAttributeValue(obj, "label");
        if (title.equals("")) {
            if (obj.selectSingleNode("self::layout:Unit") != null) {
                Element unit = elemRetriever.getById(obj.attributeValue(
                        "unitId", ""));
                if (unit != null) {
                    return getXMLAttributeValue(unit, "name");
                }
                return "";
            }
            return getXMLAttributeValue(obj, "name");
        }
        return title;
    }

    /**
     * Template files are deduplicated first so each is read once; the returned names are
     * deduplicated and in no fixed order, since they pass through a HashSet.
     */
    public List<String> getCustomLocations(List<Element> elems) {
        Set<File> templateFiles = new HashSet<File>();
        for (Element elem : elems) {
            File templateFile = getPageLayoutFile(elem);
            if (templateFile != null) {
                templateFiles.add(templateFile);
            }
        }
        Set<String> locations = new HashSet<String>();
        for (File templateFile : templateFiles) {
            locations.addAll(getCustomLocations(templateFile));
        }
        return new ArrayList<String>(locations);
    }

    public List<String> getCustomLocations(Element elem) {
        return getCustomLocations(getPageLayoutFile(elem));
    }

    /**
     * Returns the location names in file order, duplicates included; a null or unreadable file
     * gives an empty immutable list.
     */
    public List<String> getCustomLocations(File templateFile) {
        if (templateFile == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<String>();
        String content = null;
        try {
            content = org.apache.commons.io.FileUtils.readFileToString(
                    templateFile, null);
        } catch (IOException e) {
            return Collections.emptyList();
        }
        Matcher matcher = CUSTOM_LOCATIONS_PATTERN.matcher(content);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    /**
     * For a MasterPage the check also covers the pages of each HybridModule referenced by a
     * ModuleInstanceUnit under OperationUnits below the master page's parent, so a location
     * defined only in such a module page is accepted; that parent must exist.
     */
    public boolean isValidCustomLocation(String name, Element elem) {
        List<Element> elems = new ArrayList<Element>();
        elems.add(elem);
        if ("MasterPage".equals(elem.getQualifiedName())) {
            for (Object unit : elem.getParent().selectNodes(
                    ".//OperationUnits/ModuleInstanceUnit")) {
                String moduleId = ((Element) unit).valueOf("@moduleId");
                Element module = elemRetriever.getById(moduleId);
                // Referenced modules of any other element type are ignored.
                if (module != null && !module.getName().equals("HybridModule")) {
                    module = null;
                }
                if (module != null) {
                    for (Object page : module.selectNodes("Page")) {
                        elems.add((Element) page);
                    }
                }
            }
        }
        List<String> locations = getCustomLocations(elems);
        if (locations != null && locations.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Builds <style dir>/<Name><suffix> from "Style/Name": "Blue/Main" with ".page.template" gives
     * Main.page.template in Blue's directory. A name without "/", an unknown style, a missing file
     * or a directory gives null; unit templates live per unit type and are refused here.
     */
    public File getElementLayoutFile(String layoutName, String suffix) {
        if (suffix.equals(".unit.template")) {
            throw new IllegalArgumentException(
                    "Cannot locate the template file for a unit: use getUnitLayoutFile(Element) instead");
        }
        int index = layoutName.indexOf('/');
        if (index == -1) {
            return null;
        }
        File styleDir = getStyleDirectory(layoutName.substring(0, index));
        if (styleDir == null) {
            return null;
        }
        // substring(index) keeps the leading "/", which File(File, String) takes as a child of the
        // style directory.
        File file = new File(styleDir, new StringBuilder(String.valueOf(layoutName.substring(index))).append(suffix).toString());
        if (file.exists() && !file.isDirectory()) {
            return file;
        }
        return null;
    }

    /**
     * An empty page layout path means no layout and returns null; otherwise ".page.template" is
     * appended and resolved through getLayoutFile.
     */
    public File getPageLayoutFile(Element elem) {
        String pageLayout = getPageLayout(elem).getPath();
        if (pageLayout.equals("")) {
            return null;
        }
        return getLayoutFile(new StringBuilder(String.valueOf(pageLayout)).append(".page.template").toString());
    }

    /**
     * elem is a layout unit: the file is Units/<model unit type>/<layout name>.unit.template under
     * the style named by the path's first segment; null when the path is empty, the unit or style
     * is not found, or the file isn't a regular file.
     */
    public File getUnitLayoutFile(Element elem) {
        String unitLayout = getUnitLayout(elem).getPath();
        if (unitLayout.equals("")) {
            return null;
        }
        Element unit = elemRetriever.getById(elem.attributeValue("unitId", ""));
        if (unit == null) {
            return null;
        }
        String unitTypeName = unit.getName();
        String style = StringUtils.substringBefore(unitLayout, "/");
        File styleDir = getStyleDirectory(style);
        if (styleDir == null) {
            return null;
        }
        File templateFile = new File(styleDir, new StringBuilder("Units")
                .append(File.separatorChar).append(unitTypeName)
                .append(File.separatorChar)
                .append(StringUtils.substringAfter(unitLayout, "/"))
                .append(".unit.template").toString());
        if (templateFile.exists() && templateFile.isFile()) {
            return templateFile;
        }
        return null;
    }

    /**
     * Same layout as getUnitLayoutFile with the unit type passed directly; the name part keeps its
     * leading "/".
     */
    public File getUnitLayoutFileByPath(String layoutName, String unitType) {
        int index = layoutName.indexOf('/');
        if (index == -1) {
            return null;
        }
        File styleDir = getStyleDirectory(layoutName.substring(0, index));
        if (styleDir == null) {
            return null;
        }
        File file = new File(styleDir, new StringBuilder("Units")
                .append(File.separatorChar).append(unitType)
                .append(File.separatorChar)
                .append(layoutName.substring(index)).append(".unit.template")
                .toString());
        if (file.exists() && !file.isDirectory()) {
            return file;
        }
        return null;
    }

    /**
     * Copies the taglib, page and include directives from the page template of page's top-level
     * ancestor, each trimmed on its own line. Any failure, including having no template file, is
     * returned as an HTML comment holding the stack trace instead of being thrown, so generation
     * can carry on.
     */
    public String getPageDirectives(Element page, WRCache wr) {
        Element topLevelPage = WebModelUtils.getAncestorTopLevelPage(page);
        LayoutInfo layoutInfo = getPageLayout(topLevelPage);
        File templateFile = getElementLayoutFile(layoutInfo.getPath(),
                ".page.template");
        FileInputStream in = null;
        StringBuffer buf = new StringBuffer();
        try {
            in = new FileInputStream(templateFile);
            Matcher matcher = PAGE_DIRECTIVE_PATTERN.matcher(IOUtils
                    .toString(in));
            while (matcher.find()) {
                String line = matcher.group();
                buf.append(line.trim());
                buf.append(SystemUtils.LINE_SEPARATOR);
            }
        } catch (Throwable e) {
            String errorMessage = new StringBuilder(
                    "An exception occurred reading taglibs from '").append(
                    templateFile)
                    .append("':").append(SystemUtils.LINE_SEPARATOR).append(
                            ExceptionUtils.getFullStackTrace(e)).toString();
            return new StringBuilder("<!--").append(errorMessage).append("-->")
                    .toString();
        } finally {
            // The stream is closed on every path, ignoring close errors.
            IOUtils.closeQuietly(in);
        }
        return buf.toString();
    }

    /**
     * Returns the template's first DOCTYPE declaration, or null when there is none or the file
     * can't be read; the value is memoized in wr per template file under "docTypeByPageTemplate".
     * A null file returns null without touching wr.
     */
    public String getDocType(final File templateFile, WRCache wr) {
        if (templateFile == null) {
            return null;
        }
        return wr.getObjectByObject("docTypeByPageTemplate", templateFile,
                new WRCache.Init<String>() {
                    @Override
					public String initValue() throws Exception {
                        try {
							String template = org.apache.commons.io.FileUtils
                                    .readFileToString(templateFile);
                            Matcher matcher = DOCTYPE_PATTERN
                                    .matcher(template);
                            if (!matcher.find()) {
                                return null;
                            }
                            return matcher.group();
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * Return the list of global taglibs declared in a page template.
     */
    public List<String> getTaglibs(final File templateFile, WRCache wr) {
        // A null file returns an immutable empty list without touching wr; otherwise the untrimmed
        // taglib directives, in file order, are memoized per file under "taglibsByPageTemplate".
        if (templateFile == null) {
            return Collections.emptyList();
        }
        return wr.getObjectByObject("taglibsByPageTemplate", templateFile,
                new WRCache.Init<List<String>>() {
                    @Override
					public List<String> initValue() throws Exception {
                        List<String> pagetTaglibs = new ArrayList<String>();
                        try {
                            String template = org.apache.commons.io.FileUtils
                                    .readFileToString(templateFile);
                            Matcher matcher = PAGE_TAGLIB_PATTERN
                                    .matcher(template);
                            while (matcher.find()) {
                                pagetTaglibs.add(matcher.group());
                            }
                            return pagetTaglibs;
                        } catch (Exception e) {
                            // if template file can't be read the pagetTaglibs
                            // is empty.
                        }
                        return pagetTaglibs;
                    }
                });
    }

    /**
     * Returns elem's own LinkedResource children unchanged when present. Otherwise it takes those
     * of its layout:style configuration, copied so the shared configuration stays untouched, with
     * each path prefixed by the style: style "Blue" and path "css/main.css" give
     * "Blue/css/main.css". With neither, the search continues at the parent, and past the root an
     * empty list comes back.
     */
    public List<Element> getLinkedResources(Element elem) {
        if (elem == null) {
            return new ArrayList<Element>();
        }
        List<Element> linkedResources = elem.selectNodes("LinkedResource");
        if (!linkedResources.isEmpty()) {
            return linkedResources;
        }
        String style = elem.valueOf("@layout:style");
        Element layoutElem = layoutFinder.getStyleUtils()
                .getStyleConfiguration(style);
        linkedResources = layoutElem.selectNodes("LinkedResource");
        if (!linkedResources.isEmpty()) {
            List<Element> fullLinkedResources = new ArrayList<Element>(
                    linkedResources.size());
            for (Element res : linkedResources) {
                fullLinkedResources.add(res
                        .createCopy()
                        .addAttribute(
                                "path",
                                new StringBuilder(String.valueOf(style))
                                        .append('/').append(
                                                res.attributeValue("path", ""))
                                        .toString()));
            }
            return fullLinkedResources;
        }
        return getLinkedResources(elem.getParent());
    }

    /**
     * Takes the nearest linkedResourceOrder going up, but stops with "" at the first element that
     * sets layout:style without an order, so an order never crosses a style boundary.
     */
    public String getLinkedResourceOrder(Element elem) {
        if (elem == null) {
            return "";
        }
        String order = elem.attributeValue("linkedResourceOrder", "");
        if (!order.equals("")) {
            return order;
        }
        String style = elem.valueOf("@layout:style");
        if (!style.equals("")) {
            return "";
        }
        return getLinkedResourceOrder(elem.getParent());
    }

    /**
     * An element with its own layout:style returns the LinkedResource nodes of that style's
     * Layout.xml, paths not prefixed; a missing or unparsable file gives an empty list. Without a
     * style it continues with getLinkedResources on the parent.
     */
    public List<Element> getInheritedLinkedResources(Element elem) {
        if (elem == null) {
            return new ArrayList<Element>();
        }
        String style = elem.valueOf("@layout:style");
        if (!style.equals("")) {
            File styleDir = getStyleDirectory(style);
            File layoutFile = new File(styleDir, "Layout.xml");
            if (!layoutFile.exists()) {
                return Collections.EMPTY_LIST;
            }
            try {
                Element root = XMLUtils.parseXMLFile(layoutFile, null)
                        .getRootElement();
                return root.selectNodes("LinkedResource");
            } catch (Throwable e) {
                return Collections.EMPTY_LIST;
            }
        }
        return getLinkedResources(elem.getParent());
    }

    /**
     * Builds a forward-slash relative path: folder "/styles/blue", name "main" and extension "css"
     * give "styles/blue/main.css" where the separator is "/". A trailing separator is added, one
     * leading separator removed, and a dot is put before an extension lacking one.
     */
    public static String getFilePath(String folder, String name,
            String extension) {
        if (!folder.endsWith(File.separator) && !folder.endsWith("/")) {
            folder = new StringBuilder(String.valueOf(folder)).append("/").toString();
        }
        folder = StringUtils.removeStart(folder, File.separator);
        folder = StringUtils.removeStart(folder, "/");
        folder = StringUtils.replace(folder, File.separator, "/");
        if (!extension.startsWith(".")) {
            extension = new StringBuilder(".").append(extension).toString();
        }
        return new StringBuilder(String.valueOf(folder)).append(name).append(extension).toString();
    }

    /**
     * Each of these three wrappers runs the unit type's script under the named Unit.xml tag and
     * returns the names it yields, through getAvailableLayoutElements.
     */
    public List<String> getAvailableLayoutAttributes(Element unit,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        return getAvailableLayoutElements(unit, layoutAttributesScripts,
                "LayoutAttributes", baseTemplate, binding);
    }

    public List<String> getAvailableLayoutFields(Element unit,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        return getAvailableLayoutElements(unit, layoutFieldsScripts,
                "LayoutFields", baseTemplate, binding);
    }

    public List<String> getAvailableLayoutLinks(Element unit,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        return getAvailableLayoutElements(unit, layoutLinksScripts,
                "LayoutLinks", baseTemplate, binding);
    }

    /**
     * The four expand methods differ only in script cache, Unit.xml tag, and the variable name
     * under which the layout element is bound for the script.
     */
    public Element expandLayoutUnit(Element layoutUnit,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        return expandLayoutElement(layoutUnit, expandLayoutUnitScripts,
                "ExpandLayoutUnit", "layoutUnit", baseTemplate, binding, wr);
    }

    public Element expandLayoutAttribute(Element layoutAttr,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        return expandLayoutElement(layoutAttr, expandLayoutAttrScripts,
                "ExpandLayoutAttribute", "layoutAttribute", baseTemplate,
                binding, wr);
    }

    public Element expandLayoutField(Element layoutField,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        return expandLayoutElement(layoutField, expandLayoutFieldScripts,
                "ExpandLayoutField", "layoutField", baseTemplate, binding, wr);
    }

    public Element expandLayoutLink(Element layoutLink,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        return expandLayoutElement(layoutLink, expandLayoutLinkScripts,
                "ExpandLayoutLink", "layoutLink", baseTemplate, binding, wr);
    }

    /**
     * Expands a layout element once: it is marked layout:expanded before any work, so a later call
     * returns it at once, even when the unit was not found. With a script, the script runs on the
     * layout element and that element is returned; without one a built-in expansion runs, and for
     * attributes, fields and links its result is the referenced model element, or null when
     * unresolved, not the layout element.
     */
    private Element expandLayoutElement(Element layoutElem,
            Map<String, Class> scripts, String scriptTagName, String varName,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        if (layoutElem == null) {
            return null;
        }
        if (getXMLLayoutAttributeValue(layoutElem, "expanded").equals("true")) {
            return layoutElem;
        }
        layoutElem.addAttribute(QName.get("expanded", LAYOUT_NS,
                "layout:expanded"), "true");
        String unitId = layoutElem.attributeValue("unitId");
        Element unit = elemRetriever.getById(unitId);
        if (unit == null) {
            return layoutElem;
        }
        String unitTypeName = unit.getName();
        // A missing tag means no script; a blank tag means no script except for ExpandLayoutLink,
        // which then gets the default link script. So a link type without the tag uses
        // defaultExpandLayoutLink, and one with an empty tag uses the Groovy default.
        if (!scripts.containsKey(unitTypeName)) {
            Element layoutConf = getUnitConfiguration(unitTypeName);
            Element scriptElem = layoutConf.element(scriptTagName);
            if (scriptElem == null) {
                scripts.put(unitTypeName, null);
            } else {
                String scriptText = scriptElem.getText();
                if (StringUtils.isBlank(scriptText)) {
                    if (scriptTagName.equals("ExpandLayoutLink")) {
                        scripts.put(unitTypeName,
                                parseScript(DEFAULT_EXPAND_LAYOUT_LINK_SCRIPT_TEXT));
                    } else {
                        scripts.put(unitTypeName, null);
                    }
                } else {
                    scripts.put(unitTypeName, parseScript(scriptText));
                }
            }
        }

        // Manual ordering of links, fields and attributes is applied before the script or the
        // default expansion sees the children.
        if (layoutElem.getName().equals("Unit")) {
            preExpandLayoutUnit(layoutElem);
        }

        Class<?> script = scripts.get(unitTypeName);
        if (script != null) {
            Map<String, Object> tempVars = new HashMap<String, Object>();
            tempVars.put(varName, layoutElem);
            // The script's return value is not used; the layout element itself is returned below.
            executeScript(script, tempVars, baseTemplate, binding);
        } else {
            if (scriptTagName.equals("ExpandLayoutUnit")) {
                return defaultExpandLayoutUnit(layoutElem, wr);
            } else if (scriptTagName.equals("ExpandLayoutAttribute")) {
                return defaultExpandLayoutAttribute(layoutElem, wr);
            } else if (scriptTagName.equals("ExpandLayoutField")) {
                return defaultExpandLayoutField(layoutElem);
            } else if (scriptTagName.equals("ExpandLayoutLink")) {
                return defaultExpandLayoutLink(layoutElem);
            }
        }
        return layoutElem;
    }

    /**
     * Rewrites a layout:Attribute whose expression contains "(" or "." and leaves any other
     * element alone. Example: "count(r1.a5)" sets aggregateOp "count", roleChain "r1" and type
     * "integer"; "avg(a3)" on an integer attribute sets type "float"; a plain "r1.a5" copies a5's
     * type and, for a blob, its contentType. attribute and name are then replaced by the
     * expression id and label from DataModelUtils.
     */
    private static void expandImportedAttribute(Element layoutAttr, WRCache wr) {
        if (!layoutAttr.getQualifiedName().equals("layout:Attribute")) {
            return;
        }
        String attrExpr = layoutAttr.attributeValue("attribute", "");
        if (!StringUtils.containsAny(attrExpr, "(.")) {
            return;
        }
        String aggregateOp = null;
        String attribute = attrExpr;
        boolean avg = false;
        boolean count = false;
        if (StringUtils.containsAny(attrExpr, "(")) {
            // Any operator whose name begins with "count" is treated as a count.
            aggregateOp = StringUtils.substringBefore(attrExpr, "(");
            layoutAttr.addAttribute("aggregateOp", aggregateOp);
            if (aggregateOp.startsWith("count")) {
                count = true;
            } else if (aggregateOp.equals("avg")) {
                avg = true;
            }
            // Only the text between the first "(" and the next ")" is kept as the attribute path.
            attribute = StringUtils.substringBetween(attribute, "(", ")");
        }
        if (attribute.indexOf(".") != -1) {
            // Everything before the last dot becomes the role chain; the last segment is the
            // attribute id looked up below.
            String roleChain = StringUtils.substringBeforeLast(attribute, ".");
            layoutAttr.addAttribute("roleChain", roleChain);
            attribute = StringUtils.substringAfterLast(attribute, ".");
        }
        Element attributeElem = DataModelUtils.getById(attribute, wr);
        String attributeType = attributeElem.attributeValue("type");
        if (avg && "integer".equals(attributeType)) {
            layoutAttr.addAttribute("type", "float");
        } else if (count) {
            layoutAttr.addAttribute("type", "integer");
        } else {
            layoutAttr.addAttribute("type", attributeType);
            if ("blob".equals(attributeType)) {
                Attribute contentType = attributeElem
                        .attribute("contentType");
                if (contentType != null) {
                    layoutAttr.addAttribute("contentType", contentType
                            .getValue());
                }
            }
        }
        // Id and label are computed from the full original expression, not the stripped attribute
        // id.
        layoutAttr.addAttribute("attribute", DataModelUtils
                .getAttributeExpressionId(attrExpr, wr));
        layoutAttr.addAttribute("name", DataModelUtils.getAttributeLabel(
                attrExpr, wr));
    }

    /**
     * For links, fields and attributes flagged manual, compares the direct layout children with
     * the space-separated manual order and sorts only when they differ. Example: manualLinkOrder
     * "l2 l1" with children l1, l2 triggers a sort, while "l1 l2" leaves them. An empty order or
     * no children skips the check.
     */
    private void preExpandLayoutUnit(Element layoutUnit) {
        if (layoutUnit.valueOf("@manualLinks").equals("true")) {
            String[] manualLinks = StringUtils.split(layoutUnit
                    .valueOf("@manualLinkOrder"), " ");
            List<Element> layoutLinks = layoutUnit.selectNodes("layout:Link");
            if (manualLinks.length > 0 && layoutLinks.size() > 0) {
                // Equal length is required first; the loop then stops at the first position whose
                // id differs.
                boolean orderOk = (manualLinks.length == layoutLinks.size());
                for (int i = 0; orderOk && i < layoutLinks.size(); i++) {
                    if (!layoutLinks.get(i).valueOf("@link").equals(
                            manualLinks[i])) {
                        orderOk = false;
                    }
                }
                if (!orderOk) {
                    sortSubUnits(layoutUnit, layoutLinks, manualLinks, "link");
                }
            }
        }
        if (layoutUnit.valueOf("@manualFields").equals("true")) {
            String[] manualFields = StringUtils.split(layoutUnit
                    .valueOf("@manualFieldOrder"), " ");
            List<Element> layoutFields = layoutUnit.selectNodes("layout:Field");
            if (manualFields.length > 0 && layoutFields.size() > 0) {
                boolean orderOk = (manualFields.length == layoutFields.size());
                for (int i = 0; orderOk && i < layoutFields.size(); i++) {
                    if (!layoutFields.get(i).valueOf("@field").equals(
                            manualFields[i])) {
                        orderOk = false;
                    }
                }
                if (!orderOk) {
                    sortSubUnits(layoutUnit, layoutFields, manualFields,
                            "field");
                }
            }
        }
        if (layoutUnit.valueOf("@manualAttributes").equals("true")) {
            String[] manualAttributes = StringUtils.split(layoutUnit
                    .valueOf("@manualAttributeOrder"), " ");
            List<Element> layoutAttributes = layoutUnit
                    .selectNodes("layout:Attribute");
            if (manualAttributes.length > 0 && layoutAttributes.size() > 0) {
                boolean orderOk = (manualAttributes.length == layoutAttributes
                        .size());
                for (int i = 0; orderOk && i < layoutAttributes.size(); i++) {
                    if (!layoutAttributes.get(i).valueOf("@attribute").equals(
                            manualAttributes[i])) {
                        orderOk = false;
                    }
                }
                if (!orderOk) {
                    sortSubUnits(layoutUnit, layoutAttributes, manualAttributes,
                            "attribute");
                }
            }
        }
    }

    /**
     * Detaches each element having one of these qualified names, with its subtree, from the page's
     * layout:Grid and every layout:CustomLocation. The page must have a layout:Grid child, because
     * the helper dereferences its argument. Except db:JoinColumn, only unprefixed names match.
     */
    public static void removeUselessLayoutElements(Element page) {
        Set<String> tagNames = new HashSet<String>();
        tagNames.add("Link");
        tagNames.add("LinkParameter");
        tagNames.add("Field");
        tagNames.add("SelectionField");
        tagNames.add("MultiSelectionField");
        tagNames.add("Slot");
        tagNames.add("Selector");
        tagNames.add("PreSelector");
        tagNames.add("SortAttribute");
        tagNames.add("db:JoinColumn");

        /* remove useless elements in page grid */
        removeUselessLayoutElements((Element) page.selectSingleNode("layout:Grid"),
                tagNames);
        /* remove useless elements in page custom locations */
        List<?> customLocations = page.selectNodes("layout:CustomLocation");
        for (Iterator<?> iterator = customLocations.iterator(); iterator
                .hasNext();) {
            removeUselessLayoutElements((Element) iterator.next(), tagNames);
        }
    }

    /**
     * Depth-first; a matching element is detached whole and not descended into.
     */
    private static void removeUselessLayoutElements(Element element,
            Set<String> tagNames) {
        if (tagNames.contains(element.getQualifiedName())) {
            element.detach();
            return;
        }
        for (Iterator<?> iterator = element.elementIterator(); iterator
                .hasNext();) {
            removeUselessLayoutElements((Element) iterator.next(), tagNames);
        }
    }

    /**
     * Removes the given sub units, then reinserts them at the front of the unit's child list:
     * those named in ids first, in that order, then the rest in HashMap order, which is not fixed.
     * Ids that aren't present, and repeated ids, are skipped; if two sub units share an id only
     * the later one is put back.
     */
    private void sortSubUnits(Element layoutUnit, List<Element> subUnits,
            String[] ids, String idAttribute) {
        List<Element> newSubUnits = new ArrayList<Element>();
        Map<String, Element> elementById = new HashMap<String, Element>();
        Iterator<Element> iter = subUnits.iterator();
        while (iter.hasNext()) {
            Element subUnit = iter.next();
            elementById.put(subUnit.valueOf(new StringBuilder("@").append(idAttribute).toString()),
                    subUnit);
            layoutUnit.remove(subUnit);
        }
        for (int i = 0; i < ids.length; i++) {
            if (elementById.containsKey(ids[i])) {
                newSubUnits.add(elementById.get(ids[i]));
                elementById.remove(ids[i]);
            }
        }
        newSubUnits.addAll(elementById.values());
        // Inserting at indices 0..n-1 of the live element list places them before every other
        // child of the unit.
        for (int i = 0; i < newSubUnits.size(); i++) {
            layoutUnit.elements().add(i, newSubUnits.get(i));
        }
    }

    /**
     * Copies the model unit's attributes onto the layout unit, records its tag name in
     * unitTagName, fills each layout attribute, field and link from the model element it names,
     * and finally appends copies of all the unit's child elements. An unresolved unitId leaves the
     * layout unit untouched.
     */
    public Element defaultExpandLayoutUnit(Element layoutUnit, WRCache wr) {
        Element unit = elemRetriever.getById(layoutUnit.attributeValue(
                "unitId", ""));
        if (unit == null) {
            return layoutUnit;
        }
        layoutUnit.appendAttributes(unit);
        layoutUnit.addAttribute("unitTagName", unit.getName());
        Map<String, Element> layoutElemsById = new HashMap<String, Element>();
        List<?> layoutAtts = layoutUnit.selectNodes("layout:Attribute");
        for (Iterator<?> layoutAttrIterator = layoutAtts.iterator(); layoutAttrIterator
                .hasNext();) {
            Element layoutAttr = (Element) layoutAttrIterator.next();
            expandImportedAttribute(layoutAttr, wr);
            Element attr = elemRetriever.getById(layoutAttr.attributeValue(
                    "attribute", ""));
            // A model attribute is copied when it is a data model Attribute element or lies inside
            // this unit; fields and links below must lie inside the unit.
            if (attr != null) {
                if ("Attribute".equals(attr.getName())
                        || isDescendant(attr, unit)) {
                    copyAttributesAndChildren(attr, layoutAttr);
                }
            }
            layoutElemsById.put(
                    layoutAttr.attributeValue("attribute", ""),
                    layoutAttr);
        }
        List<?> layoutFields = layoutUnit.selectNodes("layout:Field");
        for (Iterator<?> layoutFieldIterator = layoutFields.iterator(); layoutFieldIterator
                .hasNext();) {
            Element layoutField = (Element) layoutFieldIterator.next();
            Element field = elemRetriever.getById(layoutField.attributeValue(
                    "field", ""));
            if (field != null) {
                if (isDescendant(field, unit)) {
                    copyAttributesAndChildren(field, layoutField);
                }
            }
            layoutElemsById.put(layoutField.attributeValue("field", ""),
                    layoutField);
        }
        List<?> layoutLinks = layoutUnit.selectNodes("layout:Link");
        for (Iterator<?> layoutLinkIterator = layoutLinks.iterator(); layoutLinkIterator
                .hasNext();) {
            Element layoutLink = (Element) layoutLinkIterator.next();
            Element link = elemRetriever.getById(layoutLink.attributeValue(
                    "link", ""));
            if (link != null) {
                if (isDescendant(link, unit)) {
                    copyAttributesAndChildren(link, layoutLink);
                }
            }
            layoutElemsById.put(layoutLink.attributeValue("link", ""),
                    layoutLink);
        }
        // append copies of all unit child elements
        List<Element> toAdd = new ArrayList<Element>();
        for (Iterator<?> unitElementIterator = unit.elementIterator(); unitElementIterator
                .hasNext();) {
            Element elem = (Element) unitElementIterator.next();
            toAdd.add(elem.createCopy());
        }
        // Children are copies, so the model tree is unchanged; running this twice on one layout
        // unit appends them twice.
        layoutUnit.elements().addAll(toAdd);
        return layoutUnit;
    }

    /**
     * Fills attributes on to only where it lacks them or holds a blank value: to with label="" and
     * from with label="Name" ends with "Name", while label="X" stays "X". Copies of every child
     * element of from are always appended.
     */
    private void copyAttributesAndChildren(Element from, Element to) {
        for (Iterator<?> iterator = from.attributeIterator(); iterator
                .hasNext();) {
            Attribute attribute = (Attribute) iterator.next();
            if ((to.attribute(attribute.getQName()) == null || StringUtils
                    .isBlank(to.attributeValue(attribute.getQName())))) {
                to.addAttribute(attribute.getQName(), attribute.getValue());
            }
        }
        List<Element> children = new ArrayList<Element>();
        for (Iterator<?> childIterator = from.elementIterator(); childIterator
                .hasNext();) {
            children.add(((Element) childIterator.next()).createCopy());
        }
        to.elements().addAll(children);
    }

    /**
     * Returns the model attribute, or null when unresolved; its data is copied only when it is an
     * Attribute or lies inside the layout attribute's parent.
     */
    private Element defaultExpandLayoutAttribute(Element layoutAttr, WRCache wr) {
        expandImportedAttribute(layoutAttr, wr);
        Element attr = elemRetriever.getById(layoutAttr.attributeValue(
                "attribute", ""));
        if (attr != null) {
            if ("Attribute".equals(attr.getName())
                    || isDescendant(attr, layoutAttr.getParent())) {
                copyAttributesAndChildren(attr, layoutAttr);
            }
        }
        return attr;
    }

    /**
     * Returns the referenced model field, or null, and fills the layout field from it with no
     * containment check.
     */
    private Element defaultExpandLayoutField(Element layoutField) {
        Element field = elemRetriever.getById(layoutField.attributeValue(
                "field", ""));
        if (field != null) {
            copyAttributesAndChildren(field, layoutField);
        }
        return field;
    }

    /**
     * Returns the referenced model link, or null, and fills the layout link from it with no
     * containment check.
     */
    private Element defaultExpandLayoutLink(Element layoutLink) {
        Element link = elemRetriever.getById(layoutLink.attributeValue("link",
                ""));
        if (link != null) {
            copyAttributesAndChildren(link, layoutLink);
        }
        return link;
    }

    /**
     * Identity walk up the parent chain; an element counts as its own descendant, and a null
     * subElem gives false.
     */
    private boolean isDescendant(Element subElem, Element superElem) {
        while (subElem != null) {
            if (subElem == superElem) {
                return true;
            }
            subElem = subElem.getParent();
        }
        return false;
    }

    /**
     * Returns the item expression chosen by the unit type's LayoutAttributeItem script, converted
     * by ObjectUtils.toString so a null result becomes "". "current" is returned for a null
     * element, an unresolved unit or a type without a script; the unit id comes from the element,
     * or from its parent when absent.
     */
    public String getLayoutAttributeItem(Element layoutAttr,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        if (layoutAttr == null) {
            return "current";
        }
        String unitId = layoutAttr.attributeValue("unitId", "");
        if (unitId.equals("")) {
            unitId = layoutAttr.getParent().attributeValue("unitId", "");
        }
        Element unit = elemRetriever.getById(unitId);
        if (unit == null) {
            return "current";
        }
        String unitTypeName = unit.getName();
        if (!layoutAttributeItemScripts.containsKey(unitTypeName)) {
            Element layoutConf = getUnitConfiguration(unitTypeName);
            Element scriptElem = layoutConf.element("LayoutAttributeItem");
            if (scriptElem == null) {
                layoutAttributeItemScripts.put(unitTypeName, null);
            } else {
                String scriptText = scriptElem.getText();
                if (StringUtils.isBlank(scriptText)) {
                    layoutAttributeItemScripts.put(unitTypeName, null);
                } else {
                    layoutAttributeItemScripts.put(unitTypeName,
                            parseScript(scriptText));
                }
            }
        }
        Class<?> script = layoutAttributeItemScripts.get(unitTypeName);
        if (script != null) {
            Map<String, Object> tempVars = new HashMap<String, Object>();
            tempVars.put("layoutAttribute", layoutAttr);
            return ObjectUtils.toString(executeScript(script, tempVars,
                    baseTemplate, binding));
        }
        return "current";
    }

    /**
     * Concatenates each unit's ids in list order; duplicates across units are kept.
     */
    public List<String> getSubmitLinkIds(List<Element> units,
            final GroovyTemplate baseTemplate, final Binding binding, WRCache wr)
            throws TransformException {
        if (units == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<String>();
        for (Element unit : units) {
            ids.addAll(getSubmitLinkIds(unit, baseTemplate, binding, wr));
        }
        return ids;
    }

    /**
     * Runs the unit type's SubmitLinkIds script with the unit bound as "unit" and keeps a List or
     * Collection result; any other result, or no script, gives an empty list. The list is memoized
     * in wr per unit under "layoutLinkIdsByUnit".
     */
    public List<String> getSubmitLinkIds(final Element unit,
            final GroovyTemplate baseTemplate, final Binding binding, WRCache wr)
            throws TransformException {
        return wr.getStringListByElement("layoutLinkIdsByUnit", unit,
                new WRCache.Init<List<String>>() {
                    @Override
					public List<String> initValue() throws Exception {
                        List<String> ids = new ArrayList<String>();
                        String unitTypeName = unit.getName();
                        // Script lookup happens inside the initializer, so it runs only when wr
                        // has no entry for this unit yet.
                        if (!submitLinkIdsScripts.containsKey(unitTypeName)) {
                            Element layoutConf = getUnitConfiguration(unitTypeName);
                            Element scriptElem = layoutConf
                                    .element("SubmitLinkIds");
                            if (scriptElem == null) {
                                submitLinkIdsScripts.put(unitTypeName, null);
                            } else {
                                String scriptText = scriptElem.getText();
                                if (StringUtils.isBlank(scriptText)) {
                                    submitLinkIdsScripts.put(unitTypeName, null);
                                } else {
                                    submitLinkIdsScripts.put(unitTypeName,
                                            parseScript(scriptText));
                                }
                            }
                        }
                        Class<?> script = submitLinkIdsScripts.get(unitTypeName);
                        if (script != null) {
                            Map<String, Object> tempVars = new HashMap<String, Object>();
                            tempVars.put("unit", unit);
                            Object result = executeScript(script, tempVars,
                                    baseTemplate, binding);
                            if (result instanceof List) {
                                ids.addAll((List) result);
                            } else if (result instanceof Collection) {
                                ids.addAll((Collection) result);
                            }
                        }
                        return ids;
                    }
                });
    }

    /**
     * Returns the layout links that submit for the unit holding layoutField. The unit id comes
     * from the enclosing layout:Unit, or from the field itself when it stands alone; the result is
     * memoized per presentation unit, or per model unit for a stand-alone field.
     */
    public List<Element> getSubmitLinks(Element layoutField,
            GroovyTemplate baseTemplate, Binding binding, WRCache wr)
            throws TransformException {
        Element presentationUnit = getAncestorLayoutUnit(layoutField);
        final String unitId = presentationUnit != null ? presentationUnit
                .attributeValue("unitId")
                : layoutField.attributeValue("unitId");
        final Element unit = getUnit(unitId, wr);
        if (unit == null) {
            return Collections.EMPTY_LIST;
        }
        // Effectively final copies for use inside the anonymous initializer.
        final Element presentationUnit0 = presentationUnit;
        final GroovyTemplate baseTemplate0 = baseTemplate;
        final Binding binding0 = binding;
        final WRCache wr0 = wr;
        return wr.getElementListByElement("submitLinksByUnit",
                presentationUnit != null ? presentationUnit0 : unit,
                new WRCache.Init<List<Element>>() {
                    @Override
					public List<Element> initValue() throws Exception {
                        boolean standAloneField = presentationUnit0 == null;
                        List<Element> submitLinks = new ArrayList<Element>();
                        // Each id is removed once matched, so an id yields at most one link and
                        // later passes skip it.
                        Set<String> ids = new HashSet<String>(
                                getSubmitLinkIds(unit, baseTemplate0, binding0,
                                        wr0));
                        // Presentation links are taken in document order, or in manualLinkOrder
                        // when set; with a manual order, links missing from it aren't taken here
                        // but can still be found by the page search below. Example: ids {l1, l2,
                        // l3}, a unit holding l2 then l1 and no manual order give [l2, l1],
                        // leaving l3.
                        if (!standAloneField) {
                            String manualLinkOrder = presentationUnit0
                                    .valueOf("@manualLinkOrder");
                            List<Element> presentationLinks = presentationUnit0
                                    .selectNodes(".//layout:Link");
                            if (StringUtils.isBlank(manualLinkOrder)) {
                                for (Iterator<?> iter = presentationLinks
                                        .iterator(); iter.hasNext();) {
                                    Element presLink = (Element) iter.next();
                                    if (presLink != null
                                            && !submitLinks.contains(presLink)) {
                                        if (ids.remove(presLink
                                                .valueOf("@link"))) {
                                            submitLinks.add(presLink);
                                        }
                                    }
                                }
                            } else {
                                Map<String, Element> temp = new HashMap<String, Element>();
                                for (Element element : presentationLinks) {
                                    temp.put(element.attributeValue("link"),
                                            element);
                                }
                                for (String id : StringUtils.split(
                                        manualLinkOrder, " ")) {
                                    Element presLink = temp.get(id);
                                    if (presLink != null
                                            && !submitLinks.contains(presLink)) {
                                        if (ids.remove(id)) {
                                            submitLinks.add(presLink);
                                        }
                                    }
                                }
                            }
                        }
                        // Remaining ids are searched among the layout:Link elements on the unit's
                        // top-level page carrying this unitId, a list memoized per unit under
                        // "layoutLinksByUnit", and matches are appended in document order.
                        if (ids.isEmpty()) {
                            return submitLinks;
                        } else {
                            List<Element> allUnitLayoutLinks = wr0
                                    .getElementListByElement("layoutLinksByUnit",
                                            unit, new WRCache.Init<List<Element>>() {
                                                @Override
												public List<Element> initValue()
                                                        throws Exception {
                                                    return WebModelUtils
                                                            .getAncestorTopLevelPage(
                                                                    unit)
                                                            .selectNodes(
                                                                    new StringBuilder(
                                                                            ".//layout:Link[@unitId = '")
                                                                            .append(
                                                                                    unitId)
                                                                            .append(
                                                                                    "']")
                                                                            .toString());
                                                }
                                            });
                            for (Element presLink : allUnitLayoutLinks) {
                                if (presLink != null
                                        && !submitLinks.contains(presLink)) {
                                    if (ids.remove(presLink.valueOf("@link"))) {
                                        submitLinks.add(presLink);
                                    }
                                }
                            }
                            return submitLinks;
                        }
                    }
                });
    }

    /**
     * Returns the nearest layout:Unit at or above the element, or null once a Cell, Grid or
     * CustomLocation is met first or the root is passed.
     */
    private static Element getAncestorLayoutUnit(Element layoutElement) {
        if (layoutElement == null) {
            return null;
        }
        if (layoutElement.getName().equals("Unit")) {
            return layoutElement;
        }
        if (layoutElement.getName().equals("Cell")
                || layoutElement.getName().equals("Grid")
                || layoutElement.getName().equals("CustomLocation")) {
            return null;
        }
        return getAncestorLayoutUnit(layoutElement.getParent());
    }

    /**
     * A layout:Unit argument is first resolved to its model unit. For LayoutLinks a missing or
     * blank tag uses the default links script; other tags without text give no script and an empty
     * result. A List result is returned as it is, another Collection is copied into a list,
     * anything else gives an empty list.
     */
    private List<String> getAvailableLayoutElements(Element unit,
            Map<String, Class> scripts, String scriptTagName,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        if (unit == null) {
            return Collections.emptyList();
        }
        if (unit.selectSingleNode("self::layout:Unit") != null) {
            unit = elemRetriever.getById(unit.attributeValue("unitId", ""));
            if (unit == null) {
                return Collections.emptyList();
            }
        }
        String unitTypeName = unit.getName();
        if (!scripts.containsKey(unitTypeName)) {
            Element unitConf = getUnitConfiguration(unitTypeName);
            Element scriptElem = unitConf.element(scriptTagName);
            if (scriptElem == null) {
                if (scriptTagName.equals("LayoutLinks")) {
                    scripts.put(unitTypeName,
                            parseScript(DEFAULT_LAYOUT_LINKS_SCRIPT_TEXT));
                } else {
                    scripts.put(unitTypeName, null);
                }
            } else {
                String scriptText = scriptElem.getText();
                if (StringUtils.isBlank(scriptText)) {
                    if (scriptTagName.equals("LayoutLinks")) {
                        scripts.put(unitTypeName,
                                parseScript(DEFAULT_LAYOUT_LINKS_SCRIPT_TEXT));
                    } else {
                        scripts.put(unitTypeName, null);
                    }
                } else {
                    scripts.put(unitTypeName, parseScript(scriptText));
                }
            }
        }
        Class script = scripts.get(unitTypeName);
        if (script == null) {
            return Collections.emptyList();
        }
        Map<String, Object> tempVars = new HashMap<String, Object>();
        tempVars.put("unit", unit);
        Object result = executeScript(script, tempVars, baseTemplate, binding);
        if (result instanceof List) {
            return (List) result;
        }
        if (result instanceof Collection) {
            return new ArrayList<String>((Collection) result);
        }
        return Collections.emptyList();
    }

    /**
     * Maps "Style/rest" to rest inside the style directory, with no suffix added, and returns null
     * unless that is a regular file. A name without "/" points at the style directory itself,
     * which isn't a file, so null.
     */
    private File getLayoutFile(String name) {
        String style = StringUtils.substringBefore(name, "/");
        File styleDir = getStyleDirectory(style);
        if (styleDir == null) {
            return null;
        }
        File templateFile = new File(styleDir, StringUtils
                .substringAfter(name, "/"));
        if (templateFile.exists() && templateFile.isFile()) {
            return templateFile;
        }
        return null;
    }

    public final File getStyleDirectory(String style) {
        return elemRetriever.getStyleDirectory(style);
    }

    /**
     * Loads and caches the root of <unit dir>/Unit.xml; a missing directory, missing file or any
     * parse failure caches the empty configuration, so each type is read at most once.
     */
    private Element getUnitConfiguration(String unitTypeName) {
        if (unitConfs.get(unitTypeName) == null) {
            File unitDir = elemRetriever.getUnitDirectory(unitTypeName);
            if (unitDir == null) {
                unitConfs.put(unitTypeName, EMPTY_UNIT_CONF);
            } else {
                File confFile = new File(unitDir, "Unit.xml");
                if (!confFile.exists()) {
                    unitConfs.put(unitTypeName, EMPTY_UNIT_CONF);
                } else {
                    try {
                        unitConfs.put(unitTypeName, XMLUtils.parseXMLFile(
                                confFile, null).getRootElement());
                    } catch (Throwable e) {
                        unitConfs.put(unitTypeName, EMPTY_UNIT_CONF);
                    }
                }
            }
        }
        return unitConfs.get(unitTypeName);
    }

    /**
     * Missing attributes read as "", letting callers compare with "" without null checks.
     */
    private String getXMLAttributeValue(Element elem, String name) {
        return elem.attributeValue(name, "");
    }

    /**
     * Same as getXMLAttributeValue, but for the attribute in the layout namespace.
     */
    private String getXMLLayoutAttributeValue(Element elem, String name) {
        return elem.attributeValue(QName.get(name, LAYOUT_NS), "");
    }

    /**
     * Returns the text between the first and last double quote of the first match, so name="cols"
     * gives cols; no match gives "".
     */
    private String getAttributeValue(Matcher matcher) {
        if (matcher.find()) {
            String attr = matcher.group();
            return attr.substring(attr.indexOf('"') + 1, attr.lastIndexOf('"'));
        }
        return "";
    }

    /**
     * Compiles the text through the shared Groovy registry and returns the script class; callers
     * cache that class per unit type.
     */
    public Class parseScript(String text) throws TransformException {
        return GroovyHelper.REGISTRY.getGroovyScript(text,
                GroovyHelper.CLASS_LOADER, null).getScriptClass();
    }

    /**
     * Evaluates on the base template with the given binding and temporary variables; a null script
     * returns null without evaluating anything.
     */
    public Object executeScript(Class script, Map<String, Object> tempVars,
            GroovyTemplate baseTemplate, Binding binding)
            throws TransformException {
        if (script != null) {
            return baseTemplate.evaluateScript(script, binding, tempVars, null);
        }
        return null;
    }

    /**
     * Strips every prefixed namespace declaration; on any failure, such as null text, the input is
     * returned unchanged.
     */
    public static String removeNameSpaces(String text) {
        try {
            return XMLNS_PATTERN.matcher(text).replaceAll("");
        } catch (Throwable e) {
            return text;
        }
    }

    /**
     * Error and login pages are style pages looked up by type through getStylePage.
     */
    public String getErrorPage(Element elem) {
        return getStylePage(elem, "error");
    }

    public String getLoginPage(Element elem) {
        return getStylePage(elem, "login");
    }

    /**
     * Same path rules as getElementLayoutFile, except that a null name gives null and any suffix
     * is accepted.
     */
    public File getStylePageFile(String pageName, String suffix) {
        if (pageName == null) {
            return null;
        }
        int index = pageName.indexOf('/');
        if (index == -1) {
            return null;
        }
        File styleDir = getStyleDirectory(pageName.substring(0, index));
        if (styleDir == null) {
            return null;
        }
        File file = new File(styleDir, new StringBuilder(String.valueOf(pageName.substring(index))).append(suffix).toString());
        if (file.exists() && !file.isDirectory()) {
            return file;
        }
        return null;
    }

    /**
     * Builds Ajax popup window options from the layout link's attributes; each value falls back to
     * its default when the attribute is missing or empty. The class name is wrapped in single
     * quotes, and a title is added only when ajaxWindowUseTitle is "true".
     */
    public Map<String, String> getAjaxWindowParams(Element layoutLink,
            WRCache wr) {
        String showWindowBeforeRequest = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxShowWindowBeforeRequest", "false"),
                "false");
        String width = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWindowWidth", "200"), "200");
        String height = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWindowHeight", "300"), "300");
        String resizable = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowResizable", "false"), "false");
        String closable = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWindowClosable", "false"), "false");
        String maximizable = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowMaximizable", "false"), "false");
        String minimizable = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowMinimizable", "false"), "false");
        String draggable = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowDraggable", "false"), "false");
        String modal = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWindowModal", "false"), "false");
        String className = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowClassName", "alphacube"), "alphacube");
        String autoResizing = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowAutoResizing", "false"), "false");
        String showEffect = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowShowEffect", "Effect.Appear"),
                "Effect.Appear");

        String hideEffect = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowHideEffect", "Effect.Fade"),
                "Effect.Fade");

        String useTitle = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowUseTitle", "false"), "false");
        String useLinkAsTitle = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWindowUseLinkAsTitle", "true"), "true");
        String title = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWindowTitle", "&nbsp;"), "&nbsp;");

        Map<String, String> params = new HashMap<String, String>();
        params.put("showBeforeRequest", showWindowBeforeRequest);
        params.put("width", width);
        params.put("height", height);
        params.put("resizable", resizable);
        params.put("closable", closable);
        params.put("maximizable", maximizable);
        params.put("minimizable", minimizable);
        params.put("draggable", draggable);
        params.put("modal", modal);
        params.put("className", new StringBuilder("'").append(className).append("'").toString());
        params.put("autoResizing", autoResizing);
        params.put("showEffect", showEffect);
        params.put("hideEffect", hideEffect);
        if (useTitle.equals("true")) {
            if (useLinkAsTitle.equals("true")) {
                // The title is either the link's own title (label, else name) or ajaxWindowTitle,
                // which defaults to "&nbsp;".
                String linkTitle = getTitle(layoutLink);
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote isn't doubled again: a"b becomes a\"b.
                linkTitle = StringUtils.replace(linkTitle, "\\", "\\\\");
                linkTitle = StringUtils.replace(linkTitle, "\"", "\\\"");
                // When the link's model element or an ancestor is localized, the text is emitted
                // as a bean:message key; otherwise it becomes a single-quoted literal.
                if (WebModelUtils
                        .isLocalizedAncestorOrSelf(elemRetriever
                                .getById(layoutLink.attributeValue("id")), wr)) {
                    params.put(
                            "title",
                            new StringBuilder("'<bean:message key=\"").append(
                                    linkTitle).append("\"/>'").toString());
                } else {
                    // This branch wraps getTitle's text as returned.
                    params.put("title", new StringBuilder("'").append(
                            getTitle(layoutLink)).append("'").toString());
                }
            } else {
                String windowTitle = title;
                windowTitle = StringUtils.replace(windowTitle, "\\", "\\\\");
                windowTitle = StringUtils.replace(windowTitle, "\"", "\\\"");
                if (WebModelUtils
                        .isLocalizedAncestorOrSelf(elemRetriever
                                .getById(layoutLink.attributeValue("id")), wr)) {
                    params.put(
                            "title",
                            new StringBuilder("'<bean:message key=\"").append(
                                    windowTitle).append("\"/>'").toString());
                } else {
                    params.put("title", new StringBuilder("'").append(
                            windowTitle).append("'").toString());
                }
            }
        }
        return params;
    }

    /**
     * Waiting dialog options with defaults of 200 by 100 and a minimum duration of 1000; the
     * message is always emitted as a bean:message key and the class name single-quoted.
     */
    public Map<String, String> getAjaxWaitingWindowParams(Element layoutLink) {
        String width = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWaitingDialogWidth", "200"), "200");
        String height = StringUtils.defaultIfEmpty(layoutLink.attributeValue(
                "ajaxWaitingDialogHeight", "100"), "100");
        String message = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWaitingDialogMessage",
                        "ajax.computingRequest"), "ajax.computingRequest");
        String duration = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWaitingDialogMinDuration", "1000"),
                "1000");
        String className = StringUtils.defaultIfEmpty(layoutLink
                .attributeValue("ajaxWaitingDialogClassName", "alphacube"),
                "alphacube");
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", new StringBuilder("'<bean:message key=\"").append(message).append("\"/>'").toString());
        params.put("width", width);
        params.put("height", height);
        params.put("duration", duration);
        params.put("className", new StringBuilder("'").append(className).append("'").toString());
        return params;
    }

    /**
     * Accepts an id string or an element carrying unitId, where a missing unitId reads as ""; any
     * other object, null included, returns null.
     */
    public static final Element getUnit(Object obj, WRCache wr) {
        String id = null;
        if (obj instanceof String) {
            id = (String) obj;
        } else if (obj instanceof Element) {
            final Element elem = (Element) obj;
            id = elem.attributeValue("unitId", "");
        }
        if (id != null) {
            return WebModelUtils.getUnitById(id, wr);
        }
        return null;
    }

    /**
     * Strings are looked up as web model ids. A layout Attribute is resolved in the data model by
     * its attribute id, a Field or Link in the web model by its field or link id; other elements
     * give null.
     */
    public static final Element getModelElement(Object obj, WRCache wr) {
        if (obj == null) {
            return null;
        }
        String id = null;
        if (obj instanceof String) {
            id = (String) obj;
        } else if (obj instanceof Element) {
            final Element elem = (Element) obj;
            if (elem.getName().equals("Attribute")) {
                id = elem.attributeValue("attribute", "");
                return DataModelUtils.getAttributeById(id, wr);
            } else if (elem.getName().equals("Field")) {
                id = elem.attributeValue("field", "");
            } else if (elem.getName().equals("Link")) {
                id = elem.attributeValue("link", "");
            }
        }
        if (id != null) {
            return WebModelUtils.getById(id, wr);
        }
        return null;
    }

    public String getVisibilityCondition(Element obj, Object position,
            WRCache wr) {
        String conditionId = getConditionId(obj, "Visibility");
        if (conditionId != null) {
            StringBuilder sb = new StringBuilder();
            // A negated id "not(X)" is unwrapped and the wrapper is put back around the generated
            // call. The id is assumed to end with ")". For example, "not(c1)" with position 2
            // gives "not(cyderex:evaluateCondition('c1', '2', pageContext))". Without a position
            // the second argument is the literal null.
            final boolean negateCondition = conditionId.startsWith("not(");
            if (negateCondition) {
                sb.append("not(");
                conditionId = conditionId.substring("not(".length(),
                        conditionId.length() - ")".length());
            }
            if (position != null) {
                sb.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', '").append(position.toString()).append("', pageContext)").toString());
            } else {
                sb.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', null, pageContext)").toString());
            }
            if (negateCondition) {
                sb.append(")");
            }
            return sb.toString();
        }
        return conditionId;
    }

    /**
     * Same shape as getVisibilityCondition for the Disable condition: "not(c7)" with no position
     * gives an evaluateCondition call on 'c7' with a null position, wrapped back in "not(" and
     * ")".
     */
    public String getDisableCondition(Element obj, Object position, WRCache wr) {
        String conditionId = getConditionId(obj, "Disable");
        if (conditionId != null) {
            StringBuilder sb = new StringBuilder();
            boolean negateCondition = conditionId.startsWith("not(");
            if (negateCondition) {
                sb.append("not(");
                conditionId = conditionId.substring("not(".length(),
                        conditionId.length() - ")".length());
            }
            if (position != null) {
                sb.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', '").append(position.toString()).append("', pageContext)").toString());
            } else {
                sb.append(new StringBuilder("cyderex:evaluateCondition('").append(conditionId).append("', null, pageContext)").toString());
            }
            if (negateCondition) {
                sb.append(")");
            }
            return sb.toString();
        }
        return conditionId;
    }

    /**
     * Derives the attribute and element names the layout finder searches, and caches the answer
     * per element and type, null included. Example: layout:Grid with "Visibility" searches
     * attribute "layout:gridVisibilityCondition" and element "layout:ConditionalGridVisibility"; a
     * layout:CustomLocation counts as a cell, giving "layout:cellVisibilityCondition" and
     * "layout:ConditionalCellVisibility". An empty id from the finder is stored as null.
     */
    public String getConditionId(Element elem, String type) {
        if (elem == null) {
            return null;
        }
        Map<String, String> elementConditions = conditions.get(elem);
        if (elementConditions == null) {
            elementConditions = new HashMap<String, String>();
            conditions.put(elem, elementConditions);
        }
        if (elementConditions.containsKey(type)) {
            return elementConditions.get(type);
        }
        String attrName = elem.getQualifiedName();
        if (attrName.equalsIgnoreCase("layout:CustomLocation")) {
            attrName = "layout:cell";
        }
        attrName = new StringBuilder(String.valueOf(attrName.toLowerCase())).append(type).append("Condition").toString();
        String elementName = "layout:Conditional";
        if (elem.getQualifiedName().equals("layout:CustomLocation")) {
            elementName = new StringBuilder(String.valueOf(elementName)).append("Cell").toString();
        } else {
            elementName = new StringBuilder(String.valueOf(elementName)).append(StringUtils.capitalize(elem.getName())).toString();
        }
        elementName = new StringBuilder(String.valueOf(elementName)).append(type).toString();
        String conditionId = layoutFinder.getConditionId(elem, attrName,
                elementName);
        if ("".equals(conditionId)) {
            conditionId = null;
        }
        elementConditions.put(type, conditionId);
        return conditionId;
    }

    /**
     * Asks the finder directly, with no element name and no caching.
     */
    public String getConditionIdByAttrName(Element obj, String attrName) {
        return layoutFinder.getConditionId(obj, attrName, null);
    }

    /**
     * For each layout element on the top-level page that presents this model element, collects the
     * visibility ids of that layout element and all its ancestors, innermost first and without
     * repeats, plus the ids of ancestor pages sitting directly in an Alternative, joined with "*".
     * The groups are joined with "|". Example: c1 on the layout attribute, c2 on its unit, inside
     * alternative page p3, gives "c1*c2*p3". Nothing gives ""; the result is memoized in wr per
     * element.
     */
    public String getVisibilityConditionExpression(final Element element,
            final WRCache wr) {
        return wr.getObjectByElement("conditionExpressionMap", element,
                new WRCache.Init<String>() {
                    @Override
					public String initValue() throws Exception {
                        String condition = null;
                        Collection<Element> presentationElements = getPresentationElements(
                                element, wr);
                        List<String> alternativePages = getAncestorAlternativePageIds(element);
                        Element presElem = null;
                        Set<String> conds = new LinkedHashSet<String>();
                        for (Iterator<Element> i = presentationElements
                                .iterator(); i.hasNext();) {
                            presElem = i.next();
                            Set<String> subConds = new LinkedHashSet<String>();
                            for (; presElem != null; presElem = presElem
                                    .getParent()) {
                                String cond = getConditionId(presElem,
                                        "Visibility");
                                if (!StringUtils.isBlank(cond)) {
                                    subConds.add(cond);
                                }
                            }
                            subConds.addAll(alternativePages);
                            if (!subConds.isEmpty()) {
                                conds.add(StringUtils.join(subConds, "*"));
                            }
                        }
                        if (!conds.isEmpty()) {
                            condition = StringUtils.join(conds, "|");
                        }
                        return StringUtils.defaultString(condition);
                    }
                });
    }

    /**
     * Walks up from the parent, collecting the id of each element whose parent is an Alternative,
     * and stops at a Page not directly inside one or at the root. Example: element in page P2, P2
     * in Alternative A, A in page P1 collects P2, passes A, stops at P1, giving [P2].
     */
    private List<String> getAncestorAlternativePageIds(Element element) {
        List<String> alternativeIds = new ArrayList<String>();
        element = element.getParent();
        while (element != null) {
            Element parent = element.getParent();
            if (parent == null) {
                break;
            }
            if (parent.getName().equals("Alternative")) {
                alternativeIds.add(element.attributeValue("id"));
            } else if (element.getName().equals("Page")) {
                break;
            }
            element = parent;
        }
        return alternativeIds;
    }

    /**
     * Indexes, once per top-level page id in wr, every element below the page's layout:Grid and
     * layout:CustomLocation children by the model id it references (unitId, attribute, field or
     * link), then returns those referencing this element's id, or an empty set when none do.
     */
    private Collection<Element> getPresentationElements(final Element element,
            WRCache wr) {
        final Element topPage = WebModelUtils.getAncestorTopLevelPage(element);
        final String pageId = topPage.attributeValue("id");
        MultiValueMap map = (MultiValueMap) wr
                .getElementByObjectMultiMapByObject(
                        "presentationElementsMap", pageId,
                        new WRCache.Init<MultiMap>() {
                            @Override
							public MultiMap initValue() throws Exception {
                                MultiMap mm = new MultiValueMap();
                                for (Iterator<Element> iterator = topPage
                                        .selectNodes(
                                                "(layout:Grid|layout:CustomLocation)//*").iterator(); iterator
                                        .hasNext();) {
                                    Element layoutElement = iterator.next();
                                    String qName = layoutElement
                                            .getQualifiedName();
                                    String refId = null;
                                    if (qName.equals("layout:Unit")) {
                                        refId = layoutElement
                                                .attributeValue("unitId");
                                    } else if (qName
                                            .equals("layout:Attribute")) {
                                        refId = layoutElement
                                                .attributeValue("attribute");
                                    } else if (qName.equals("layout:Field")) {
                                        refId = layoutElement
                                                .attributeValue("field");
                                    } else if (qName.equals("layout:Link")) {
                                        refId = layoutElement
                                                .attributeValue("link");
                                    }
                                    if (!StringUtils.isBlank(refId)) {
                                        mm.put(refId, layoutElement);
                                    }
                                }
                                return mm;
                            }
                        });
        Collection<Element> result = map.getCollection(element
                .attributeValue("id"));
        if (result == null) {
            return SetUtils.EMPTY_SET;
        }
        return result;
    }

    /**
     * Requires an "ajaxPages" set in wr; a VirtualElement that isn't found itself is checked again
     * through its real element.
     */
    public boolean isAjaxPage(Element page, WRCache wr) {
        if (page == null) {
            return false;
        }
        Set<?> ajaxPages = (Set<?>) wr.getRequired("ajaxPages");
        if (ajaxPages.contains(page)) {
            return true;
        }
        if (page instanceof VirtualElement) {
            page = ((VirtualElement) page).getRealElement();
        }
        return ajaxPages.contains(page);
    }

    /**
     * Always throws; the one message fills both message arguments of GenerationException.
     */
    public void throwGenerationException(String message)
            throws GenerationException {
        throw new GenerationException(message, message, null, null);
    }

}
