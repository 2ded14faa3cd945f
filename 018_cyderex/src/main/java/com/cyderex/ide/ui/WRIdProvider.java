/*
 * Gives the id prefixes in use in the current model, and translates ids through two properties
 * files kept under `.Temp~` in the project. `computeAllCurrentIdPrefixSet` scans every element
 * below the root. It takes prefixes from unit types for content and operation units, from sub-unit
 * types for sub-units, and from preference-store entries for all other public types. `findFullId`
 * chains a lookup through the modules map and then the multi-file map. `findRtxIds` runs the same
 * two maps in reverse.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class WRIdProvider extends AbstractMFIdProvider {

  public static final String MULTIFILEID_CONVERSIONMAP_FILENAME = ".multiFileIdConversionMap";
  public static final String MODULESID_CONVERSIONMAP_FILENAME = ".modulesIdConversionMap";
  
  
  /**
   * Types are first collected into sets so each type's prefix is looked up once. Null types and
   * null or empty prefixes are dropped, so the result holds only non-empty, distinct prefixes.
   */
  @Override
  protected Set<String> computeAllCurrentIdPrefixSet() {
    Set<Class<? extends IMFElement>> publicTypeSet = new HashSet<Class<? extends IMFElement>>();
    Set<IUnitType> unitTypeSet = new HashSet<IUnitType>();
    Set<ISubUnitType> subUnitTypeSet = new HashSet<ISubUnitType>();
    for (IMFElement elem : getRootElem().selectElements(".//*")) {

      Class<? extends IMFElement> publicType = elem.getPublicType();
      if (publicType == IContentUnit.class || publicType == IOperationUnit.class) {
        IUnitType unitType = UnitHelper.getUnitType(elem);
        if (unitType != null) unitTypeSet.add(unitType);
      } else if (publicType == ISubUnit.class) {
        ISubUnitType subUnitType = UnitHelper.getSubUnitType((ISubUnit) elem);
        if (subUnitType != null)
          subUnitTypeSet.add(subUnitType);
      } else {
        if (publicType != null)
          publicTypeSet.add(publicType);
      }
      
    }
    
    Set<String> idPrefixSet = new HashSet<String>();
    for (IUnitType unitType : unitTypeSet) {
      String idPrefix = null;
      if (unitType != null)
        idPrefix = unitType.getIdPrefix();
      if (idPrefix != null && !idPrefix.equals("")) {
        idPrefixSet.add(idPrefix);
      }
    }
    for (ISubUnitType subUnitType : subUnitTypeSet) {
      String idPrefix = null;
      if (subUnitType != null) {
        idPrefix = subUnitType.getIdPrefix();
      }
      if (idPrefix != null && !idPrefix.equals("")) {
        idPrefixSet.add(idPrefix);
      }
    }
    for (Class<? extends IMFElement> publicType : publicTypeSet) {
      String idPrefix = null;
      if (publicType != null)
        idPrefix = getIdPrefixFor(publicType);
      if (idPrefix != null && !idPrefix.equals("")) {
        idPrefixSet.add(idPrefix);
      }
    }
    
    
    return idPrefixSet;
  }
  
  /**
   * Reads the preference named by `WRUIPreferenceConstants` for this type; a null preference value
   * becomes "" through `defaultString`.
   */
  public final String getIdPrefixFor(Class<? extends IMFElement> publicType) {
    final String prefixPreferenceName = WRUIPreferenceConstants.getPrefixPreferenceName(publicType);
    final String idPrefix = WRUIPlugin.getDefault().getPreferenceStore().getString(prefixPreferenceName);
    return StringUtils.defaultString(idPrefix);
  }

  /**
   * Returns null for a project that is not accessible and open, or for a blank id. Otherwise the
   * key is looked up first in the modules map and then, possibly replaced, in the multi-file map.
   * `found` is reset per file, so only a hit in the multi-file map yields a result. For example,
   * with A=B in the modules map and B=C in the multi-file map, "A" gives "C". With only A=B
   * present, "A" gives null. Read errors are swallowed.
   */
  public static final String findFullId(String rtxElementId, IProject project) {
    if (project == null || !project.isAccessible() || !project.isOpen())
      return null;
    if (StringUtils.isBlank(rtxElementId))
      return null;
    
    String key = rtxElementId;
    boolean found = false;
    for (String fileName : new String[] {
      MODULESID_CONVERSIONMAP_FILENAME, 
      MULTIFILEID_CONVERSIONMAP_FILENAME
    }) {
      found = false;
      IFile mapFile = project.getFile(".Temp~/"+fileName);
      if (mapFile != null && mapFile.isAccessible()) {
          InputStream inStream = null;
          try {
            inStream = mapFile.getContents();
            Properties props = new Properties();
            props.load(inStream);
            
            String newId = props.getProperty(key);
            if (!StringUtils.isBlank(newId)) {
              key = newId;
              found = true;
            }
          } catch (Throwable t) {
            // TODO log
          } finally {
            IOUtils.closeQuietly(inStream);
          }
      }
    }
    return found ? key : null;
  }

  /**
   * Reverse lookup. The first block finds a multi-file map key whose value equals `fullId`; if
   * several match, the last one met in `Properties` iteration order wins. `do { } while (false)`
   * serves as a block that `break` can leave early.
   */
  public static final Iterable<String> findRtxIds(String fullId, IProject project) {
    if (project == null || !project.isAccessible() || !project.isOpen())
      return Collections.emptySet();
    if (StringUtils.isBlank(fullId))
      return Collections.emptySet();
    
    String key = null;
    do {
      IFile mapFile = project.getFile(".Temp~/"+MULTIFILEID_CONVERSIONMAP_FILENAME);
      if (mapFile == null || !mapFile.isAccessible()) {
        break;
      }

      InputStream inStream = null;
      try {
        inStream = mapFile.getContents();
        Properties props = new Properties();
        props.load(inStream);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
          if (fullId.equals(entry.getValue())) {
            key = (String)entry.getKey();
          }
        }
      } catch (Throwable t) {
        // TODO log
        break;
      } finally {
        IOUtils.closeQuietly(inStream);
      }
    } while (false);
    
    // Collects every modules-map key whose value is that key. When there are none, or the modules
    // map is missing or unreadable, the multi-file key itself is returned. An empty set means no
    // multi-file key matched.
    final Set<String> rtxIds = new HashSet<String>();
    if (key != null) {
      do {
        IFile modulesMapFile = project.getFile(".Temp~/"+MODULESID_CONVERSIONMAP_FILENAME);
        if (modulesMapFile == null || !modulesMapFile.isAccessible()) {
          break;
        }

        InputStream inStream = null;
        try {
          inStream = modulesMapFile.getContents();
          Properties props = new Properties();
          props.load(inStream);
          for (Map.Entry<Object, Object> entry : props.entrySet()) {
            if (key.equals(entry.getValue())) {
              String k = (String)entry.getKey();
              rtxIds.add(k);
            }
          }
        } catch (Throwable t) {
          // TODO log
          break;
        } finally {
          IOUtils.closeQuietly(inStream);
        }
      } while (false);
    
      if (rtxIds.isEmpty()) {
        rtxIds.add(key);
      }
    }

    return rtxIds;
  }
  
}
