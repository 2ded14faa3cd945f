/*
 * Builds lookup indexes over an XML model while a caller walks it: start once, startElement before
 * and endElement after each element's children, then end once. For each element below the root,
 * startElement replaces attribute values with cached string instances and indexes the element by
 * id. Outside the DataModel it also files the element into the Entries lists and multimaps by its
 * own name or its parent's name. The enclosing top-level Page or MasterPage is tracked so ajax
 * settings and manual links inside it are filed under that page. end reports duplicated ids on
 * stderr and releases the per-walk state.
 */
package com.cyderex.generator.helpers;

import com.cyderex.commons.lang.StringCache;
import com.cyderex.generator.WRCache;
import com.cyderex.generator.cache.CollectionFactory;
import com.cyderex.generator.expand.GhostAttribute;
import com.cyderex.generator.expand.VirtualElement;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class CacheUpdater  {

    //
    // INSTANCE VARIABLES
    //

    private Entries entries;
    
    /**
     * Supplies the instances internalizeStrings puts back into attribute values.
     */
    private StringCache stringCache = new StringCache();
    
    private Set<String> duplicatedUnitIds;
    /**
     * Ids met on more than one element during the walk, printed to stderr by end.
     */
    private Set<String> duplicatedElementIds;
    /**
     * The top-level Page or MasterPage whose subtree is being walked, or null outside one; ajax
     * features and manual links are filed under it.
     */
    private Element ancestorTopLevelPage;
    /**
     * True between the start and end of a DataModel element; elements inside it are only
     * registered by id.
     */
    private boolean inDataModel;
    /**
     * Nesting level of the element being visited: the root is at 1 and is skipped by startElement.
     */
    private int depth;
  
    //
    // CONSTRUCTORS
    //  
    public CacheUpdater(Entries entries, WRCache wr) {
    	// The updater fills this object in place, so the caller reads the results from its own
    	// Entries after end drops this reference.
    	this.entries = entries;
    }


    //
    // XML DOCUMENT HANDLING METHODS
    //

    public final void start() {
    	// Without Entries there is nothing to fill, so no state is reset.
    	if(entries == null) return;
    	
    	duplicatedUnitIds = new HashSet<String>();
    	duplicatedElementIds = new HashSet<String>();
        inDataModel = false;
        depth = 0;
    }
    /**
     * Must be called in document order, before the element's children, with a matching endElement
     * after them.
     */
    public final void startElement(Element elem) {
        depth++;
        // The root element is not registered
        if(depth<2) return;
        
        String elemName = elem.getQualifiedName();
        // The DataModel element itself is still registered by id below, since the flag is checked
        // only after that.
        if(elemName.equals("DataModel")) {
        	inDataModel = true;
        }
        
        internalizeStrings(elem);
        String id = registerElementById(elem);
        if(inDataModel) return;
        
        // Parent-based categories are checked before element names, so an element under
        // OperationUnits, ContentUnits or VRules lands only in that list whatever its name.
        String parentName = elem.getParent().getQualifiedName();
        if(parentName.equals("OperationUnits")) {
            entries.allOperationUnits.add(elem);
        } else if(parentName.equals("ContentUnits")) {
            entries.allContentUnits.add(elem);
        } else if(parentName.equals("VRules")) {
            entries.allValidationRules.add(elem);
        } else if(elemName.equals("Page")) {
            // Only pages directly under SiteView, Area or HybridModule count as top-level; nested
            // pages stay under the enclosing page.
            if(parentName.equals("SiteView") || parentName.equals("Area") || parentName.equals("HybridModule")) {
                entries.allTopLevelPages.add(elem);
                ancestorTopLevelPage = elem;
            }
        } else if(elemName.equals("Area")) {
            entries.allAreas.add(elem);
        } else if(elemName.equals("Alternative")) {
            entries.allAlternatives.add(elem);
        } else if(elemName.equals("MasterPage")) {
            entries.allMasterPages.add(elem);
            // A MasterPage also acts as the enclosing page for its descendants, and its parent
            // gets an _mp attribute carrying the master page id.
            ancestorTopLevelPage = elem;
            elem.getParent().addAttribute("_mp", id);
        } else if(elemName.equals("Link")) {
            entries.links.add(elem);
            // Only plain Links are checked as manual links.
            registerManualLink(elem);
            registerIncomingLinks(entries.incomingLinks, elem);
        } else if(elemName.equals("OKLink")) {
            entries.okLinks.add(elem);
            registerIncomingLinks(entries.incomingOKLinks, elem);
        } else if(elemName.equals("KOLink")) {
            entries.koLinks.add(elem);
            registerIncomingLinks(entries.incomingKOLinks, elem);
        } else if(elemName.equals("OperationModule")) {
            entries.operationModules.add(elem);
        } else if(elemName.equals("ProtectedModule")) {
        	entries.protectedModules.add(elem);
        }
        // Runs after a top-level page is recorded as the enclosing page, so a top-level page with
        // an ajax flag registers itself.
        registerAjaxTopLevelPage(elem);
        registerProtectedModule(elem);
    }

    /**
     * Indexes a link under each id in its whitespace-separated targetUnits; the to attribute is
     * used only when that list is missing or empty. Example: targetUnits="cu1 cu2" with to="p1"
     * indexes the link under cu1 and cu2 but not p1.
     */
    private void registerIncomingLinks(MultiMap incomingLinks, Element link) {
    	String[] targetUnits = StringUtils.split(link.valueOf("@targetUnits"));
    	if(!ArrayUtils.isEmpty(targetUnits)) {
    		for(String targetUnitId:targetUnits) {
    			incomingLinks.put(targetUnitId, link);
    		}
    		return;
    	}

    	String to = link.valueOf("@to");
    	if(!StringUtils.isBlank(to)) {
    		incomingLinks.put(to, link);
    	}
	}

	/**
	 * The enclosing page is cleared only when that page element itself ends, so it stays set for
	 * all its descendants.
	 */
	public final void endElement(Element elem) {
        depth--;
        
        String elemName = elem.getQualifiedName();

        if(elemName.equals("DataModel")) {
        	inDataModel = false;
        	return;
        }
        
        if(elem == ancestorTopLevelPage) {
            ancestorTopLevelPage = null;
        }
    }

    //
    // IMPLEMENTATION
    //
    
    private String registerElementById(Element elem) {
        // Returns null for a missing or empty id. A repeated id keeps the later element in
        // elementsById and is recorded as duplicated.
        String id = elem.attributeValue("id");
        if(id == null || "".equals(id)) return null;
        
        Object old = entries.elementsById.put(id, elem);
        if(old != null) {
        	duplicatedElementIds.add(id);
        }

        return id;
    }
    
    private void registerProtectedModule(Element elem) {
        // Any element with protected="true" is added, separately from the ProtectedModule name
        // check in startElement.
        if ("true".equals(elem.attributeValue("protected"))) {
            entries.protectedModules.add(elem);
        } 
    }
    
    
    private void registerAjaxTopLevelPage(Element elem) {
    	// Elements outside a top-level page are ignored. Any of six ajax flags set to true marks
    	// the enclosing page as an ajax page; only the event and autocomplete flags also index
    	// their link.
    	if(ancestorTopLevelPage == null) return;
    	        
        if ("true".equals(elem.attributeValue("ajaxEventEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
            registerAjaxEventLink(elem, elem.attributeValue("ajaxEventLink"));
        } 
        if ("true".equals(elem.attributeValue("ajaxAutocompleteEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
            registerAjaxEventLink(elem, elem.attributeValue("ajaxAutocompleteLink"));
        } 
        if ("true".equals(elem.attributeValue("ajaxTooltipEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
        } 
        if ("true".equals(elem.attributeValue("ajaxDragEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
        } 
        if ("true".equals(elem.attributeValue("ajaxDropEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
        } 
        if ("true".equals(elem.attributeValue("ajaxEnabled"))) {
            entries.ajaxPages.add(ancestorTopLevelPage);
        }
    }
    
    private void registerAjaxEventLink(Element elem, String linkId) {
        // Per enclosing page, maps the link id to each element naming it; the inner multimap is
        // created on first use through the factory.
        if(StringUtils.isBlank(linkId)) return;

        MultiMap mvMap = entries.ajaxEventLinkElements.get(ancestorTopLevelPage);
        if(mvMap == null) {
        	mvMap = entries.factory.createMultiMap(String.class, Element.class);
            entries.ajaxEventLinkElements.put(ancestorTopLevelPage, mvMap);
        }
        mvMap.put(linkId, elem);
    }

    /**
     * Files non-transport Links under their enclosing top-level page; links outside one are not
     * recorded.
     */
    private void registerManualLink(Element elem) {
        if(ancestorTopLevelPage == null) return;
    	if("transport".equals(elem.attributeValue("type"))) return;

        entries.manualLinksByTopLevelPage.put(ancestorTopLevelPage, elem);
    }
    
    /**
     * Call once after the last endElement; it prints duplicate ids, then clears the string cache,
     * the Entries reference and the walk state.
     */
    public final void end() {
        entries.elementsById.remove("");
        duplicatedElementIds.remove("");
        if(!duplicatedElementIds.isEmpty()) {
        	System.err.println("The following element identifiers are duplicated: "+duplicatedElementIds);        
        }
        
        duplicatedUnitIds.remove("");
        if(!duplicatedUnitIds.isEmpty()) {
        	System.err.println("The following unit identifiers are duplicated: "+duplicatedUnitIds);        
        }
        
        entries = null;
        stringCache.clear();
        
        duplicatedUnitIds = null;
        duplicatedElementIds = null;
        inDataModel = false;
        depth = 0;
    }
    
    
    /**
     * Replaces each attribute value with the String instance stringCache returns for it;
     * VirtualElement elements and GhostAttribute attributes are left as they are.
     */
    private void internalizeStrings(Element element) {
    	if(element instanceof VirtualElement) return;
    	
    	Iterator<Attribute> iterator = element.attributeIterator();
    	while(iterator.hasNext()) {
    		Attribute attribute = iterator.next();
    		if(attribute instanceof GhostAttribute) continue;
    		attribute.setValue(stringCache.getInternedString(attribute.getValue()));
    	}
    }

	/**
	 * Holds the indexes CacheUpdater fills; every collection comes from the given factory, which
	 * decides its implementation.
	 */
	public static final class Entries {
		public Entries(CollectionFactory factory) {
			if(factory == null) throw new NullArgumentException("factory");
			this.factory = factory;
			
			elementsById = factory.createMap(String.class, Element.class);
			allTopLevelPages = factory.createList(Element.class);
			allOperationUnits = factory.createList(Element.class);
			allContentUnits = factory.createList(Element.class);
			allValidationRules = factory.createList(Element.class);
			allAreas = factory.createList(Element.class);
			allAlternatives = factory.createList(Element.class);
			allMasterPages = factory.createList(Element.class);
			protectedModules = factory.createList(Element.class);
			
			// ! Links
	        links = factory.createList(Element.class);
	        
	        // ! OKLinks
	        okLinks = factory.createList(Element.class);
	        
	        // ! KOLinks
	        koLinks = factory.createList(Element.class);
	        
	        incomingLinks = factory.createMultiMap(String.class, Element.class);
	        incomingOKLinks = factory.createMultiMap(String.class, Element.class);
	        incomingKOLinks = factory.createMultiMap(String.class, Element.class);	        
	        ajaxPages = factory.createSet(Element.class);	        
	        manualLinksByTopLevelPage = factory.createMultiMap(Element.class, Element.class);
	        ajaxEventLinkElements = factory.createMap(Element.class, MultiMap.class);
	        operationModules = factory.createList(Element.class);
		}
		
		/**
		 * Used for the per-page multimaps in registerAjaxEventLink; being protected, it is not
		 * published by putInto.
		 */
		protected final CollectionFactory factory;
		//
		// CONTENTS
		//
		public Map<String, Element> elementsById;
		
	    //site view models list
	    public List<Element> allTopLevelPages;
	    public List<Element> allOperationUnits;
	    public List<Element> allContentUnits;
	    public List<Element> allValidationRules;
	    public List<Element> allAreas;
	    public List<Element> allAlternatives;
	    public List<Element> allMasterPages;	    
	    public List<Element> protectedModules;
	    
	    // ! Links
	    public List<Element> links;
	    
	    // ! OKLinks
	    public List<Element> okLinks;
	    
	    // ! KOLinks
	    public List<Element> koLinks;
	    
	    /**
	     * Target unit id, or to id, mapped to the Links, OKLinks and KOLinks pointing at it.
	     */
	    public MultiMap incomingLinks;
	    public MultiMap incomingOKLinks;
	    public MultiMap incomingKOLinks;	    
	    /**
	     * Top-level pages containing an element with an ajax flag set.
	     */
	    public Set<Element> ajaxPages;	    
	    /**
	     * Top-level page mapped to its non-transport Links.
	     */
	    public MultiMap manualLinksByTopLevelPage;
	    /**
	     * Top-level page mapped to a multimap from ajax link id to the elements naming that link.
	     */
	    public Map<Element, MultiMap> ajaxEventLinkElements;
		public List<Element> operationModules;

		
		/**
		 * Puts each public field under keyPrefix plus its name, e.g. prefix "wr." gives wr.links.
		 * A null map does nothing and a null prefix counts as empty; reflection errors are ignored
		 * unless assertions are enabled.
		 */
		public final void putInto(Map<Object, Object> map, String keyPrefix) {
			if(map == null) return;
			
			keyPrefix = StringUtils.defaultString(keyPrefix, "");
			for(Field f : Entries.class.getFields()) {
				try {
					String key = f.getName();
					Object value = f.get(this);
					assert value != null : "Entry "+key+" is null";
					map.put(keyPrefix+key, value);
				} catch (Exception e) {
					assert false;
				}
			}
		}
	}
}
