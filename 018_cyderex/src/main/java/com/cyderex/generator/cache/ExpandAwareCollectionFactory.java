/*
 * Builds maps, multimaps, lists and sets that store dom4j Elements in an internal form when the
 * requested key, value or element type is Element. A VirtualElement is stored as a VirtualInfo
 * pairing its real element and context, and is rebuilt with virtualize on each read, so equality
 * and hashing follow that pair rather than the element object. Values of other types pass through
 * unchanged. Multimaps are MultiValueMaps over one of these maps, and their per-key lists come
 * from createList.
 */
package com.cyderex.generator.cache;

import com.cyderex.generator.expand.Context;
import com.cyderex.generator.expand.GhostElement;
import com.cyderex.generator.expand.RealElement;
import com.cyderex.generator.expand.VirtualElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

public class ExpandAwareCollectionFactory implements CollectionFactory {

	public <K, V> MultiMap createMultiMap(final Class<K> keyType,
		final Class<V> valueType) {
		boolean transformValue = Element.class == valueType;
		// The internal map's value type is List, so its own value conversion passes the lists
		// through; any Element conversion happens inside each list.
		TransformMap<K, List, Object, Object> internalMap = _createMap(keyType, List.class);
		// Called by MultiValueMap for each new key; with Element values the list stores
		// VirtualInfo forms, otherwise it is a plain ArrayList.
		Factory listFactory = new Factory() {
			public Object create() {
				if (transformValue) {
					return createList(valueType);
				} else {
					return new ArrayList();
				}
			}
		};
		// A MultiValueMap over the internal map. A subclass of it (TransformMultiValueMap, with a
		// makeUnique that does nothing) can't be compiled on Java 8 and later: its remove(Object,
		// Object) can't implement both MultiMap's and Map's.
		return MultiValueMap.decorate(internalMap, listFactory);
	}

	public <K, V> CacheMap<K, V> createMap(Class<K> keyType, Class<V> valueType) {
		return _createMap(keyType, valueType);
	}

	private <K, V> TransformMap<K, V, Object, Object> _createMap(
		final Class<K> keyType, final Class<V> valueType) {
		// The flags are fixed per call; for example createMap(Element.class, String.class)
		// converts keys only.
		final boolean transformKey = Element.class == keyType;
		final boolean transformValue = Element.class == valueType;
		return new TransformMap<K, V, Object, Object>() {
			@Override
			public V put(K key, V value) {
				// A GhostElement key is dropped: nothing is stored and null is returned, as for a
				// new key.
				if (transformKey && key instanceof GhostElement) {
					return null;
				}
				return super.put(key, value);
			}
			
			protected Object getTransformedkey(Object plain) {
				if (transformKey) {
					return dereferenceElement(plain);
				} else {
					return plain;
				}
			}

			protected K getPlainKey(Object transformed) {
				if (transformKey) {
					return (K) referenceElement(transformed);
				} else {
					return (K) transformed;
				}
			}

			protected Object getTransformedValue(Object plain) {
				if (transformValue) {
					return dereferenceElement(plain);
				} else {
					return plain;
				}
			}

			protected V getPlainValue(Object transformed) {
				if (transformValue) {
					return (V) referenceElement(transformed);
				} else {
					return (V) transformed;
				}
			}
		};
	}

	public <E> List<E> createList(final Class<E> elementType) {
		final boolean transform = Element.class == elementType;
		return new TransformList<E, Object>() {
			protected Object getTransformedElement(Object plain) {
				if (transform) {
					return dereferenceElement(plain);
				} else {
					return plain;
				}
			}
			protected E getPlainElement(Object transformed) {
				if (transform) {
					return (E) referenceElement(transformed);
				} else {
					return (E) transformed;
				}
			}
		};
	}

	public <E> Set<E> createSet(final Class<E> elementType) {
		final boolean transform = Element.class == elementType;
		return new TransformSet<E, Object>() {
			protected Object getTransformedElement(Object plain) {
				if (transform) {
					return dereferenceElement(plain);
				} else {
					return plain;
				}
			}
			protected E getPlainElement(Object transformed) {
				if (transform) {
					return (E) referenceElement(transformed);
				} else {
					return (E) transformed;
				}
			}
		};
	}

	/**
	 * Replaces a VirtualElement by its real element and context; every other value, null included,
	 * is returned as is.
	 */
	private Object dereferenceElement(Object value) {
		if (value instanceof VirtualElement) {
			VirtualElement vel = (VirtualElement) value;
			return new VirtualInfo(vel.getRealElement(), vel.getContext());
		} else {
			return value;
		}
	}

	/**
	 * Inverse of dereferenceElement: a VirtualInfo is turned back into an element by virtualizing
	 * its real element with the stored context; any other value is cast to Element.
	 */
	private Element referenceElement(Object dereferencedValue) {
		if (dereferencedValue instanceof VirtualInfo) {
			VirtualInfo vinfo = (VirtualInfo) dereferencedValue;
			return vinfo.realElement.virtualize(vinfo.context);
		} else {
			return (Element) dereferencedValue;
		}
	}

	/**
	 * Stored form of a virtual element: two are equal when they hold the same RealElement instance
	 * and equal contexts, and a null context is allowed.
	 */
	private static class VirtualInfo {
		public final RealElement realElement;
		public final Context context;

		public VirtualInfo(RealElement realElement, Context context) {
			this.realElement = realElement;
			this.context = context;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof VirtualInfo)) {
				return false;
			}
			VirtualInfo that = (VirtualInfo) obj;
			if (
				realElement != that.realElement ||
					!ObjectUtils.equals(context, that.context)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// ObjectUtils.hashCode gives 0 for null, so with a null context the hash is that of
			// the real element alone.
			return
				ObjectUtils.hashCode(realElement) ^
					ObjectUtils.hashCode(context);
		}
	}
}
