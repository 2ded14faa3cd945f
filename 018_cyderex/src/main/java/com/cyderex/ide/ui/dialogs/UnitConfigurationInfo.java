/*
 * Holds the layout settings of one unit type as one ElementLayoutInfo per Key. An instance is
 * built in one of three ways: from a stored unit configuration element, from a bare unit type
 * under a parent element with nothing stored, or as a copy of another instance. Every constructor
 * puts an entry for each Key, so the getters that look a key up in layoutInfos always find one.
 * Callers edit entries through setLayoutPath or replace them with setLayoutInfo, while equals and
 * isEmpty walk all keys to compare or test the whole configuration.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public class UnitConfigurationInfo {
   /**
    * Each constant pairs the attribute that stores its layout path with a display label, an icon
    * key and a layout type. STYLE alone has a null type, so code that calls getType().name() must
    * handle STYLE on its own path.
    */
   public static enum Key {
      STYLE("layout:style", "Style", StylesImages.Key.STYLE, null), UNIT_LAYOUT("layout:unitLayout", "Unit Layout", StylesImages.Key.UNIT_LAYOUT, IElementLayout.Type.UNIT), FRAME_LAYOUT("layout:frameLayout", "Frame Layout", StylesImages.Key.FRAME_LAYOUT, IElementLayout.Type.FRAME), LINK_LAYOUT("layout:linkLayout", "Link Layout", StylesImages.Key.LINK_LAYOUT, IElementLayout.Type.LINK), ATTRIBUTE_LAYOUT("layout:attributeLayout", "Attribute Layout", StylesImages.Key.ATTRIBUTE_LAYOUT, IElementLayout.Type.ATTRIBUTE), FIELD_LAYOUT("layout:fieldLayout", "Field Layout", StylesImages.Key.FIELD_LAYOUT, IElementLayout.Type.FIELD);
      private String attrName;
      private String label;
      private StylesImages.Key imageKey;
      private IElementLayout.Type type;

      private Key(String attrName, String label, StylesImages.Key imageKey, IElementLayout.Type type) {
         this.attrName = attrName;
         this.label = label;
         this.imageKey = imageKey;
         this.type = type;
      }

      public String getAttributeName() {
         return this.attrName;
      }

      public String getLabel() {
         return this.label;
      }

      public StylesImages.Key getImageKey() {
         return this.imageKey;
      }

      public IElementLayout.Type getType() {
         return this.type;
      }
   }

   /**
    * Orders infos by unit type ignoring case, so "Grid" and "grid" compare as equal; a null unit
    * type on either side throws.
    */
   public static final Comparator<UnitConfigurationInfo> UNIT_TYPE_COMPARATOR = new Comparator<UnitConfigurationInfo>() {
      public int compare(UnitConfigurationInfo info1, UnitConfigurationInfo info2) {
         return info1.getUnitType().compareToIgnoreCase(info2.getUnitType());
      }
   };
   private String unitType;
   /**
    * Filled with one entry per Key by every constructor; the getters below assume the key is
    * present.
    */
   private Map<Key, ElementLayoutInfo> layoutInfos = new HashMap<>();
   /**
    * Passed into every setLayoutPath call. The first constructor reads it from the web project and
    * the copy constructor shares the same array reference; the unit-type constructor does not
    * assign it.
    */
   private IProject[] referencedProjects;

   public UnitConfigurationInfo(IUnitConfiguration unitConf, LayoutUtils layoutUtils) {
      this.unitType = unitConf.valueOf("@unitType");
      this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(unitConf.getWebProject());
      Key[] keys;
      int length = (keys = UnitConfigurationInfo.Key.values()).length;

      for(int i = 0; i < length; ++i) {
         Key key = keys[i];
         if (!key.equals(Key.STYLE)) {
            // For FRAME_LAYOUT this selects layout:LayoutParameter[@type = 'frame'], and the
            // setLayoutPath call below reads the attribute @layout:frameLayout.
            List<ILayoutParameter> storedParams = unitConf.selectElements("layout:LayoutParameter[@type = '" + StringUtils.lowerCase(key.getType().name()) + "']");
            List<Pair<String, String>> storedParamNamesValues = new ArrayList(storedParams.size());
            Iterator iterator = storedParams.iterator();

            ILayoutParameter storedParam;
            while(iterator.hasNext()) {
               storedParam = (ILayoutParameter)iterator.next();
               // Each stored parameter becomes a (name, value) pair, in the order selectElements
               // returned them.
               storedParamNamesValues.add(new Pair(storedParam.valueOf("@name"), storedParam.valueOf("@value")));
            }

            ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), this.unitType, storedParamNamesValues);
            // The inherited path is looked up from the DOM element, so this cast requires unitConf
            // to be an MFElement.
            String inheritedLayoutPath = layoutUtils.getLayout(((MFElement)unitConf).getDOMElement(), key.getType().name().toLowerCase());
            layoutInfo.setLayoutPath(unitConf.valueOf('@' + key.getAttributeName()), inheritedLayoutPath, this.referencedProjects);
            this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
         } else {
            // STYLE has no layout type and no stored parameters, so it gets an empty list and an
            // empty inherited path; only the explicit style attribute is read.
            List<Pair<String, String>> storedParamNamesValues = Collections.emptyList();
            ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), this.unitType, storedParamNamesValues);
            layoutInfo.setLayoutPath(unitConf.valueOf('@' + key.getAttributeName()), "", this.referencedProjects);
            this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
         }
      }

   }

   /**
    * Every explicit path starts empty, so the layout keys carry only what layoutUtils reports as
    * inherited at parentElem, and STYLE carries nothing at all.
    */
   public UnitConfigurationInfo(String unitType, IMFElement parentElem, LayoutUtils layoutUtils) {
      this.unitType = unitType;
      Key[] keys;
      int length = (keys = UnitConfigurationInfo.Key.values()).length;

      for(int i = 0; i < length; ++i) {
         Key key = keys[i];
         if (key.equals(Key.STYLE)) {
            List<Pair<String, String>> storedParamNamesValues = Collections.emptyList();
            ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), unitType, storedParamNamesValues);
            layoutInfo.setLayoutPath("", "", this.referencedProjects);
            this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
         } else {
            List<Pair<String, String>> storedParamNamesValues = Collections.emptyList();
            ElementLayoutInfo layoutInfo = new ElementLayoutInfo(key.getType(), unitType, storedParamNamesValues);
            String inheritedLayoutPath = layoutUtils.getLayout(((MFElement)parentElem).getDOMElement(), key.getType().name().toLowerCase());
            layoutInfo.setLayoutPath("", inheritedLayoutPath, this.referencedProjects);
            this.layoutInfos.put(key, new ElementLayoutInfo(layoutInfo));
         }
      }

   }

   /**
    * Builds a new ElementLayoutInfo from each of info's entries into a new map, so replacing an
    * entry in the copy with setLayoutInfo leaves the original's map unchanged.
    */
   public UnitConfigurationInfo(UnitConfigurationInfo info) {
      this.unitType = info.unitType;
      this.referencedProjects = info.referencedProjects;
      Key[] keys;
      int length = (keys = UnitConfigurationInfo.Key.values()).length;

      for(int i = 0; i < length; ++i) {
         Key key = keys[i];
         ElementLayoutInfo layoutInfo = new ElementLayoutInfo(info.layoutInfos.get(key));
         this.layoutInfos.put(key, layoutInfo);
      }

   }

   public String getLayoutPath(Key key) {
      return this.layoutInfos.get(key).getLayoutPath();
   }

   public List<LayoutParameterInfo> getLayoutParameters(Key key) {
      return this.layoutInfos.get(key).getLayoutParameters();
   }

   /**
    * Passes the stored referenced projects along with both paths; the combo listener in the layout
    * item calls this with an empty inherited path.
    */
   public void setLayoutPath(Key key, String layoutPath, String inheritedLayoutPath) {
      ElementLayoutInfo layoutInfo = this.layoutInfos.get(key);
      layoutInfo.setLayoutPath(layoutPath, inheritedLayoutPath, this.referencedProjects);
   }

   public ElementLayoutInfo getLayoutInfo(Key key) {
      return this.layoutInfos.get(key);
   }

   /**
    * Replaces the entry outright, whereas setLayoutPath calls into the entry already stored.
    */
   public void setLayoutInfo(Key key, ElementLayoutInfo layoutInfo) {
      this.layoutInfos.put(key, layoutInfo);
   }

   public String getUnitType() {
      return this.unitType;
   }

   /**
    * True only when every key's entry reports itself empty; the first non-empty entry ends the
    * loop with false.
    */
   public boolean isEmpty() {
      Key[] keys;
      int length = (keys = UnitConfigurationInfo.Key.values()).length;

      for(int i = 0; i < length; ++i) {
         Key key = keys[i];
         if (!this.layoutInfos.get(key).isEmpty()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Equal when the unit types match and, for each key, this entry equals the other instance's
    * entry; a null unit type on this side throws.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof UnitConfigurationInfo)) {
         return false;
      } else {
         UnitConfigurationInfo otherInfo = (UnitConfigurationInfo)obj;
         if (!this.unitType.equals(otherInfo.unitType)) {
            return false;
         } else {
            Key[] keys;
            int length = (keys = UnitConfigurationInfo.Key.values()).length;

            for(int i = 0; i < length; ++i) {
               Key key = keys[i];
               if (!this.layoutInfos.get(key).equals(otherInfo.layoutInfos.get(key))) {
                  return false;
               }
            }

            return true;
         }
      }
   }
}
