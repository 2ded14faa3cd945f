/*
 * Holds the shared state of a generation run as one map keyed mostly by strings, with typed
 * helpers that build each entry lazily on first request. On first use of a key, a lookup helper
 * creates that key's inner map or collection through the CollectionFactory. It calls an Init
 * callback only on a miss and stores the result, so later calls reuse it. The "project" entry
 * links the cache to an ExpandElement document whose expanded flag and current context are read
 * and written here. Between runs, reset drops every key not in the preserved set and rebuilds
 * layoutUtils from the surviving elementRetriever.
 */
package com.cyderex.generator;

import com.cyderex.generator.cache.CacheMap;
import com.cyderex.generator.cache.CollectionFactory;
import com.cyderex.generator.cache.PlainCollectionFactory;
import com.cyderex.generator.expand.Context;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.helpers.IElementRetriever;
import com.cyderex.generator.helpers.LayoutUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class WRCache extends HashMap<Object, Object> {
	
	private static final long serialVersionUID = -7992087121703812526L;

	/**
	 * Stays null until given by the constructor or setCollectionFactory; until then, every helper
	 * that creates an inner map, list or set fails through getCollectionFactory.
	 */
	private CollectionFactory factory = null;
	
	/**
	 * Keys that survive reset; the constructor fills in the built-in names,
	 * registerKeysToPreserveDuringReset adds more, and the set absorbs duplicates.
	 */
	private final Set<String> preservedKeys = new HashSet<>();
	
	public  WRCache() {
		preservedKeys.add("autoExpandScripts");
		preservedKeys.add("elementRetriever");
		preservedKeys.add("generationExceptions");
		preservedKeys.add("projectDir");
		preservedKeys.add("stylePluginDirs");
		preservedKeys.add("unitDefinitions");
		preservedKeys.add("unitDirs");
		preservedKeys.add("unitPluginDirs");
		preservedKeys.add("unitConfigDirs");
		preservedKeys.add("validationRuleConfigDirs");
		preservedKeys.add("webappPluginDir");
		preservedKeys.add("multiFileIdConversionMap");
		preservedKeys.add("modulesIdConversionMap");
		preservedKeys.add("defaultEncoding");
		preservedKeys.add("fileEncodings");
		preservedKeys.add("webappGeneration");
	}

	public  WRCache(CollectionFactory factory) {
		this();
		this.factory = factory;
	}

	public void registerKeysToPreserveDuringReset(String... keys) {
		for (String key : keys) {
			preservedKeys.add(key);
		}
	}
	
	/**
	 * Removing keys through the key set view drops their entries from the map itself.
	 * elementRetriever must be among the preserved entries or getRequired throws. layoutUtils is
	 * then rebuilt with init, which throws if that key was registered as preserved and so still
	 * holds a value.
	 */
	public void reset() {
		keySet().retainAll(preservedKeys);
		IElementRetriever elementRetriever = (IElementRetriever) getRequired("elementRetriever");
		elementRetriever.reset();
		init("layoutUtils", new LayoutUtils(elementRetriever));
	}

	/**
	 * getRequired throws when no project is stored; a project that is not an ExpandElement reads
	 * as not expanded, and setExpanded then does nothing.
	 */
	public boolean isExpanded() {
		Object project = getRequired("project");
		if(project instanceof ExpandElement) {
			return ((ExpandElement) project).getDocument().isExpanded();
		}
		return false;
	}
	
	public void setExpanded(boolean expanded) {
		Object project = getRequired("project");
		if(project instanceof ExpandElement) {
			((ExpandElement) project).getDocument().setExpanded(expanded);
		}
	}

	/**
	 * An ExpandElement passes on its own context; any other object, null included, clears the
	 * current context.
	 */
	public void setCurrentContext(Object element) {
		if (element instanceof ExpandElement){
			setCurrentContext(((ExpandElement) element).getContext());
		} else {
			setCurrentContext(null);
		}
	}
	
	/**
	 * An empty context is stored as null, so getCurrentContext returns null rather than an empty
	 * context.
	 */
	public void setCurrentContext(Context context) {
		if (context != null && context.isEmpty()){
			context = null;
		}
		Object project = getRequired("project");
		if(project instanceof ExpandElement) {
			((ExpandElement) project).getDocument().setCurrentContext(context);
		}
	}

	
	public Context getCurrentContext() {
		Object project = getRequired("project");
		if(project instanceof ExpandElement) {
			return ((ExpandElement) project).getDocument().getCurrentContext();
		}
		return null;
	}
	
	
	/**
	 * Returns the same instance for a WRCache, otherwise a copy backed by a
	 * PlainCollectionFactory; a null map yields an empty cache.
	 */
	public static WRCache asCache(Map<?, ?> map) {
		if(map instanceof WRCache) {
			return (WRCache) map;
		}
		WRCache cache = new WRCache(new PlainCollectionFactory());
		if(map != null) {
			cache.putAll(map);
		}
		return cache;
	}
	
	/**
	 * A null factory is ignored and passing the already set instance again is allowed; only a
	 * different second factory throws.
	 */
	public void setCollectionFactory(CollectionFactory factory) {
		if(factory == null) {
			return;
		}
		if(this.factory != null && this.factory != factory) {
			throw new IllegalStateException("Cannot set collection factory more than once");
		}
		this.factory = factory;		
	}
	
	private CollectionFactory getCollectionFactory() {
		if(factory == null) {
			throw new IllegalStateException("Cache collection factory not yet set");
		}
		return factory;
	}

	/**
	 * put, putAll and get delegate to HashMap unchanged; getOptional, getRequired, init and the
	 * typed helpers are the non-deprecated ways in.
	 */
	@Override
	@Deprecated
	public Object put(Object key, Object value) {
		return super.put(key, value);
	}
	
	@Override
	@Deprecated
	public void putAll(Map<? extends Object, ? extends Object> m) {
		super.putAll(m);
	}
	
	@Override
	@Deprecated
	public Object get(Object key) {
		return super.get(key);
	}
	
	public Object getOptional(String key) {
		return super.get(key);
	}
	
	/**
	 * A key stored with a null value counts as missing, so both cases throw.
	 */
	public Object getRequired(String key) {
		Object obj = super.get(key);
		if(obj != null) {
			return obj;
		}
		throw new CacheInitializationException(key);
	}

	/**
	 * When an existing non-null value triggers the exception, the new value has already been
	 * stored.
	 */
	public void init(String key, Object value) {
		Object old = super.put(key, value);
		if(old != null) {
			throw new CacheInitializationException(key, value);
		}
	}
	
	/**
	 * A null result from init is stored but reads as a miss next time, so init runs again on each
	 * call until it yields a value.
	 */
	public <V> V getObject(String key, Init<V> init) {
		V obj = (V)super.get(key);
		if(obj == null) {
			obj = getInitValue(init, key);
			super.put(key, obj);
		}
		return obj;
	}

	public <K,V> V getObjectByObject(String key, K subKey, Init<V> init) {
		Map<K,V> map = (Map<K, V>) super.get(key);
		if(map == null) {
			map = (Map) getCollectionFactory().createMap(Object.class, Object.class);
			super.put(key, map);
		}
		V obj = map.get(subKey);
		if(obj == null) {
			obj = getInitValue(init, key, subKey);
			map.put(subKey, obj);
		}
		return obj;
	}

	/**
	 * Unlike getObjectByObject, presence is tested with containsKey, so a null result is cached
	 * and init runs once per subKey.
	 */
	public <K,V> V getNullableObjectByObject(String key, K subKey, Init<V> init) {
		Map<K,V> map = (Map<K, V>) super.get(key);
		if(map == null) {
			map = (Map) getCollectionFactory().createMap(Object.class, Object.class);
			super.put(key, map);
		}
		V obj;
		if (!map.containsKey(subKey)) {
			obj = getInitValue(init, key, subKey);
			map.put(subKey, obj);
		} else {
			obj = map.get(subKey);
		}
		return obj;
	}

	public <V> V getObjectByElement(String key, Element element, Init<V> init) {
		Map<Element,V> map = (Map<Element, V>) super.get(key);
		if(map == null) {
			map = (Map) getCollectionFactory().createMap(Element.class, Object.class);
			super.put(key, map);
		}
		V obj = map.get(element);
		if(obj == null) {
			obj = getInitValue(init, key, element);
			map.put(element, obj);
		}
		return obj;
	}

	public <V> V getObjectByElementList(String key, List<Element> elements, Init<V> init) {
		Map<List<Element>,V> map = (Map<List<Element>, V>) super.get(key);
		if(map == null) {
			Class<? extends List<Element>> listClass = (Class) List.class;
			map = (Map) getCollectionFactory().createMap(listClass, Object.class);
			super.put(key, map);
		}
		// The caller's elements are copied into a fresh factory list used as the key, so later
		// changes to the caller's list cannot alter a stored key; lookups match by list contents.
		List<Element> elementsKey = getCollectionFactory().createList(Element.class);
		elementsKey.addAll(elements);
		V obj = map.get(elementsKey);
		if(obj == null) {
			obj = getInitValue(init, key, elements);
			map.put(elementsKey, obj);
		}
		return obj;
	}
	
	public <K> List<Element> getElementListByObject(String key, K subKey, Init<List<Element>> init) {
		Map<K, List<Element>> map = (Map<K, List<Element>>) super.get(key);
		if (map == null) {
			Class<? extends List<Element>> listClass = (Class) List.class;
			map = (Map) getCollectionFactory().createMap(Object.class, listClass);
			super.put(key, map);
		}
		List<Element> list = map.get(subKey);
		if (list == null) {
			// The init result is copied into a factory-created list, and that copy is what gets
			// stored and returned.
			list = getCollectionFactory().createList(Element.class);
			list.addAll(getInitValue(init, key, subKey));
			map.put(subKey, list);
		}
		return list;
	}
	
	public List<Element> getElementListByElement(String key, Element element, Init<List<Element>> init) {
		Map<Element, List<Element>> map = (Map<Element, List<Element>>) super.get(key);
		if (map == null) {
			Class<? extends List<Element>> listClass = (Class) List.class;
			map = (Map) getCollectionFactory().createMap(Element.class, listClass);
			super.put(key, map);
		}
		List<Element> list = map.get(element);
		if (list == null) {
			list = getCollectionFactory().createList(Element.class);
			list.addAll(getInitValue(init, key, element));
			map.put(element, list);
		}
		return list;
	}

	public List<String> getStringListByElement(String key, Element element, Init<List<String>> init) {
		Map<Element, List<String>> map = (Map<Element, List<String>>) super.get(key);
		if (map == null) {
			Class<? extends List<String>> listClass = (Class) List.class;
			map = (Map) getCollectionFactory().createMap(Element.class, listClass);
			super.put(key, map);
		}
		List<String> list = map.get(element);
		if (list == null) {
			list = getCollectionFactory().createList(String.class);
			list.addAll(getInitValue(init, key, element));
			map.put(element, list);
		}
		return list;
	}
	
	public Set<Element> getElementSetByElement(String key, Element element, Init<Set<Element>> init) {
		Map<Element, Set<Element>> map = (Map<Element, Set<Element>>) super.get(key);
		if (map == null) {
			Class<? extends Set<Element>> setClass = (Class) Set.class;
			map = (Map) getCollectionFactory().createMap(Element.class, setClass);
			super.put(key, map);
		}
		Set<Element> set = map.get(element);
		if (set == null) {
			set = getCollectionFactory().createSet(Element.class);
			set.addAll(getInitValue(init, key, element));
			map.put(element, set);
		}
		return set;
	}
	
	/**
	 * Unlike the per-subKey helpers, the whole map is built once from init on first use; later
	 * calls return it without calling init.
	 */
	public Map<Element, Element> getElementByElementMap(String key, Init<Map<Element, Element>> init) {
		Map<Element, Element> map = (Map<Element, Element>) super.get(key);
		if (map == null) {
			map = (Map) getCollectionFactory().createMap(Element.class, Element.class);
			map.putAll(getInitValue(init, key));
			super.put(key, map);
		}
		return map;
	}
	
	public MultiMap getElementByElementMultiMap(String key, Init<MultiMap> init) {
		MultiMap map = (MultiMap) super.get(key);
		if (map == null) {
			map = getCollectionFactory().createMultiMap(Element.class, Element.class);
			map.putAll((Map)getInitValue(init, key));
			super.put(key, map);
		}
		return map;
	}
	
	/**
	 * Two levels: an outer map per key, keyed by subKey, where each value is a MultiMap filled
	 * from init on its first request.
	 */
	public <K> MultiMap getElementByObjectMultiMapByObject(String key, K subKey, Init<MultiMap> init) {
		Map<K, MultiMap> map = (Map<K, MultiMap>) super.get(key);
		if (map == null) {
			map = (Map) getCollectionFactory().createMap(Object.class, MultiMap.class);
			super.put(key, map);
		}
		MultiMap mm = map.get(subKey);
		if (mm == null) {
			mm = getCollectionFactory().createMultiMap(Object.class, Element.class);
			mm.putAll((Map)getInitValue(init, key, subKey));
			map.put(subKey, mm);
		}
		return mm;
	}

	/**
	 * Without an init the value is null. Any failure, including checked exceptions from initValue,
	 * is wrapped with the keys joined by commas, so key "styles" and subKey "a" name the entry
	 * "styles,a".
	 */
	private <T> T getInitValue(Init<T> init, Object... keys) {
		if(init == null) {
			return null;
		}
		try {
			return init.initValue();
		}
		catch (Throwable t) {
			throw new CacheInitializationException(StringUtils.join(keys, ","), t);
		}
	}
	
	/**
	 * Callback supplying a value on a cache miss; it may throw any exception, which getInitValue
	 * wraps in CacheInitializationException.
	 */
	public static abstract class Init<T> {
		public abstract T initValue() throws Exception;
	}
	
	/**
	 * Asks each top-level value that is a CacheMap to makeUnique; all other values are skipped.
	 */
	public void optimize() {
		for (Object v : values()) {
			if (v instanceof CacheMap) {
				((CacheMap)v).makeUnique();
			}
		}
	}

	// the cache contents are deliberately hidden from string output
	@Override
	public String toString() {
		return "";
	}
	
	// always reported as empty, regardless of the actual contents
	@Override
	public boolean isEmpty() {
		return true;
	}
}
