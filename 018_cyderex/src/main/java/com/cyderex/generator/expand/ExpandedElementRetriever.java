/*
 * Wraps another element retriever and, once the cache reports an expanded document, may return a
 * context-bound proxy instead of the plain element. The directory lookups and reset are passed
 * straight through to the wrapped retriever.
 */
package com.cyderex.generator.expand;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.helpers.IElementRetriever;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ExpandedElementRetriever implements IElementRetriever {
	
	private final IElementRetriever delegate;
	private final WRCache cache;
	
	public ExpandedElementRetriever(IElementRetriever delegate, WRCache cache) {
		this.delegate = delegate;
		this.cache = cache;
	}
	
	public Element getById(String id) {
		// A blank id gives null without reaching the delegate.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Element element = delegate.getById(id);
		if (cache.isExpanded()) {
			ExpandDocument doc = ((ExpandElement) cache.getRequired("project"))
					.getDocument();
			ProxyRetriever proxyRetriever = doc.getProxyRetriever();
			Context context = null;
			// An underscore after the first character splits the id. Example: "a1.x_s1.s2" looks
			// up "a1" and builds the context from steps "s1" and "s2". An id without such an
			// underscore uses the cache's current context.
			if (id.indexOf("_") > 0) {
				String contextSuffix = StringUtils.substringAfterLast(id, "_");
				id = StringUtils.substringBefore(id, "_");
				if (id.indexOf(".") > 0) {
					id = StringUtils.substringBefore(id, ".");
				}
				element = delegate.getById(id);
				if (element == null) {
					return null;
				}
				String[] stepIds = StringUtils.split(contextSuffix, ".");
				ContextStep[] steps = new ContextStep[stepIds.length];
				for (int i = 0; i < steps.length; i++) {
					steps[i] = new ContextStep(stepIds[i]);
				}
				context = doc.getContextProvider().provide(steps);
			} else {
				context = cache.getCurrentContext();
			}
			// A proxy is returned only for a real element with at least one possible context.
			// Anything else comes back as found.
			if (context != null
					&& element instanceof RealElement
					&& !((RealElement) element).getPossibleContexts()
							.isEmpty()) {
				return proxyRetriever.retrieveElement(
						(CommonElement) element, context);
			}
		}
		return element;
	}

	@Override
	public File getStyleDirectory(String styleName) {
		return delegate.getStyleDirectory(styleName);
	}

	@Override
	public File getUnitDirectory(String unitTypeName) {
		return delegate.getUnitDirectory(unitTypeName);
	}

	@Override
	public void reset() {
		delegate.reset();
	}
	
}
