/*
 * Keeps user-defined string variables in the WRUIPlugin preference store and substitutes them into
 * text written as ${name} by StrSubstitutor. Names are stored "|"-joined under VAR_NAMES and each
 * value under VAR_VALUE. plus the name, while webapps_loc, deploy_loc and project_name are always
 * part of the set. getVariables merges saved values with defaults that addDefaults derives from
 * the install location, storeVariables rewrites the whole set, and resolveVariables adds the
 * project name of the given project before substituting.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IWebProject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class WRVariablesUtils
{
    public final static String WEBAPPS_LOC_VAR = "webapps_loc";
    public final static String DEPLOY_LOC_VAR = "deploy_loc";
    public final static String PROJECT_NAME_VAR = "project_name";

    private WRVariablesUtils()
    {
        // No need to implement this method
    }
    
    /**
     * Only these two get computed defaults in addDefaults; project_name is handled as read-only
     * instead.
     */
    public static boolean isPredefinedVariable(String varName)
    {
        return WEBAPPS_LOC_VAR.equals(varName) || DEPLOY_LOC_VAR.equals(varName);
    }
    
    /**
     * project_name is never persisted, since storeVariables drops it, and resolveVariables always
     * overwrites it.
     */
    public static boolean isReadOnlyVariable(String varName)
    {
        return PROJECT_NAME_VAR.equals(varName);
    }
    
    /**
     * A HashSet removes names that are both built in and saved, and leaves the order unspecified;
     * split drops empty tokens, so "a||b" gives a and b, and a missing preference gives none.
     */
    private static String[] getVarNames()
    {
        Set<String> names = new HashSet<String>();
        names.add(WEBAPPS_LOC_VAR);
        names.add(DEPLOY_LOC_VAR);
        names.add(PROJECT_NAME_VAR);
        for (String name : StringUtils.split(
            StringUtils.defaultString(getPreferenceValue(WRUIPreferenceConstants.VAR_NAMES)), "|"))
        {
            names.add(name);
        }
        return names.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
    
    private static String getPreferenceValue(String name)
    {
        return WRUIPlugin.getDefault().getPreferenceStore().getString(name);
    }
    
    private static void setPreferenceValue(String name, String value)
    {
        WRUIPlugin.getDefault().getPreferenceStore().setValue(name, value);
    }

    private static void removePreferenceValue(String name)
    {
        WRUIPlugin.getDefault().getPreferenceStore().setToDefault(name);
    }

    /**
     * Saved values come first, and addDefaults then fills the predefined ones that are empty, e.g.
     * an empty deploy_loc becomes the install location's deploy folder.
     */
    public static Map<String, String> getVariables()
    {
        Map<String, String> vars = new HashMap<String, String>();
        for (String varName : getVarNames())
        {
            String varValue = getPreferenceValue(WRUIPreferenceConstants.VAR_VALUE_PREFIX + varName);
            if (varValue != null)
            {
                vars.put(varName, varValue);
            }
        }
        addDefaults(vars);
        // Guarantees that every known name maps to a non-null value.
        for (String varName : getVarNames())
        {
            if (vars.get(varName) == null)
                vars.put(varName, "");
        }
        return vars;
    }

    public static void storeVariables(Map<String, String> vars)
    {
        // Works on a copy so the caller's map keeps its project_name entry.
        vars = new HashMap<String, String>(vars);
        vars.remove(PROJECT_NAME_VAR);

        // Must run while VAR_NAMES still holds the old list, so values of names absent from vars
        // are cleared before that list is overwritten below.
        for (String varName : getVarNames())
        {
            removePreferenceValue(WRUIPreferenceConstants.VAR_VALUE_PREFIX + varName);
        }
        setPreferenceValue(WRUIPreferenceConstants.VAR_NAMES, StringUtils.join(vars.keySet(), "|"));
        for (Map.Entry<String, String> entry : vars.entrySet())
        {
            // A null value is saved as an empty string.
            setPreferenceValue(WRUIPreferenceConstants.VAR_VALUE_PREFIX + entry.getKey(),
                StringUtils.defaultString(entry.getValue()));
        }
    }
    
    public static String resolveVariables(String s, IWebProject webProject)
    {
        Map<String, String> vars = getVariables();
        IFile modelFile = MFPlugin.getDefault().getFile(webProject);
        // Uses the model file's Eclipse project name, or the project's "@projectName" value when
        // no file exists; spaces are removed, so "My Shop" becomes "MyShop".
        String projectName = modelFile != null ? modelFile.getProject().getName() : webProject.valueOf("@projectName");
        projectName = StringUtils.remove(projectName, " ");
        vars.put(PROJECT_NAME_VAR, projectName);
        // Replaces ${name} placeholders with the map values and leaves unknown ones as written.
        StrSubstitutor sub = new StrSubstitutor(vars);
        return sub.replace(s);
    }
    
    /**
     * Fills in default values for the predefined variables that are missing or empty.
     */
    public static void addDefaults(Map<String, String> vars)
    {
        // Tries the install location + "/../Tomcat/webapps", canonicalised; the value stays empty
        // if that folder is missing or anything throws.
        if (StringUtils.isEmpty(vars.get(WEBAPPS_LOC_VAR)))
        {
            vars.put(WEBAPPS_LOC_VAR, "");
            try
            {
            	Location loc = Platform.getInstallLocation();
            	if (loc != null)
            	{
            		File tomcatWebappsDir = new File(loc.getURL().getPath() + File.separatorChar +
            				".." + File.separatorChar + "Tomcat" + File.separatorChar + "webapps");
                    if (tomcatWebappsDir.exists())
                        vars.put(WEBAPPS_LOC_VAR, tomcatWebappsDir.getCanonicalPath());
            	}
            }
            catch (Throwable ignore)
            {
            }
        }
        if (StringUtils.isEmpty(vars.get(DEPLOY_LOC_VAR)))
        {
            vars.put(DEPLOY_LOC_VAR, "");
            try
            {
            	Location loc = Platform.getInstallLocation();
            	if (loc != null)
            	{
            		File deployDir = new File(loc.getURL().getPath() + File.separatorChar + "deploy");
            		// mkdir creates only the last folder, so the exists check decides whether the
            		// path is used.
            		deployDir.mkdir();
                    if (deployDir.exists())
                        vars.put(DEPLOY_LOC_VAR, deployDir.getCanonicalPath());
            	}
            }
            catch (Throwable ignore)
            {
            }
        }
        // This placeholder only shows in listings; resolveVariables replaces it with the real
        // project name.
        if (StringUtils.isEmpty(vars.get(PROJECT_NAME_VAR)))
        {
            vars.put(PROJECT_NAME_VAR, "*** Project specific ***");
        }
    }
}
