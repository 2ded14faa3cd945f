package com.cyderex.generator.expand;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentFactory;
import org.dom4j.Node;

/**
 * A proxy element used to represent the entry point to a 
 * pointed (root) element. It is created based on a {@link CommonElement}
 * (acting as the delegate element), with a specified parent. 
 * The parent defines the context of the root element (which in turn
 * applies to its children).<br>
 * The apparent parent of a proxy root can be:
 * <ul>
 * <li>A {@link CommonElement}: in this case, in order to complete
 *     the proxy root construction, a possibly recursive search for a
 *     real element/context has to be performed by the caller.</li>
 * <li>A {@link ProxyElement}: it is the preferred way to specify a parent,
 *     but the problem is that the parent itself might have to be created
 *     beforehand by means of a search.</li>  
 * </ul>
 */
class ProxyRoot extends ProxyElement {
	private static final long serialVersionUID = -2879688803984395050L;
	/** The apparent parent element */
	private final ExpandElement apparentParent;
	/** The relative context steps of the root element */
	private final Context contextSteps;
	/** The absolute context of the root element */
	private Context context = null;
	
	/**
	 * Creates a new proxy root based on the specified delegate element,
	 * apparent parent, augmenters and context.<br>
	 * This form is typically used when a search has to be performed 
	 * in order to establish the parent.
	 * @param delegate
	 * @param apparentParent
	 * @param augmenters
	 * @param contextSteps
	 */
	public ProxyRoot(CommonElement delegate, CommonElement apparentParent, ElementAugmenter[] augmenters, Context contextSteps) {
		// No parent proxy root is set, so getContext falls back to contextSteps alone, or to an
		// empty context.
		super(delegate, null, augmenters);
		this.apparentParent = apparentParent;
		this.contextSteps = contextSteps;
	}
	
	/**
	 * Creates a new proxy root based on the specified delegate element,
	 * apparent parent, augmenters and context.<br>
	 * This is the preferred way to create a proxy root, since it avoids 
	 * recursive searches.
	 * @param delegate
	 * @param apparentParent
	 * @param augmenters
	 * @param contextSteps
	 */
	public ProxyRoot(CommonElement delegate, ProxyElement apparentParent, ElementAugmenter[] augmenters, Context contextSteps) {
		// The parent's content proxy root becomes this root's proxy root, so getContext chains
		// onto the parent's context. A null parent throws here.
		super(delegate, apparentParent.getContentProxyRoot(), augmenters);
		this.apparentParent = apparentParent;
		this.contextSteps = contextSteps;
	}
	
	@Override
	public DocumentFactory getDocumentFactory() {
		// Once materialized, nodes are created by the ghost factory instead of the inherited one.
		if(materialized) return getExpandFactory().getGhostFactory();
		return super.getDocumentFactory();
	}
	
	@Override
	protected ExpandElement interceptParentBranch() {
		/* Always return the apparent parent, even after materialization */
		return apparentParent;
	}
	
	@Override
	protected ProxyRoot getContentProxyRoot() {
		return this;
	}
	
	@Override
	public ContextStep getLocalContext() {
		return contextSteps != null ? contextSteps.last() : null;
	}
	
	@Override
	public Context getContext() {
		// The absolute context is computed on first use and kept, so later changes up the chain
		// are not reflected.
		if(context == null) {
			ProxyRoot root = getProxyRoot();
			Context c;
			if(root != null) {
				// E.g. a parent root context [a] and steps [b,c] give [a,b,c].
				c = root.getContext().concat(contextSteps);
			} else if(contextSteps != null) {
				c = contextSteps;
			} else {
				c = getDocument().getContextProvider().provideEmpty();
			}
			context = c;
		}
		return context;
	}
	
	protected Context getContextSteps() {
		return contextSteps;
	}

	@Override
	public Pointer getParentPointer() {
		// The assertion runs only with assertions enabled. Otherwise any other parent type reaches
		// the cast below.
		assert apparentParent instanceof CommonElement 
				|| apparentParent instanceof ProxyElement :
					"Invalid apparent parent";
		if(apparentParent instanceof CommonElement) {
			return new PointerData((CommonElement)apparentParent, delegate, contextSteps);
		} else {
			return new PointerData(((ProxyElement)apparentParent).delegate, 
					delegate, contextSteps);
		}
	}

	@Override
	protected List<Attribute> interceptAttributeList(int size) {
		// After materialization, attributes and content are read from the copy rather than from
		// the proxy lists.
		if(materialized) {
			return materializedElement.attributes();
		}
		return super.interceptAttributeList(size);
	}
	
	@Override
	protected List<Node> interceptContentList(int size) {
		if(materialized) {
			return materializedElement.content();
		}
		return super.interceptContentList(size);
	}
	
	@Override
	public void materialize() {
		if(materialized) throw new IllegalStateException("Element is already materialized");
		if(materializedElement == null) {
			materializedElement = createCopy();
			// The copy is parented on the apparent parent so navigating upward from it matches the
			// proxy.
			materializedElement.setParent(apparentParent);
		}
		materialized = true;
	}
	
	@Override
	public void dematerialize() {
		if(!materialized) throw new IllegalStateException("Element is not materialized");
		// The copy is detached before being dropped, and the next materialize builds a new one.
		materializedElement.setParent(null);
		materializedElement = null;
		materialized = false;
	}
}
