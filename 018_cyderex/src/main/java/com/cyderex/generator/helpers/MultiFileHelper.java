/*
 * Shortens the '#'-separated ids in a project document, along with every attribute value and leaf
 * text that refers to them. The constructor scans the project for id attributes and adds each
 * distinct prefix, up to and including the last '#', to a PrefixMatcher. It also records which
 * prefixes share the same trailing simple id. The simplify methods then rewrite elements in place,
 * dropping known prefixes and keeping a prefix, without its '#', only where its simple id
 * collides. A two-way map records simplified value to original id, and it stays readable after the
 * matcher is released at the end of the single simplification run an instance allows.
 */
package com.cyderex.generator.helpers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class MultiFileHelper {
	public static final char ID_SEPARATOR_CHAR = '#';

	/**
	 * Trie of all distinct id prefixes, each ending with '#'; it is set to null when a run
	 * finishes, so getSimplifiedValue cannot be called afterwards.
	 */
	private PrefixMatcher prefixMatcher = new PrefixMatcher();
	/**
	 * Maps each simplified id to the original id; because it is bidirectional it also serves the
	 * reverse lookup in getSimplifiedId.
	 */
	private BidiMap idConversionMap = new DualHashBidiMap();
	/**
	 * Maps a prefix to the simple ids that occur under more than one prefix; those ids keep their
	 * prefix so that they stay distinct.
	 */
	private MultiValueMap collidingIdMap = new MultiValueMap();
	
	public MultiFileHelper(Element projectElement) {
		MultiValueMap idMap = new MultiValueMap();
		Set<String> allPrefixes = new HashSet<String>(1000); 
		fillIdMap(projectElement, idMap, allPrefixes);		
		
		// Example: ids p1#a1, p2#a1 and p1#b give idMap a1 -> [p1#a1, p2#a1] and b -> [p1#b], so
		// collidingIdMap receives p1# -> a1 and p2# -> a1, while b, recorded once, is simplified
		// to bare b.
		Iterator<Map.Entry<String, Collection<String>>> it = idMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Collection<String>> e = it.next();
			if (e.getValue().size() > 1) {
				String simpleId = e.getKey();
				for (String id : e.getValue()) {
					// Cutting the simple id off the end yields the same text up to and including
					// the last '#' that fillIdMap registered as a prefix.
					String prefix = id.substring(0, id.length() - simpleId.length());
					collidingIdMap.put(prefix, e.getKey());
				}
			}
		}
	}
	
	/**
	 * One helper is built for the whole project, so every main element shares the same conversion
	 * map and conflicts between elements are detected; null or empty input does nothing.
	 */
	public static final void multiSimplifyIds(Element projectElement, Collection<Element> mainElements) {
		if (mainElements == null || mainElements.isEmpty()) {
			return;
		}
		// Always false: the per-element simplification is disabled
		if ("".equals("2")) {
			for (Element mainElement : mainElements) {
				new MultiFileHelper(projectElement).simplifyIds(mainElement);
			}
		} else {
			MultiFileHelper multiFileHelper = new MultiFileHelper(projectElement);
			
			try {
				for (Element mainElement : mainElements) {
					multiFileHelper.doSimplifyIds(mainElement, null);
				}
			} finally {
				// Release the prefix matcher so that the IDs are not kept in memory
				multiFileHelper.prefixMatcher = null;
			}
		}
	}

	/**
	 * Visits descendants only, not the element passed in; ids with no '#' or with '#' only at
	 * index 0 are ignored.
	 */
	private void fillIdMap(Element element, MultiValueMap idMap, Set<String> allPrefixes) {
		Iterator<?> children = element.elementIterator();
		while (children.hasNext()) {
			Element child = (Element) children.next();
			fillIdMap(child, idMap, allPrefixes);
			String id = child.attributeValue("id", null);
			if (id != null) {
				int index = id.lastIndexOf(ID_SEPARATOR_CHAR);
				if (index > 0) {
					idMap.put(id.substring(index + 1), id); 
					String prefix = id.substring(0, index + 1);

					// The set keeps each prefix from being added to the trie more than once.
					if(!allPrefixes.contains(prefix)) {
						prefixMatcher.addPrefix(prefix);
						allPrefixes.add(prefix);
					}
				}
			}
		}
	}

	public void simplifyIds(Element element) {
		simplifyIds(element, null);
	}
	
	/**
	 * When simplifiedElements is given, it collects each element under its simplified id; the
	 * matcher is released even if rewriting throws.
	 */
	public void simplifyIds(Element element, Map<String, Element> simplifiedElements) {
		try {
			doSimplifyIds(element, simplifiedElements);
		} finally {
			// Release the prefix matcher so that the IDs are not kept in memory
			prefixMatcher = null;
		}
	}
	
	private void doSimplifyIds(Element element, Map<String, Element> simplifiedElements) {
		Iterator<Attribute> i = element.attributeIterator();
		while (i.hasNext()) {
			Attribute attr = i.next();
			String attributeValue = attr.getValue();
			String newValue = getSimplifiedValue(attributeValue);
			if(attr.getName().equals("id")) {
				try {
					// When two different original ids simplify to the same value, the clash is
					// only printed and processing continues; the put below then records the later
					// original id.
					if(idConversionMap.containsKey(newValue)) {
						String oldNotSimplifiedId = (String) idConversionMap.get(newValue);
						
						if(!ObjectUtils.equals(oldNotSimplifiedId, attributeValue)) {
							new Exception("Unexpected state: newValue='" + newValue + "' "
									+ "oldNotSimplifiedId='" + oldNotSimplifiedId + "' "
									+ "newNotSimplifiedId='" + attributeValue + "'")
									.printStackTrace();
						}
					} 
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				idConversionMap.put(newValue, attributeValue);
				
				if(simplifiedElements != null) {
					// The first element seen for a simplified id is kept; later ones are only
					// reported.
					if(simplifiedElements.containsKey(newValue)) {
						try {
							new Exception("Unexpected state: newValue='" + newValue + "' "
									+ "for element " 
									+ "with xpath " + element.getUniquePath() + "\n"
									+ element.asXML()).printStackTrace();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					} else {
						simplifiedElements.put(newValue, element);
					}
				}
			}
			// Every attribute, not only id, receives its simplified value, so references stay
			// consistent with the renamed ids.
			attr.setValue(newValue);
		}
		
		Iterator<Element> j = element.elementIterator();
		// Recorded before iterating: text is rewritten only on elements without child elements.
		boolean hasChildren = j.hasNext();
		while (j.hasNext()) {
			Element child = j.next();
			doSimplifyIds(child, simplifiedElements);
		}

		if (!hasChildren) {
			String text = element.getText();
			if (!StringUtils.isBlank(text)) {
				element.setText(getSimplifiedValue(text));
			}
		}
	}

	/**
	 * Example with prefix p1# registered and no collision: "p1#a1" yields "a1"; with a1 colliding
	 * under p1#, it yields "p1a1".
	 */
	private String getSimplifiedValue(String value) {
		StringBuffer buf = new StringBuffer(20);

		// Position of the last '#' read during the forward walk, or -1; after the increment,
		// prefix includes that '#'.
		int index = prefixMatcher.matchPrefixForward(value);
		if (index > 0) {
			// immagino di aver matchato tutto, comprensivo del simbolo alfa
			// finale
			index++;
			String prefix = value.substring(0, index);
			String nextPart = value.substring(index);
			
			// Another '#' later on means another prefixed id may follow, so only the text before
			// the prefix found backwards is taken as the id, and the remainder is simplified
			// recursively.
			int index2 = nextPart.indexOf(ID_SEPARATOR_CHAR);
			if (index2 > 0) {
				String nextPart2 = nextPart.substring(0, index2 + 1);
				index2 = prefixMatcher.matchPrefixBackward(nextPart2);
				if (index2 != -1) {
					String idPart = nextPart.substring(0, index2);

					if (isCollindingId(prefix, idPart)) {
						buf.append(StringUtils.remove(prefix, ID_SEPARATOR_CHAR));
					}
					buf.append(idPart);

					buf.append(getSimplifiedValue(nextPart
							.substring(index2)));
				} else {
					// No registered prefix ends at that '#', so the text through it is kept as is
					// and scanning resumes after it.
					buf.append(nextPart2);					
					buf.append(getSimplifiedValue(nextPart
							.substring(nextPart2.length())));
				}
			} else {
				if (isCollindingId(prefix, nextPart)) {
					buf.append(StringUtils.remove(prefix, ID_SEPARATOR_CHAR));
				}
				buf.append(nextPart);
			}
		} else {
			// The value does not start with a known prefix: copy text up to the first '#', less
			// any prefix found ending there, and simplify the rest recursively; for example, "x
			// p1#a1" becomes "x a1".
			index = value.indexOf(ID_SEPARATOR_CHAR);
			if (index == -1) {
				return value;
			}
			String firstPart = value.substring(0, index + 1);
			int index2 = prefixMatcher.matchPrefixBackward(firstPart);
			if (index2 == -1) {
				buf.append(firstPart);
				buf.append(getSimplifiedValue(value.substring(index + 1)));
			} else {
				buf.append(firstPart.substring(0, index2));
				buf.append(getSimplifiedValue(value.substring(index2)));
			}
		}
		return buf.toString();
	}

	/**
	 * Uses startsWith, so with a1 colliding under p1#, the id part "a10" also counts as colliding.
	 */
	private boolean isCollindingId(String prefix, String nextPart) {
		Collection<String> collidingIds = collidingIdMap.getCollection(prefix);
		if (collidingIds != null) {
			for (String id : collidingIds) {
				if (nextPart.startsWith(id)) {
					return true;
				}
			}
		}
		return false;
	}

	public Map<String, String> getIdConversionMap() {
		return idConversionMap;
	}
	
	/**
	 * Reverse lookup from original to simplified id; null when the id was never converted.
	 */
	public String getSimplifiedId(String id) {
		return (String)idConversionMap.getKey(id);
	}
	
}
