/*
 * Locates unit and validation-rule plug-ins on disk, loads their XML definitions and runs the
 * Groovy snippets that unit definitions embed. Plug-in roots come from the '|'-separated
 * "unitPluginDirs" value held by WRCache. Each directory map is built first, and the definition
 * maps are then parsed from the paths it holds. Unit scripts are read from a unit's I18NLabels or
 * AutoExpand element, compiled by parseScript and run through executeScript with the unit bound as
 * "unit". A unit or rule may be given as a dom4j Element, whose tag name is used, or as any object
 * whose toString is the name.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.generator.WRCache;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UnitUtils {
	private UnitUtils(){
	}
	
	/**
	 * Wraps doGetUnitBundle so that any failure, including one thrown by the script or while
	 * loading the definition, yields an empty map instead of propagating.
	 */
	public static final Map<String, String> getUnitBundle(final Object unit, final GroovyTemplate baseTemplate, final Binding binding, final WRCache wr) {
		try {
			return doGetUnitBundle(unit, baseTemplate, binding, wr);
		} catch (Throwable e) {
			return Collections.emptyMap();
		}
	}
	public static final Map<String, String> doGetUnitBundle(final Object unit, final GroovyTemplate baseTemplate, final Binding binding, final WRCache wr) throws TransformException {
		final String unitName = getUnitName(unit);
		if (unitName == null) {
			return Collections.emptyMap();
		}
		// The compiled I18NLabels script is obtained through WRCache under the "bundleScripts" key
		// for this unit name. The callback returns null when the unit is undefined, has no
		// I18NLabels element, or that element's text is blank.
		final Class script = wr.getNullableObjectByObject("bundleScripts", unitName, new WRCache.Init<Class>(){public Class initValue() throws Exception{
			final Element unitConf = UnitUtils.getUnitDefinition(unitName, wr);
			if (unitConf != null) {
				final Element scriptElem = unitConf.element("I18NLabels");
				if (scriptElem == null) {
					return null;
				}
				final String scriptText = scriptElem.getText();
				if (StringUtils.isBlank(scriptText)) {
					return null;
				}
				return parseScript(scriptText);
			}
			return null;
		}});
		if (script != null) {
			Map<String, Object> tempVars = new HashMap<String, Object>();
			tempVars.put("unit", unit);
			Object result = executeScript(script, tempVars, baseTemplate, binding);
			Map<String, String> bundle = new HashMap<String, String>();
			// The script must return a Collection of Maps, and any other result gives an empty
			// bundle. ObjectUtils.toString turns a missing key or message into "", so such entries
			// are skipped. Example: [[key:'t.title', message:'Title'], [key:'t.x']] gives
			// {t.title=Title}, and a repeated key keeps the last message.
			if (result instanceof Collection) {
                Iterator iterator = ((Collection) result).iterator();
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    if (item instanceof Map) {
                        String key = ObjectUtils.toString(((Map) item).get("key"));
                        if (!key.equals("")) {
                            String defaultMsg = ObjectUtils.toString(((Map) item).get("message"));
                            if (!defaultMsg.equals("")) {
                                bundle.put(key, defaultMsg);
                            }
                        }
                    }
                }
			}
			return bundle;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Yields a one-entry map from the rule's name attribute to its errorMessage attribute, or an
	 * empty map when errorMessage is missing or blank. No script is run.
	 */
	public static final Map<String, String> getValidationRuleBundle(final Element vRule, final GroovyTemplate baseTemplate, final Binding binding, final WRCache wr) {
		String errorMessage = vRule.attributeValue("errorMessage");
		if (StringUtils.isBlank(errorMessage)) {
			return Collections.emptyMap();
		}
		Map<String, String> bundle = new HashMap<String, String>();
		bundle.put(vRule.attributeValue("name"), errorMessage);
		return bundle;
	}
	
	/**
	 * Same lookup as doGetUnitBundle, but for the AutoExpand element under the "autoExpandScripts"
	 * key. The script runs only for its effects, its result is dropped, and failures reach the
	 * caller.
	 */
	public static final void autoExpand(final Object unit, final GroovyTemplate baseTemplate, final Binding binding, final WRCache wr) throws TransformException {
		final String unitName = getUnitName(unit);
		if (unitName == null) {
			return;
		}
		final Class script = wr.getNullableObjectByObject("autoExpandScripts", unitName, new WRCache.Init<Class>(){public Class initValue() throws Exception{
			final Element unitConf = UnitUtils.getUnitDefinition(unitName, wr);
			if (unitConf != null) {
				final Element scriptElem = unitConf.element("AutoExpand");
				if (scriptElem == null) {
					return null;
				}
				final String scriptText = scriptElem.getText();
				if (StringUtils.isBlank(scriptText)) {
					return null;
				}
				return parseScript(scriptText);
			}
			return null;
		}});
		if (script != null) {
			final Map<String, Object> tempVars = new HashMap<String, Object>();
			tempVars.put("unit", unit);
			executeScript(script, tempVars, baseTemplate, binding);
		}
	}
	public static final String getUnitDirectory(final Object unit, final WRCache wr) {
		final String unitName = getUnitName(unit);
		if (unitName == null) {
			return null;
		}
		return getUnitDirs(wr).get(unitName);
	}
	/**
	 * An Element yields its tag name, so <Grid/> gives "Grid". Any other object yields its
	 * toString, so the string "Grid" gives the same name.
	 */
	public static final String getUnitName(final Object unit) {
		if (unit == null) {
			return null;
		}
		Object unitName = unit;
		if (unit instanceof Element) {
			final Element element = (Element) unit;
			unitName = element.getName();
		}
		return unitName.toString();
	}
	public static final String getStrutsActionType(final Object unit, final WRCache wr) {
		final Element unitDef = getUnitDefinition(unit, wr);
		if (unitDef != null) {
			// The default class name applies both when the unit has no definition and when its
			// definition lacks the strutsActionType attribute.
			return unitDef.attributeValue("strutsActionType", "com.cyderex.struts.actions.OperationAction");
		}
		return "com.cyderex.struts.actions.OperationAction";
	}
	public static final Boolean isFormBased(final Object unit, final WRCache wr) {
		final Element unitDef = getUnitDefinition(unit, wr);
		if (unitDef != null) {
			// string(@formBased) yields "" for a missing attribute, so only the exact text "true"
			// counts; "TRUE" or "yes" give false.
			return unitDef.valueOf("string(@formBased)").equals("true");
		}
		return false;
	}
	public static final boolean isUnitDefined(final Object unit, final WRCache wr) {
		if (getUnitDefinition(unit, wr) != null) {
			return true;
		}
		return false;
	}
	public static final Element getUnitDefinition(final Object unit, final WRCache wr) {
		final String unitName = getUnitName(unit);
		if (unitName == null) {
			return null;
		}
		return getUnitDefinitions(wr).get(unitName);
	}
	/**
	 * Maps each unit name, which is its directory name, to that directory's canonical path.
	 */
	public static final Map<String, String> getUnitDirs(final WRCache wr) {
		return wr.getObject("unitDirs", new WRCache.Init<Map<String, String>>(){public Map<String, String> initValue() throws Exception{
			final String unitPluginDirs = (String)wr.getRequired("unitPluginDirs");
			final Map<String, String> unitDirs = new HashMap<String, String>();
			// StringUtils.split drops empty tokens, so "a||b" scans only a and b.
			final String[] pluginDirPaths = StringUtils.split(unitPluginDirs, '|');
			for (String pluginDirPath : pluginDirPaths) {
				final File unitsDir = new File(pluginDirPath, "Units");
				// listFiles returns null when <root>/Units is absent or unreadable, and that root
				// is then skipped.
				final File[] dirs = unitsDir.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());
				if (dirs != null) {
					for (final File unitDir : dirs) {
						File unitXMLFile = new File(unitDir + "/Unit.xml");
						// Only subdirectories holding a regular Unit.xml file count as units. When
						// two roots contain the same unit name, the later root in the list
						// overwrites the earlier entry.
						if (unitXMLFile.exists() && unitXMLFile.isFile()) {
							try {
								unitDirs.put(unitDir.getName(), unitDir.getCanonicalPath());
							} catch (IOException e) {
								// A single canonical-path failure aborts building the whole map.
								throw new RuntimeException("Unable to compute plug-in unit directory for '"+unitDir.getName()+"'", e);
							}
						}
					}
				}
			}
			return (unitDirs);
		}});
	}
	public static final Map<String, Element> getUnitDefinitions(final WRCache wr) {
		// Resolved outside the callback and captured by it. The callback parses each entry's
		// Unit.xml and stores its root element under the unit name.
		final Map<String, String> unitDirs = getUnitDirs(wr);
		return wr.getObject("unitDefinitions", new WRCache.Init<Map<String, Element>>(){public Map<String, Element> initValue() throws Exception{
			final Map<String, Element> unitDefinitions = new HashMap<String, Element>();
			for (final Map.Entry<String, String> entry : unitDirs.entrySet()) {
				try {
					unitDefinitions.put(entry.getKey(), XMLUtils.parseXMLFile(new File(entry.getValue() + "/Unit.xml"), null).getRootElement());
				} catch (Throwable e) {
					// A file that fails to parse is reported on stderr and left out.
					// getUnitDefinition then returns null for that unit, while getUnitDirectory
					// still finds its directory.
					System.err.println("Could not parse Unit.xml for unit "+entry.getKey());
				}
			}
			return unitDefinitions;
		}});
	}
	public static final String getValidationRuleDirectory(final Object vrule, final WRCache wr) {
		final String vruleName = getValidationRuleName(vrule);
		if (vruleName == null) {
			return null;
		}
		return getValidationRuleDirs(wr).get(vruleName);
	}
	public static final Element getValidationRuleDefinition(final Object vrule, final WRCache wr) {
		final String vruleName = getValidationRuleName(vrule);
		if (vruleName == null) {
			return null;
		}
		return getValidationRuleDefinitions(wr).get(vruleName);
	}
	public static final Map<String, Element> getValidationRuleDefinitions(final WRCache wr) {
		final Map<String, String> vruleDirs = getValidationRuleDirs(wr);
		// Parses each rule's ValidationRule.xml the same way as unit definitions, printing and
		// omitting any rule whose file fails.
		return wr.getObject("vruleDefinitions", new WRCache.Init<Map<String, Element>>(){public Map<String, Element> initValue() throws Exception{
			final Map<String, Element> vruleDefinitions = new HashMap<String, Element>();
			for (final Map.Entry<String, String> entry : vruleDirs.entrySet()) {
				try {
					vruleDefinitions.put(entry.getKey(), XMLUtils.parseXMLFile(new File(entry.getValue() + "/ValidationRule.xml"), null).getRootElement());
				} catch (Throwable e) {
					System.err.println("Could not parse ValidationRule.xml for validation rule "+entry.getKey());
				}
			}
			return vruleDefinitions;
		}});
	}
	public static final Map<String, String> getValidationRuleDirs(final WRCache wr) {
		// Built like getUnitDirs from the same "unitPluginDirs" roots, but it scans each root's
		// ValidationRules folder for a regular ValidationRule.xml, and later roots overwrite
		// earlier ones.
		return wr.getObject("vruleDirs", new WRCache.Init<Map<String, String>>(){public Map<String, String> initValue() throws Exception{
			final String vrulePluginDirs = (String)wr.getRequired("unitPluginDirs");
			final Map<String, String> vruleDirs = new HashMap<String, String>();
			final String[] pluginDirPaths = StringUtils.split(vrulePluginDirs, '|');
			for (String pluginDirPath : pluginDirPaths) {
				final File vrulesDir = new File(pluginDirPath, "ValidationRules");
				final File[] dirs = vrulesDir.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());
				if (dirs != null) {
					for (final File vruleDir : dirs) {
						File vruleXMLFile = new File(vruleDir + "/ValidationRule.xml");
						if (vruleXMLFile.exists() && vruleXMLFile.isFile()) {
							try {
								vruleDirs.put(vruleDir.getName(), vruleDir.getCanonicalPath());
							} catch (IOException e) {
								throw new RuntimeException("Unable to compute plug-in validation rule directory for '"+vruleDir.getName()+"'", e);
							}
						}
					}
				}
			}
			return (vruleDirs);
		}});
	}
	/**
	 * Same naming rule as getUnitName: an Element gives its tag name, and anything else gives its
	 * toString.
	 */
	public static final String getValidationRuleName(final Object vrule) {
		if (vrule == null) {
			return null;
		}
		Object vruleName = vrule;
		if (vrule instanceof Element) {
			final Element element = (Element) vrule;
			vruleName = element.getName();
		}
		return vruleName.toString();
	}	
	public static Class parseScript(String text) throws TransformException {
		// Compiles the text through the shared GroovyHelper registry and class loader and returns
		// only the generated script class.
		return GroovyHelper.REGISTRY.getGroovyScript(text, GroovyHelper.CLASS_LOADER, null).getScriptClass();
	}
	public static Object executeScript(Class script, Map<String, Object> tempVars, GroovyTemplate baseTemplate, Binding binding) throws TransformException {
		// A null script returns null. Otherwise baseTemplate evaluates the script with the shared
		// binding and the per-call variables, such as "unit".
		if (script!= null) {
			return baseTemplate.evaluateScript(script, binding, tempVars, null);
		}
		return null;
	}
	
}
