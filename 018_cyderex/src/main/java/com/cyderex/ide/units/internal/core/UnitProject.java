/*
 * Models a project that holds unit types, backed either by an Eclipse workspace project or, with
 * no project, by the OSGi bundle named by its internal name. Priority, unit type order, unit type
 * groups and warning preferences all come from a "Units.xml" whose root must be "Units", and that
 * file is read again on each such query. Without a readable configuration, ordering falls back to
 * the unit types' natural sort order. Adding or removing a unit type also binds or unbinds its
 * folder in the owning UnitModel.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeGroup;
import com.cyderex.ide.units.core.UnitWarningPreference;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class UnitProject extends AbstractUnitModelElement implements IUnitProject, IAdaptable {

    /**
     * Stays Integer.MAX_VALUE unless the configuration root has a numeric priority attribute.
     */
    private int priority;
    /**
     * Held in a synchronized list; callers only ever get copies through getUnitTypes, so sorting a
     * result never reorders this list.
     */
    private List<IUnitType> unitTypes;
    private String internalName;
    private String externalName;
    /**
     * Null for the bundle-backed constructor; isWorkspaceProject and getUnitsConfiguration branch
     * on that.
     */
    private IProject project;
    private String absolutePath;

    /**
     * The internal name is the workspace project name, and the external name stays null until
     * setExternalName is called.
     */
    public UnitProject(IProject workspaceProject, String absolutePath, IUnitModel unitModel, IUnitModelElement parent) {
        super(unitModel, parent);
        this.project = workspaceProject;
        this.internalName = workspaceProject.getName();
        this.unitTypes = Collections.<IUnitType>synchronizedList(new ArrayList<IUnitType>());
        this.absolutePath = absolutePath;
       
        // Must run after project and internalName are assigned, because getUnitsConfiguration uses
        // them to find Units.xml.
        setPriority();
    }

    /**
     * Leaves project null, so the configuration is looked up as an entry of the bundle whose
     * symbolic name is internalName.
     */
    public UnitProject(String internalName, String externalName, String absolutePath, IUnitModel unitModel, IUnitModelElement parent) {
        super(unitModel, parent);
        this.internalName = internalName;
        this.externalName = externalName;
        this.unitTypes = Collections.<IUnitType>synchronizedList(new ArrayList<IUnitType>());
        this.absolutePath = absolutePath;
        
        setPriority();
    }

    /**
     * For example, priority="5" gives 5, while a missing or blank attribute keeps MAX_VALUE. A
     * value like "high" makes parseInt throw before assigning, so the exception is logged and
     * MAX_VALUE stays.
     */
    private void setPriority() {
        priority = Integer.MAX_VALUE;
        try {
            Element unitsConf = getUnitsConfiguration();
            if(unitsConf != null) {
                String priorityAsString = unitsConf.valueOf("@priority");
                if(!StringUtils.isBlank(priorityAsString))
                    priority = Integer.parseInt(priorityAsString);                    
            }
        } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.units");
        }
    }
    
    public int getPriority() {
        return priority;
    }

    public List<IUnitType> getUnitTypes() {
        return new ArrayList<IUnitType>(unitTypes);
    }

    /**
     * The cast assumes the owning model is a UnitModel; the type is registered there under its
     * folder.
     */
    public void addUnitType(IUnitType unitType) {
        unitTypes.add(unitType);
        ((UnitModel) getUnitModel()).bindResource(unitType.getFolder(), unitType);
    }

    /**
     * The folder is unbound even when the type was not in the list; the return value reports only
     * whether the list contained it.
     */
    public boolean removeUnitType(IUnitType unitType) {
        ((UnitModel) getUnitModel()).unbindResource(unitType.getFolder());
        return unitTypes.remove(unitType);
    }

    public IProject getProject() {
        return project;
    }

    public boolean isWorkspaceProject() {
        if(project !=null) return true;
        return false;
    }
    
    public String getAbsolutePath() {
        return absolutePath;
    }
    
    public String getInternalName() {
        return internalName;
    }

    public String getExternalName() {
        return externalName;
    }

    /**
     * Null falls back to the internal name, so after this call toString no longer returns null.
     */
    public void setExternalName(String externalName) {
        if (externalName != null) {
            this.externalName = externalName;
        } else {
            this.externalName = internalName;
        }
    }

    public String toString() {
        return getExternalName();
    }

    /**
     * Types named by Unit elements come first, in document order, followed by the remaining types
     * in natural order. For example, with types A, B and C and a config listing C, A, C, the
     * result is C, A, B.
     */
    public List<IUnitType> getSortedUnitTypes() {
    	Element unitsConf = getUnitsConfiguration();
    	if (unitsConf != null) {
    		List<IUnitType> sortedUnitTypes = new ArrayList<IUnitType>();
    		List<IUnitType> unitTypes = getUnitTypes();
    		Map<String, IUnitType> unitTypesByName = new HashMap<String, IUnitType>();
    		for (IUnitType unitType : unitTypes) {
    			unitTypesByName.put(unitType.getName(), unitType);
    		}
    		// "//Unit" matches Unit elements at any depth, including ones nested inside Group
    		// elements.
    		for (Object node : unitsConf.selectNodes("//Unit")) {
    			String name = ((Element)node).getText();
    			IUnitType unitType = unitTypesByName.get(name);
    			if (unitType != null) {
    				if (!sortedUnitTypes.contains(unitType)) {
    					sortedUnitTypes.add(unitType);
    				}
    				// Removing the name makes a repeated reference miss the map, and it leaves
    				// only unreferenced types for the tail.
    				unitTypesByName.remove(name);
    			}
    		}
    		List<IUnitType> unreferencedUniTypes = new ArrayList<IUnitType>(unitTypesByName.values());
    		Collections.sort(unreferencedUniTypes);
    		sortedUnitTypes.addAll(unreferencedUniTypes);
    		return sortedUnitTypes;
		} else {
			// A fresh copy, so it can be sorted in place; IUnitType must be Comparable.
			List<IUnitType> sortedUnitTypes = getUnitTypes();
			Collections.sort(sortedUnitTypes);
			return sortedUnitTypes;
		}
	}

    /**
     * All elements are walked in document order, and each Group element closes the non-empty run
     * of Units collected before it. For example, Group(A,B) Group(C) with an unreferenced D: the
     * first Group sees nothing, A and B are collected, the second Group flushes [A,B], C is
     * flushed at the end, and the leftover [D] forms a sorted last group.
     */
    public List<UnitTypeGroup> getSortedUnitTypeGroups() {
        List<UnitTypeGroup> groups = new ArrayList<UnitTypeGroup>();
        Element unitsConf = getUnitsConfiguration();
        if (unitsConf != null) {
            List<IUnitType> unitTypes = getUnitTypes();
            Map<String, IUnitType> unitTypesByName = new HashMap<String, IUnitType>();
            for (IUnitType unitType : unitTypes) {
                unitTypesByName.put(unitType.getName(), unitType);
            }
            List<IUnitType> visitedUnitTypes = new ArrayList<IUnitType>();
            List<IUnitType> temp = new ArrayList<IUnitType>();
            for (Object node : unitsConf.selectNodes("//*")) {
                Element element = (Element) node;
                String qName = element.getQualifiedName();
                if ("Group".equalsIgnoreCase(qName) && !temp.isEmpty()) {
                    groups.add(new UnitTypeGroup(temp));
                    temp = new ArrayList<IUnitType>();
                } else if ("Unit".equalsIgnoreCase(qName)) {
                    String name = element.getText();
                    IUnitType unitType = unitTypesByName.get(name);
                    if (unitType != null) {
                        if (!visitedUnitTypes.contains(unitType)) {
                            temp.add(unitType);
                        }
                        visitedUnitTypes.add(unitType);
                        unitTypesByName.remove(name);
                    }
                }
            }
            // Flushes the units collected after the last Group element.
            if (!temp.isEmpty()) {
                groups.add(new UnitTypeGroup(temp));
            }
            if (!unitTypesByName.isEmpty()) {
                temp = new ArrayList<IUnitType>(unitTypesByName.values());
                Collections.sort(temp);
                groups.add(new UnitTypeGroup(temp));
            }
        } else {
            // Without configuration, one group holds every type in natural order.
            groups.add(new UnitTypeGroup(getSortedUnitTypes()));
        }
        return groups;
    }

    /**
     * Unlike the Unit lookup, only Warning elements that are direct children of the root are read.
     */
    public List<UnitWarningPreference> getWarningPreferences() {
    	List<UnitWarningPreference> prefs = new ArrayList<UnitWarningPreference>();
    	Element unitsConf = getUnitsConfiguration();
        if (unitsConf != null) {
            for (Iterator i = unitsConf.elementIterator("Warning"); i.hasNext();) {
            	prefs.add(new UnitWarningPreference((Element)i.next()));
            }
        }
        return prefs;
    }
    
    /**
     * Supports only IResource, and even then returns null for a bundle-backed project.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == IResource.class) {
            return getProject();
        }
        return null;
    }
    
    /**
     * Returns null when the file is absent or inaccessible, when the root is not named Units, or
     * when any read or parse error occurs, since every Throwable is swallowed. The stream is
     * closed in the finally block in all cases.
     */
    private Element getUnitsConfiguration() {
    	InputStream inStream = null;
		try {
			if (!isWorkspaceProject()) {
				Bundle bundle = Platform.getBundle(getInternalName());
				if (bundle != null) {
					URL unitsURL = bundle.getEntry("Units.xml");
					if (unitsURL != null) {
						inStream = unitsURL.openStream();
					}					
				}
			} else {
				IFile unitsFile = project.getFile("Units.xml");
				if (unitsFile.isAccessible()) {
					inStream = unitsFile.getContents();
				}
			}
			if (inStream != null) {
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(inStream);
				Element elem = doc.getRootElement();
				if (elem != null && "Units".equals(elem.getName())) {
					return elem;
				}
			}
		} catch (Throwable t) {
			// Cannot read units configuration...
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return null;
	}
	
    /**
     * A null array means no restriction, and a bundle-backed project always counts as available. A
     * workspace project counts only when it is among the referenced projects.
     */
    public boolean isAvailable(IProject[] referencedProjects) {
		if (referencedProjects == null) {
    		return true;
    	}
		if(!isWorkspaceProject()) {
			return true;
		}
		return ArrayUtils.contains(referencedProjects, getProject());	
	}

}
