/*
 * Base for expanders that replace real elements: for a given real element, subclasses return a
 * list of Replacement records, each naming a target element, the parent it belongs under and an
 * optional local context step. The constructors refuse a null name set, so a replacer always
 * targets specific elements.
 */
package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public abstract class ElementReplacer extends AbstractElementExpander {

	protected static final class Replacement {
		
		private final CommonElement target;
		private final ContextStep localContext;
		private final CommonElement parent;
		
		private Replacement(CommonElement parent, CommonElement target, ContextStep localContext) {
			this.parent = parent;
			this.target = target;
			this.localContext = localContext;
		}

		public CommonElement getParent() {
			return parent;
		}
		
		public CommonElement getTarget() {
			return target;
		}
		
		public ContextStep getLocalContext() {
			return localContext;
		}
		
	}
	
	protected ElementReplacer(String names) {
		super(names);
		if(names == null)
			throw new IllegalArgumentException("Can't replace all elements");
	}

	protected ElementReplacer(QName qname) {
		super(qname);
		if(qname == null)
			throw new IllegalArgumentException("Can't replace all elements");
	}
	
	protected ElementReplacer(QName[] qnames) {
		super(qnames);
		if(qnames == null)
			throw new IllegalArgumentException("Can't replace all elements");
	}
	
	public final List<Replacement> getReplacements(RealElement el) {
		return provideReplacements(el);
	}
	
	/**
	 * The default returns null for every element.
	 */
	protected List<Replacement> provideReplacements(RealElement el) {
		return null;
	}

	protected void reset() { }
	
	protected void finish() { }
	
	/**
	 * A null parent or target gives null; both must be CommonElement instances or it throws, and
	 * localContext is kept even when null.
	 */
	protected final Replacement makeReplacement(Element target, ContextStep localContext, Element parent) {
		if(parent == null || target == null)
			return null;
		if(parent instanceof CommonElement && target instanceof CommonElement) {
			return new Replacement((CommonElement)parent, (CommonElement)target, localContext);
		} else {
			throw new RuntimeException("Replacement elements must have a real element as target and be children of real element");
		}
	}
	
}
