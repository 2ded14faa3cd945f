package com.cyderex.generator.expand;

import com.cyderex.commons.startup.commons.Pair;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;

/**
 * A helper class that retrieves proxy elements and proxy roots from the cache. 
 */
class ProxyRetriever {
	private final ReferenceMap elementCache;
	private final ReferenceMap rootCache;
	private final ExpandedDocument document;
	
	public ProxyRetriever(ExpandedDocument document, int cacheCapacity) {
		// Values are soft references, so cached proxies can be dropped under memory pressure and a
		// later miss builds a new instance. The root cache starts at a quarter of the capacity,
		// e.g. 1000 gives 250.
		this.elementCache = new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT, cacheCapacity, 0.75f);
		this.rootCache = new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT, cacheCapacity / 4, 0.75f);
		this.document = document;
	}
	
	/**
	 * Retrieves a proxy element from the specified real element and context.
	 * The element is taken from the cache if it exists, otherwise it is
	 * created and then stored in the cache for later use.<br>
	 * In case the real element is a pointed element, a proxy root
	 * corresponding to local context is returned. 
	 * @param realElement the real element
	 * @param context the context in which the element is located
	 * @return the retrieved proxy element/root
	 */
	public ProxyElement retrieveElement(CommonElement realElement, Context context) {
		if(realElement == null || context == null) return null;
		// Proxies are cached per pair of real element and context, so one real element yields a
		// distinct proxy for each context.
		Pair<CommonElement, Context> key = Pair.of(realElement, context);
		ProxyElement element = (ProxyElement)elementCache.get(key);
		if(element == null) {
			CommonElement pointed = realElement.getPointedAncestorOrSelf();
			ProxyRoot root = retrieveRoot(pointed, context);
			// A pointed element is represented by its root itself, so the same object is then held
			// in both caches.
			if(pointed == realElement) {
				element = root;
			} else {
				element = document.getDocumentFactory().createProxy(realElement, root);
			}
			if(element != null) elementCache.put(key, element);
		}
		return element;
	}
	
	/**
	 * Retrieves a proxy element from the specified real element and parent proxy root.
	 * The element is taken from the cache if it exists, otherwise it is
	 * created and then stored in the cache for later use.<br>
	 * In case the real element is a pointed element, a proxy root
	 * corresponding to local context is returned. 
	 * @param realElement the real element
	 * @param proxyRoot the proxy root providing the context
	 * @return the retrieved proxy element/root
	 */
	public ProxyElement retrieveElement(CommonElement realElement, ProxyRoot proxyRoot) {
		if(realElement == null || proxyRoot == null) return null;
		Context context = proxyRoot.getContext();
		Pair<CommonElement, Context> key = Pair.of(realElement, context);
		ProxyElement element = (ProxyElement)elementCache.get(key);
		if(element == null) {
			CommonElement pointed = realElement.getPointedAncestorOrSelf();
			ProxyRoot root = retrieveRoot(pointed, context);
			if(pointed == realElement) {
				element = root;
			} else {
				element = document.getDocumentFactory().createProxy(realElement, proxyRoot);
			}
			if(element != null) elementCache.put(key, element);
		}
		return element;
	}
	
	/**
	 * Returns a proxy root corresponding to the specified pointer and with 
	 * the specified parent. 
	 * 
	 * @param pointer the pointer to the root element
	 * @param apparentParent the parent of the proxy root
	 * @return the proxy root
	 */
	public ProxyRoot retrieveRoot(PointerElement pointer, CommonElement apparentParent) {
		if(pointer == null || apparentParent == null) return null;
		CommonElement realElement = pointer.getPointedElement();
		// The root's context is the parent's context followed by the pointer's own steps, e.g. [a]
		// plus [b] gives [a,b].
		Context context = apparentParent.getContext().concat(pointer.getContextSteps());
		Pair<CommonElement, Context> key = Pair.of(realElement, context);
		ProxyRoot root = (ProxyRoot)rootCache.get(key);
		if(root == null) {
			root = document.getDocumentFactory().createProxyRoot(pointer, apparentParent);
			rootCache.put(key, root);
		}
		return root;
	}
	
	/**
	 * Returns a proxy root corresponding to the specified pointer and with 
	 * the specified parent.
	 * 
	 * @param pointer the pointer to the root element
	 * @param apparentParent the parent of the proxy root
	 * @return the proxy root
	 */
	public ProxyRoot retrieveRoot(PointerElement pointer, ProxyElement apparentParent) {
		if(pointer == null || apparentParent == null) return null;
		CommonElement realElement = pointer.getPointedElement();
		Context context = apparentParent.getContext().concat(pointer.getContextSteps());
		Pair<CommonElement, Context> key = Pair.of(realElement, context);
		ProxyRoot root = (ProxyRoot)rootCache.get(key);
		if(root == null) {
			root = document.getDocumentFactory().createProxyRoot(pointer, apparentParent);
			rootCache.put(key, root);
		}
		return root;
	}
	
	/**
	 * Retrieves a proxy root corresponding to the specified real element (incoming pointer)
	 * and context. In case the proxy root needs to be newly created, a path search is performed 
	 * to establish the parent of the root element. The search first looks for a pointer that 
	 * matches the context exactly, then a pointer which matches the whole context just for the
	 * last steps and so on.<br>
	 * If the real element has no incoming pointers, or if the parent proxy root cannot be
	 * found, then <code>null</code> is returned.
	 * 
	 * @param realElement the non-pointed real element
	 * @param context the local context of the proxy root
	 * @return the proxy root or <code>null</code>
	 */
	public ProxyRoot retrieveRoot(CommonElement realElement, Context context) {
		if(realElement == null || context == null) return null;
		Pair<CommonElement, Context> key = Pair.of(realElement, context);
		ProxyRoot root = (ProxyRoot)rootCache.get(key);
		if(root == null) {
			Context ctx = context;
			root = _retrieveRoot(realElement, ctx);
			// Fallback search: on failure the context is shortened by one step with removeTail(1)
			// and retried. A three-step context gets at most four attempts, the last with an empty
			// context.
			while(root == null && !ctx.isEmpty()) {
				ctx = ctx.removeTail(1);
				root = _retrieveRoot(realElement, ctx);
			}
			if(root != null) rootCache.put(key, root);
		}
		return root;
	}
	
	/**
	 * Picks, among the incoming pointers, the one with the most context steps that the context
	 * ends with, then builds its root. Returns null when no pointer matches or its parent root
	 * cannot be resolved.
	 */
	ProxyRoot _retrieveRoot(CommonElement realElement, Context context) {
		PointerElement pointer = null;
		for(PointerElement ptr : realElement.getIncomingPointers()) {
			Context c = ptr.getContextSteps();
			// With >=, a later pointer with the same number of steps replaces an earlier one.
			if(pointer == null || c.size() >= pointer.getContextSteps().size()) {
				if(context.endsWith(c)) pointer = ptr;
			}
		}

		if(pointer != null) {
			// The pointer covers the whole context, so its source element is the parent directly
			// and no recursion is needed.
			if(pointer.getContextSteps().size() == context.size()) {
				return document.getDocumentFactory()
						.createProxyRoot(pointer, pointer.getSourceElement()); 
			} else {
				// The part of the context not covered by the pointer is resolved recursively, e.g.
				// a size-3 context and a 1-step pointer leave a size-2 parent context.
				Context parentContext = context.removeTail(pointer.getContextSteps().size());
				CommonElement parentRoot = pointer.getSourceElement().getPointedAncestorOrSelf();
				ProxyRoot ctxParentRoot = retrieveRoot(parentRoot, parentContext);
				// An unresolved parent makes this attempt fail, and the caller's loop moves on to
				// a shorter context.
				if(ctxParentRoot != null) {
					ProxyElement parent = document.getDocumentFactory()
							.createProxy(pointer.getSourceElement(), ctxParentRoot);
					return document.getDocumentFactory()
							.createProxyRoot(pointer, parent);
				}
			}
		}
		return null;
	}
}
