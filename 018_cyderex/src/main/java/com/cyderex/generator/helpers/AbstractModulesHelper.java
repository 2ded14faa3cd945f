/*
 * Expands a module element into a copy whose ids carry a given miu id as prefix. getValueConverter
 * first gathers every id in the module tree, including ids derived through ID_TRANSFORMERS. It
 * compiles them into one regex, cached per module id, and wraps it in a ValueConverter that
 * prefixes each whole-token occurrence of an id. ElementCloner walks an element tree and builds a
 * copy under a target parent, passing attribute and text values through the converter except those
 * covered by the TRANSIENT_* sets, and records each new id's original id. Subclasses also get
 * helpers for marking subtrees for generation, replacing elements and finding module elements.
 */
package com.cyderex.generator.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Text;
import org.dom4j.tree.DefaultText;

@SuppressWarnings("unchecked")
public abstract class AbstractModulesHelper {
	
	/**
	 * Maps an element's id to extra ids that belong to it and must be prefixed along with it;
	 * collectIds looks one up in ID_TRANSFORMERS by element name.
	 */
	protected static abstract class IdTransformer {
		public abstract Set<String> getIds(String elementId);
	}
	/**
	 * Adds to ids, depth first, the id attribute of element and of each descendant element, plus
	 * any ids the element's transformer derives. Elements without an id still have their children
	 * scanned. Example: a HierarchicalIndexLevel with id lvl1 adds lvl1 and lvl1data.
	 */
	protected final void collectIds(Element element, Set<String> ids) {
        String id = element.attributeValue("id", null);
        if(id != null) {
        	ids.add(id);
        	final IdTransformer idTransformer = ID_TRANSFORMERS.get(element.getName());
        	if(idTransformer != null) {
        		ids.addAll(idTransformer.getIds(id));
        	}
        }
        for (Iterator i = element.content().iterator(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof Element) {
            	collectIds((Element)obj, ids);
            }
        }
	}
	
	/**
	 * Returns a new converter on each call, but the pattern is built once per module id for the
	 * life of this helper, so later changes to that module's ids are not picked up. Example: with
	 * miuId m1 and ids {cu1}, converting "cu1 cu12 page.cu1" gives "m1cu1 cu12 page.m1cu1",
	 * because in cu12 the id is followed by an alphanumeric.
	 */
	public final ValueConverter getValueConverter(String miuId, Element module) throws Exception {
		String moduleId = module.attributeValue("id");
		
		Pattern pattern = patternsByModuleId.get(moduleId);
		if(pattern == null) {
			Set<String> ids = new HashSet<String>();
			collectIds(module, ids);
			
			// Descending order, so that an id is tried before any shorter id it starts with
			List<String> idList = new ArrayList<String>(ids);
			Collections.sort(idList, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return -o1.compareToIgnoreCase(o2);
				}
			});
			try { 
			    // Matches any of the ids when not part of a longer alphanumeric token
			    pattern = Pattern.compile("(?<![a-zA-Z0-9])("+StringUtils.join(idList, "|")+")(?![a-zA-Z0-9])");
			} catch (StackOverflowError e) {
		        // A very large alternation can overflow the stack while compiling; this is
		        // reported with the module name and id count instead of letting the error escape.
		        throw new Exception("Unable to expand the module '"+getNameAndId(module)+"', ( the module is too big, '"+ids.size()+"' ids detected)", e);
            }
			
