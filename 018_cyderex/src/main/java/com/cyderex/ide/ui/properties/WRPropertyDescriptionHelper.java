/*
 * Supplies the property sheet with description texts and with the keys under which descriptions
 * are looked up. Descriptions for unit and validation properties are built once through the
 * inherited processDescription and wrap steps. They are then served from static maps keyed by the
 * property object. Keys are built in two stages: createKey turns a model element into an element
 * key and upper-cases the category, then createKey2 fills in defaults, renames category and
 * property aliases and builds the PropertyItemDescriptionKey. The XML methods pass straight
 * through to XMLUtils.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.IUnitProperty;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.EntityResolver;

public final class WRPropertyDescriptionHelper extends MFPropertyItemDescriptionProvider {
   
   /**
    * Holds the finished, wrapped description for each unit property. The map is static and nothing
    * here removes entries, so each property object is processed once and lookups rely on its
    * equals and hashCode.
    */
   private static final Map<IUnitProperty,String> unitProperty2DescMap = new HashMap<IUnitProperty,String>();
   /**
    * Same cache for validation properties, kept apart from the unit map.
    */
   private static final Map<IValidationProperty,String> validationProperty2DescMap = new HashMap<IValidationProperty,String>();
   
   private static MFPropertyItemDescriptionProvider singleton;
   
   protected WRPropertyDescriptionHelper(Bundle bundle) {
      super(bundle);
   }

   /**
    * Created lazily on first call, with no locking. All callers then share this one instance,
    * bound to the com.cyderex.ide.ui bundle.
    */
   public static MFPropertyItemDescriptionProvider getDefault() {
      if (singleton == null)
         singleton = new WRPropertyDescriptionHelper(Platform.getBundle("com.cyderex.ide.ui"));
      return singleton;
   }
   
   /**
    * A null property gives null. On a cache miss, the raw getDescription text goes through
    * processDescription into a buffer, the result is wrapped and stored, and later calls return
    * the stored string. Unlike the validation overload, a null description is passed on as it is.
    */
   public final String getPropertyDescription(IUnitProperty unitProperty) {
      String descr = null;
      if (unitProperty != null) {
         descr = unitProperty2DescMap.get(unitProperty);
         if (descr == null) {           
            StringBuffer sb = new StringBuffer();            
            processDescription(unitProperty.getDescription(), sb);        
            descr = wrap(sb.toString());    
            unitProperty2DescMap.put(unitProperty, descr);
         }
      }
      return descr;
   }

   public final String getPropertyDescription(IValidationProperty prop) {
      String descr = null;
      if (prop != null) {
         descr = validationProperty2DescMap.get(prop);
         if (descr == null) {           
            StringBuffer sb = new StringBuffer();            
            String pDescrText = prop.getDescriptionText();
            // A null description text becomes an empty string before processing.
            processDescription(StringUtils.defaultString(pDescrText), sb);        
            descr = wrap(sb.toString());
            validationProperty2DescMap.put(prop, descr);
         }
      }
      return descr;
   }
   
   public Document parseXMLFile(File file, EntityResolver entityResolver)
         throws IOException, DocumentException {
      // Delegates unchanged to XMLUtils; serializeXML below does the same.
      return XMLUtils.parseXMLFile(file, entityResolver);
   }
   
   public String serializeXML(Object xml, boolean trimText,
         EntityResolver entityResolver) throws IOException, DocumentException {
      return XMLUtils.serializeXML(xml, trimText, entityResolver);
   }
   
   /**
    * Category must not be null; it is upper-cased here before any use. The key keeps its case
    * for the label mappings of createKey2, which upper-cases it last.
    */
   public final PropertyItemDescriptionKey createKey(IMFElement model,
         String propertyCategory, String propertyKey) {      
      propertyCategory = propertyCategory.toUpperCase();
      String elementKey = null;
      if (model instanceof IUnit) {
         IUnit unit = (IUnit) model;
         // Units under an IContentUnits parent take the "ContentUnit" key; any other parent, or
         // none, gives "OperationUnit".
         boolean isContent = unit.getParentElement() instanceof IContentUnits;
         elementKey = isContent ? "ContentUnit" : "OperationUnit";
      } else if (model instanceof ISubUnit) {
         // The category is already upper case here. For sub-units, an AJAX category is redirected
         // to the content-unit descriptions with category "AJAX FIELDS"; every other category uses
         // "SubUnit".
         if ("AJAX".equalsIgnoreCase(propertyCategory)) {
            elementKey = "ContentUnit";
            propertyCategory = "AJAX Fields".toUpperCase();
         } else {
            elementKey = "SubUnit";
         }
      } else {
         // Other elements key on their qualified name, and the layout and db names below lose
         // their prefix. Some also gain "Layout": "layout:Field" gives "LayoutField", but
         // "layout:Cell" gives "Cell". Unlisted names such as "Entity" pass through unchanged.
         elementKey = model.getQName().getQualifiedName();
         if ("layout:Cell".equals(elementKey)) {
            elementKey = "Cell";
         } else if ("layout:CustomLocation".equals(elementKey)) {
            elementKey = "CustomLocation";
         } else if ("layout:Grid".equals(elementKey)) {
            elementKey = "Grid";
         } else if ("layout:Attribute".equals(elementKey)) {
            elementKey = "LayoutAttribute";
         } else if ("layout:Field".equals(elementKey)) {
            elementKey = "LayoutField";
         } else if ("layout:Link".equals(elementKey)) {
            elementKey = "LayoutLink";
         } else if ("layout:SubPage".equals(elementKey)) {
            elementKey = "LayoutSubPage";
         } else if ("layout:Unit".equals(elementKey)) {
            elementKey = "LayoutUnit";
         } else if ("layout:Row".equals(elementKey)) {
            elementKey = "Row";
         } else if ("db:Database".equals(elementKey)) {
            elementKey = "Database";
         }
      }
      // No plural label is given, so createKey2 derives one from the element key.
      return createKey(elementKey, null, propertyCategory,
            propertyKey);
   }

   public final PropertyItemDescriptionKey createKey1(IMFElement model,
         String propertyCategory, String propertyKey) {
      return createKey(model, propertyCategory, propertyKey);
   }

   public final PropertyItemDescriptionKey createKey(String elementKey,
         String pluralElementLabel, String propertyCategory, String propertyKey) {
      return createKey2(elementKey, pluralElementLabel, propertyCategory, propertyKey, null);
   }

   /**
    * The key of {@link #createKey(String, String, String, String)} for the descriptions of one
    * project nature (none when onlyForNatureId is null).
    */
   public final PropertyItemDescriptionKey createKey2(String elementKey,
         String pluralElementLabel, String propertyCategory, String propertyKey,
         String onlyForNatureId) {
   
      // A null element key becomes empty. elementRefText is taken before the Generalization rename
      // below, so for Entity/GENERAL/"Super Entity" it keeps the text derived from "Entity" while
      // elementKey becomes "Generalization".
      String elementRefText = getSplittedByUpperChars(StringUtils
            .defaultString(elementKey));
      // A null or empty plural label falls back to elementRefText; a null or empty category
      // becomes GENERAL.
      pluralElementLabel = StringUtils.defaultIfEmpty(pluralElementLabel,
            elementRefText);
      propertyCategory = StringUtils.defaultIfEmpty(propertyCategory, "GENERAL");
      propertyKey = StringUtils.defaultString(propertyKey);
   
      // Aliases match ignoring case, so "RuntimeMapping" becomes "RUNTIME". Other categories keep
      // their text and are upper-cased at the end.
      if ("SERVICES".equalsIgnoreCase(propertyCategory))
         propertyCategory = "SERVICES/JOBS";
      else if ("ADVANCEDMAPPING".equalsIgnoreCase(propertyCategory))
         propertyCategory = "ADVANCED";
      else if ("RUNTIMEMAPPING".equalsIgnoreCase(propertyCategory))
         propertyCategory = "RUNTIME";
   
      // Property-key rules are tried in order and the first match wins; only a key that matches
      // none goes through fixLabel. The two Autocomplete keys match case-sensitively, the rest
      // ignoring case. Example: "Target Unit" on a KOLink becomes "Target Unit/Target Page", and
      // finally "TARGET UNIT/TARGET PAGE".
      if ("id".equalsIgnoreCase(propertyKey)) {
         propertyKey = "Identifier";
      } else if ("Super Entity".equalsIgnoreCase(propertyKey)
            && "GENERAL".equalsIgnoreCase(propertyCategory)
            && "Entity".equalsIgnoreCase(elementKey)) {
         propertyKey = "Target Entity";
         elementKey = "Generalization";
      } else if ("TARGET UNIT".equalsIgnoreCase(propertyKey)
            && ("LINK".equalsIgnoreCase(elementKey)
                  || "OKLINK".equalsIgnoreCase(elementKey) || "KOLINK"
                  .equalsIgnoreCase(elementKey))) {
         propertyKey = "Target Unit/Target Page";
      } else if (("SOURCE UNIT".equalsIgnoreCase(propertyKey) || "SOURCE PAGE"
            .equalsIgnoreCase(propertyKey))
            && "LINK".equalsIgnoreCase(elementKey)) {
         propertyKey = "Source Unit/Source Page";
      } else if ("Autocomplete Update Element CallBack".equals(propertyKey)) {
         propertyKey = "Autoc. Update Callback";
      } else if ("Autocomplete After Update Element CallBack"
            .equals(propertyKey)) {
         propertyKey = "Autoc. After Update Callback";
      } else {
         propertyKey = fixLabel(propertyKey);
      }
   
      // Category and property key are upper-cased only here, while elementKey keeps its case; for
      // example, "Unit Configuration" ends as "UNIT CONF.".
      return new PropertyItemDescriptionKey(elementRefText, pluralElementLabel,
            elementKey, propertyCategory.toUpperCase(), propertyKey
                  .toUpperCase(), onlyForNatureId);
   }
   
   /**
    * Matches are exact and case-sensitive; any other input, null included, is returned unchanged.
    */
   public static final String fixLabel(String input) {
      if ("Unit Configuration".equals(input)) {
         return "Unit Conf.";
      }else if ("Attribute Layout".equals(input)) {
         return "Attr. Layout";
      } else if ("Horizontal Align".equals(input)) {
         return "Horiz. Align";
      } 
      return input;
   }
}