			patternsByModuleId.put(moduleId, pattern);
		}
		return  new ValueConverter(miuId, pattern);
	}

    /**
     * Sets _sel="t" on the element and all its descendant elements. An element already marked
     * (compared ignoring case) stops the descent, so this relies on a marked element's whole
     * subtree having been marked with it.
     */
    protected void markForGeneration(Element element) {
        if ("t".equalsIgnoreCase(element.attributeValue("_sel"))) {
            // Already selected
            return;
        }
        element.addAttribute("_sel", "t");
        for (Iterator i = element.elementIterator(); i.hasNext(); ) {
            markForGeneration((Element) i.next());
        }
    }

    /**
     * Puts newElement at the exact position oldElement held in its parent's content, then detaches
     * oldElement; oldElement must have a parent.
     */
    protected void replace(Element oldElement, Element newElement) {
        Element parent = oldElement.getParent();
        List parentChildren = parent.content();
        parentChildren.set(parentChildren.indexOf(oldElement), newElement);
        oldElement.detach();
    }

    protected void removeAttribute(Element element, String name) {
        Attribute attribute = element.attribute(name);
        if (attribute != null) {
            attribute.detach();
        }
    }

    /**
     * Formats an element for messages: name "Home" and id "p1" give 'Home[p1]', a blank or missing
     * name gives 'p1', and null gives <NULL_ELEMENT>.
     */
    protected String getNameAndId(Element element) {
        if (element == null) {
            return "<NULL_ELEMENT>";
        } else {
            String name = element.attributeValue("name", "");
            String id = element.attributeValue("id", "");
            if(StringUtils.isBlank(name)) {
                return "'" + id + "'";
            } else {
                return "'" + name + "[" + id + "]'";
            }
        }
    }

	/**
	 * Walks child elements depth first and adds each element whose qualified name is in moduleTags
	 * without descending into it, so modules nested in a found module are not collected. The
	 * starting element itself may match. Returns the same collection that was passed in.
	 */
	protected Collection<Element> collectModules(Element element, Collection<Element> elements, String ... moduleTags) {
        if(!ArrayUtils.contains(moduleTags, element.getQualifiedName())) {
        	for(Element e : (List<Element>)element.selectNodes("*")) {
        		collectModules(e, elements, moduleTags);
        	}
        } else {
        	elements.add(element);
        }
        return elements;
	}

    /**
     * Derives ids by appending each suffix to the element id, e.g. ProcessDiagramUnit pdu1 yields
     * pdu1parentLevel and pdu1subLevel.
     */
    private static final class SuffixIdTransformer extends IdTransformer {
        private final String[] suffixes;

        public SuffixIdTransformer(String ... suffixes) {
            this.suffixes = suffixes;
        }

        @Override
        public Set<String> getIds(String elementId) {
            Set<String> ids = new HashSet<String>();
            for (String suffix : suffixes) {
                ids.add(elementId + suffix);
            }

            return ids;
        }
    }
	/**
	 * Keyed by element local name, as collectIds looks it up with getName.
	 */
	protected static final Map<String, IdTransformer> ID_TRANSFORMERS = new HashMap<String, IdTransformer>();
	static {
		ID_TRANSFORMERS.put("HierarchicalIndexLevel", new SuffixIdTransformer("data"));
        ID_TRANSFORMERS.put("ProcessDiagramUnit", new SuffixIdTransformer("parentLevel", "subLevel"));
	}
	
	/**
	 * Qualified names of child elements that copyChildren deep-clones with no value conversion.
	 */
	protected static final Set<String> TRANSIENT_ELEMENTS = new HashSet<String>();
	static {
		TRANSIENT_ELEMENTS.add("Comment");
	}
	/**
	 * Qualified attribute names whose values copyAttributes copies unchanged, so names, labels,
	 * layout and ajax settings keep their text even if it matches a module id.
	 */
	protected static final Set<String> TRANSIENT_ATTRIBUTES = new HashSet<String>();
	static {
		TRANSIENT_ATTRIBUTES.add("_sel");
		TRANSIENT_ATTRIBUTES.add("name");
		TRANSIENT_ATTRIBUTES.add("label");
		
		TRANSIENT_ATTRIBUTES.add("gr:x");
		TRANSIENT_ATTRIBUTES.add("gr,y");
		TRANSIENT_ATTRIBUTES.add("gr:bendpoints");
		
		
		TRANSIENT_ATTRIBUTES.add("booleanOperator");
		TRANSIENT_ATTRIBUTES.add("defaultPolicy");
		TRANSIENT_ATTRIBUTES.add("predicate");
		TRANSIENT_ATTRIBUTES.add("displayAttributes");
		TRANSIENT_ATTRIBUTES.add("entity");
		TRANSIENT_ATTRIBUTES.add("attribute");
		TRANSIENT_ATTRIBUTES.add("attributes");
		TRANSIENT_ATTRIBUTES.add("contextParameters");
		TRANSIENT_ATTRIBUTES.add("role");
		
		TRANSIENT_ATTRIBUTES.add("layout:style");
		TRANSIENT_ATTRIBUTES.add("layout:attributeLayout");
		TRANSIENT_ATTRIBUTES.add("layout:cellLayout");
		TRANSIENT_ATTRIBUTES.add("layout:fieldLayout");
		TRANSIENT_ATTRIBUTES.add("layout:frameLayout");
		TRANSIENT_ATTRIBUTES.add("layout:gridLayout");
		TRANSIENT_ATTRIBUTES.add("layout:linkLayout");
		TRANSIENT_ATTRIBUTES.add("layout:pageLayout");
		TRANSIENT_ATTRIBUTES.add("layout:unitLayout");
		
		TRANSIENT_ATTRIBUTES.add("layout:errorPage");
		TRANSIENT_ATTRIBUTES.add("layout:loginPage");
		
		TRANSIENT_ATTRIBUTES.add("manualAttributeOrder");
		
		TRANSIENT_ATTRIBUTES.add("styleClass");
		
		TRANSIENT_ATTRIBUTES.add("xmlns:gr");
		TRANSIENT_ATTRIBUTES.add("xmlns:bpm");
		TRANSIENT_ATTRIBUTES.add("xmlns:layout");
		TRANSIENT_ATTRIBUTES.add("xmlns:db");
		
		TRANSIENT_ATTRIBUTES.add("ajaxEventType");
		TRANSIENT_ATTRIBUTES.add("ajaxAutocompleteType");
		TRANSIENT_ATTRIBUTES.add("ajaxAutocompleteTokens");
		TRANSIENT_ATTRIBUTES.add("ajaxAutocompleteMinChars");
		TRANSIENT_ATTRIBUTES.add("ajaxAutocompleteUpdateElement");
		TRANSIENT_ATTRIBUTES.add("ajaxAutocompleteAfterUpdateElement");
		TRANSIENT_ATTRIBUTES.add("ajaxUploadPageWidth");
		TRANSIENT_ATTRIBUTES.add("ajaxUploadPageHeight");
		TRANSIENT_ATTRIBUTES.add("ajaxOnFailureCallback");
		
		TRANSIENT_ATTRIBUTES.add("ajaxWindowTitle");
		TRANSIENT_ATTRIBUTES.add("ajaxWindowWidth");
		TRANSIENT_ATTRIBUTES.add("ajaxWindowHeight");
		TRANSIENT_ATTRIBUTES.add("ajaxWindowClassName");
		TRANSIENT_ATTRIBUTES.add("ajaxWindowShowEffect");
		TRANSIENT_ATTRIBUTES.add("ajaxWindowHideEffect");
	}
	/**
	 * Every ValueConverter seeds its cache with these values mapped to themselves, so they come
	 * back unchanged even when an id with the same text exists; the DataModelUtils type lists are
	 * included.
	 */
	protected static final Set<String> TRANSIENT_VALUES = new HashSet<String>();
	static {
		TRANSIENT_VALUES.add("");
		TRANSIENT_VALUES.add("true");
		TRANSIENT_VALUES.add("false");
		TRANSIENT_VALUES.add("normal");
		TRANSIENT_VALUES.add("transport");
		TRANSIENT_VALUES.add("automatic");
		TRANSIENT_VALUES.add("ascending");
		TRANSIENT_VALUES.add("descending");
		TRANSIENT_VALUES.add("unit");
		TRANSIENT_VALUES.add("field");
		TRANSIENT_VALUES.add("attribute");
		TRANSIENT_VALUES.add("link");
		TRANSIENT_VALUES.add("top");
		TRANSIENT_VALUES.add("right");
		TRANSIENT_VALUES.add("left");
		TRANSIENT_VALUES.add("bottom");
		TRANSIENT_VALUES.add("icon");
		TRANSIENT_VALUES.add("img");
		TRANSIENT_VALUES.add("text");
		TRANSIENT_VALUES.add("icon & text");
		TRANSIENT_VALUES.add("text & icon");
		TRANSIENT_VALUES.add("normal");
		TRANSIENT_VALUES.add("javascript");
		TRANSIENT_VALUES.addAll(DataModelUtils.LOCALIZED_TYPES);
		TRANSIENT_VALUES.addAll(DataModelUtils.DATE_TIME_TYPES);
		TRANSIENT_VALUES.addAll(DataModelUtils.NUMERIC_TYPES);
	}
	
	/**
	 * Copies an element tree under a new parent, rewriting values through valueConverter;
	 * subclasses can override copyAttributes, copyChildren and postUpdate.
	 */
	protected static class ElementCloner {
		private ValueConverter valueConverter;
		/**
		 * Shared with the caller: receives a new-id-to-original-id entry for every copied id
		 * attribute.
		 */
		private Map<String, String> idConversionMap;
		
		public ElementCloner(ValueConverter valueConverter, Map<String, String> idConversionMap) {
			this.valueConverter = valueConverter;
			this.idConversionMap = idConversionMap;
		}
		
		/**
		 * The new element is attached to targetParent first, then filled with attributes and
		 * children; postUpdate runs only once the whole subtree is built.
		 */
		public Element clone(Element toClone, Element targetParent) {
			Element newElement = targetParent.addElement(toClone.getQName());
			copyAttributes(toClone, newElement);
			copyChildren(toClone, newElement);
			postUpdate(newElement);
			return newElement;
		}
		
		/*
		 * Hook methods
		 */
		protected void copyAttributes(Element source, Element target) {
			Iterator iterator = source.attributeIterator();
			while(iterator.hasNext()) {
				Attribute attr = (Attribute)iterator.next();
				String value = attr.getValue();
				// Transient attributes keep their value; all others go through the converter.
				String newValue =  TRANSIENT_ATTRIBUTES.contains(attr.getQualifiedName()) 
						? value
						: valueConverter.convert(value);
				// Records new id to original id. If the source was itself a copy, its recorded
				// original is reused: u1 copied as m1u1 maps to u1, and m1u1 copied with prefix m2
				// gives m2m1u1 mapped to u1.
				if(attr.getName().equals("id")) {
					idConversionMap.put(newValue, StringUtils.defaultIfEmpty(idConversionMap.get(value), value));
				}
				target.addAttribute(attr.getQName(), newValue);
			}
		}
		protected void copyChildren(Element source, Element target) {
			// Only Element and Text content is copied; other node kinds are dropped.
			for(Iterator iterator = source.content().iterator(); iterator.hasNext();) {
				Object child = iterator.next();
				if(child instanceof Element) {
					Element childElem = (Element)child;
					if(TRANSIENT_ELEMENTS.contains(childElem.getQualifiedName())) {
						// Transient elements are deep-cloned as they are, so nothing inside them
						// is prefixed.
						target.add((Element)childElem.clone());
					} else {
						// Other children are copied recursively through clone, which runs the
						// hooks again for each of them.
						clone((Element)child, target);
					}
				} else if(child instanceof Text) {
					String text = ((Text)child).getText();
					// Whitespace-only text is dropped; other text is converted as one whole
					// string.
					if(!StringUtils.isBlank(text)) {
						target.add(new DefaultText(valueConverter.convert(text)));
					}
				}
			}
		}
		/**
		 * Runs once the copy of newElement and its subtree is complete; does nothing here.
		 */
		protected void postUpdate(Element newElement) {/*nop*/}
	}
	
	/**
	 * Prefixes module ids found inside a string with miuId, remembering each input string's result
	 * for the life of the converter.
	 */
	public static final class ValueConverter {
		
		/**
		 * Holds the result for every string converted, including those left unchanged, plus
		 * TRANSIENT_VALUES mapped to themselves.
		 */
		private Map<String, String> cache = new HashMap<String, String>();
		private Pattern idPattern;

		public ValueConverter(String miuId, Pattern idPattern) {
			this.miuId = miuId;
			this.idPattern = idPattern;
			
			for(String value : TRANSIENT_VALUES) {
				cache.put(value, value);
			}
		}

		/**
		 * Null yields null. Otherwise each non-overlapping match of idPattern is replaced by miuId
		 * followed by the matched id, and the text between and after matches is kept through
		 * appendReplacement and appendTail.
		 */
		public final String convert(String value) {
			if(value == null) return null;
			
			String newValue = cache.get(value);
			if(newValue != null) return newValue;
			
			Matcher matcher = idPattern.matcher(value);
			StringBuffer sb = new StringBuffer();
			boolean result = matcher.find();
			if(result) {
				while(result) {
					matcher.appendReplacement(sb, miuId + matcher.group());
					result = matcher.find();
				}
				matcher.appendTail(sb);
				newValue = sb.toString();
			} else {
				newValue = value;
			}
			
			cache.put(value, newValue);
			return newValue;
		}
		
		/**
		 * Prefix put in front of each matched id.
		 */
		public final String miuId;
		
	}
	
	/**
	 * Compiled id patterns keyed by module id, filled lazily by getValueConverter and kept per
	 * helper instance.
	 */
	protected Map<String, Pattern> patternsByModuleId = new HashMap<String, Pattern>();
}
