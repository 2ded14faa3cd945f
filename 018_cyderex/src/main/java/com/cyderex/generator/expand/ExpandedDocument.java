/*
 * Holds a dom4j document whose elements can gain virtual content. updateReplacements asks each
 * replacer, keyed by QName, what a RealElement is replaced by, and turns each answer into a
 * PointerElement under the named parent. It records the replaced element as removed from its own
 * parent and stores both results on the parent's ExpansionSupport. Pointers whose target is itself
 * replaceable are resolved in further rounds until none remain. The document also carries the
 * expanded and followingPointers flags that its elements read, a ProxyRetriever, a ContextProvider
 * and a current context.
 */
package com.cyderex.generator.expand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;
import org.dom4j.tree.DefaultDocument;

class ExpandedDocument extends DefaultDocument implements ExpandDocument {

	private static final long serialVersionUID = 4167967986311798925L;

	private static final int PROXY_CACHE_SIZE = 20;

	private final Map<QName, ElementReplacer> replacers;

	private final Set<ExpandedElement> replaceTargets = new HashSet<ExpandedElement>();

	private final ProxyRetriever proxyRetriever;

	private boolean expanded = false;

	private boolean followingPointers = true;

	private ExpandDocumentFactory factory = null;

	private ContextProvider contextProvider = new ContextProvider();

	private Context currentContext;

	protected ExpandedDocument(Map<QName, ElementReplacer> replacers) {
		// The replacer map is copied, so later changes to the caller's map do not reach this
		// document.
		this.replacers = new HashMap<QName, ElementReplacer>(replacers);
		this.proxyRetriever = new ProxyRetriever(this, PROXY_CACHE_SIZE);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isFollowingPointers() {
		return followingPointers;
	}

	public void setFollowingPointers(boolean followingPointers) {
		this.followingPointers = followingPointers;
	}

	/**
	 * For an ExpandDocumentFactory, the factory is given the global DocumentFactory's XPath
	 * namespace map, and an empty map is first installed on the global instance if it has none.
	 * Any other factory is handed to dom4j but not kept here, so getDocumentFactory keeps its
	 * previous value, which starts as null.
	 */
	public void setDocumentFactory(DocumentFactory documentFactory) {
		super.setDocumentFactory(documentFactory);
		if (documentFactory instanceof ExpandDocumentFactory) {
			factory = (ExpandDocumentFactory) documentFactory;
			Map<?, ?> nsURIs = DocumentFactory.getInstance().getXPathNamespaceURIs();
			if (nsURIs == null) {
				nsURIs = new HashMap<String, String>();
				DocumentFactory.getInstance().setXPathNamespaceURIs(nsURIs);
			}
			factory.setXPathNamespaceURIs(nsURIs);
		}
	}

	@Override
	public ExpandDocumentFactory getDocumentFactory() {
		return factory;
	}

	public ProxyRetriever getProxyRetriever() {
		return proxyRetriever;
	}

	public ContextProvider getContextProvider() {
		return contextProvider;
	}

	/**
	 * Recomputes all virtual content from scratch and returns true when any parent's virtual
	 * content changed. The expanded flag is held false during the work, and the finally block
	 * restores its value from entry. Any exception is wrapped in a DocumentException.
	 */
	public boolean updateReplacements() throws DocumentException {
		boolean result;
		final boolean oldExpanded = expanded;
		try {
			expanded = false;
			// Undoes the previous run first: pointed elements drop their incoming pointers and
			// every earlier target loses its virtual content, so stale pointers are not carried
			// over.
			for (ExpandedElement replaceTarget : replaceTargets) {
				List<? extends Pointer> ptrs = replaceTarget
																							.getExpansionSupport().getAddedVirtualContent();
				if (ptrs != null) {
					for (Pointer ptr : ptrs) {
						((CommonElement)ptr.getPointedElement()).clearIncomingPointers();
					}
				}
				replaceTarget.getExpansionSupport().clearVirtualContent();
			}
			replaceTargets.clear();
			// With no replacers, the previous virtual content has been cleared and false is
			// returned.
			if (replacers.isEmpty()) {
				return false;
			}
			for (ElementReplacer replacer : replacers.values()) {
				replacer.reset();
			}
			final Set<Element> targets = new HashSet<Element>();
			final Map<Element, Set<Element>> targetRemoved = new HashMap<Element, Set<Element>>();
			final Map<Element, List<PointerElement>> targetAdded = new HashMap<Element, List<PointerElement>>();
			final Map<PointerElement, Element> unstablePointers = new HashMap<PointerElement, Element>();
			// Only RealElement nodes are offered to replacers. Results are gathered per parent, so
			// several replacements under the same parent combine.
			accept(new VisitorSupport() {
				@Override
				public void visit(Element el) {
					if (el instanceof RealElement) {
						doReplacements((RealElement) el, null, targets,
								targetRemoved, targetAdded,
								unstablePointers);
					}
				}
			});
			// resolve pointers whose targets are themselves replaced
			while (!unstablePointers.isEmpty()) {
				Map<PointerElement, Element> newUnstable = new HashMap<PointerElement, Element>();
				// Keeps only pointers whose target was recorded as removed from its parent.
				// Pointers to targets that stayed in place are stable and leave the set.
				for (Iterator<PointerElement> iter = unstablePointers.keySet().iterator(); iter
						.hasNext();) {
					PointerElement ptr = iter.next();
					Set<Element> removed = targetRemoved.get(ptr
							.getPointedElement().getParent());
					if (removed != null && removed.contains(ptr.getPointedElement())) {
						continue;
					}
					iter.remove();
				}
				for (Iterator<Map.Entry<PointerElement, Element>> iter = unstablePointers
						.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<PointerElement, Element> e = iter.next();
					PointerElement ptr = e.getKey();
					Element parent = e.getValue();
					// A clone of the replaced target is briefly attached to the pointer's parent,
					// so its own replacements are computed there with the pointer's context as
					// prefix. targetRemoved is null here, so the clone is not recorded as removed.
					// Instead, the pointer to it is taken out of the parent's added list, leaving
					// the clone's pointers in its place.
					RealElement temp = ptr.getPointedElement()
							.clone();
					parent.add(temp);
					doReplacements(temp, ptr.getContextSteps(), targets, null,
							targetAdded, newUnstable);
					parent.remove(temp);
					List<PointerElement> pointers = targetAdded.get(parent);
					pointers.remove(ptr);
					iter.remove();
				}

				// Pointers made in this round that again target a replaceable QName go to the next
				// round.
				unstablePointers.putAll(newUnstable);
			}

			boolean changed = false;
			for (Element target : targets) {
				Set<Element> removed = targetRemoved.get(target);
				List<PointerElement> added = targetAdded.get(target);
				// A parent with nothing removed and nothing added is skipped and gets no
				// ExpansionSupport.
				if ((removed == null || removed.isEmpty())
						&& (added == null || added.isEmpty())) {
					continue;
				}
				ExpandedElement expTarget = (ExpandedElement) target;
				expTarget.ensureExpansionSupport();
				boolean targetChanged = expTarget.getExpansionSupport()
						.setVirtualContent(removed, added);
				if (targetChanged) {
					changed = true;
					replaceTargets.add(expTarget);
				}
				// register as incoming pointers for the other end of replacements
				if (added != null) {
					for (PointerElement ptr : added) {
						ptr.getPointedElement().addIncomingPointer(ptr);
					}
				}
			}
			result = changed;
			expanded = true;
			// Replacers are reset before the visit and finished after a successful run. finish is
			// not reached when an exception is thrown.
			for (ElementReplacer replacer : replacers.values()) {
				replacer.finish();
			}
		} catch (Exception e) {
			throw new DocumentException("Error updating replacements", e);
		} finally {
			expanded = oldExpanded;
		}
		return result;
	}

	/**
	 * Asks the replacer for el's QName for its replacements and adds one pointer per replacement
	 * to targetAdded under that replacement's parent. A top-level call takes its context from the
	 * ContextProvider, while a nested call appends the local context to the given one. A pointer
	 * whose target QName has its own replacer is recorded as unstable. When targetRemoved is
	 * non-null, el is recorded as removed from its parent, unless it has no parent.
	 */
	private void doReplacements(RealElement el, Context context,
			Set<Element> targets, Map<Element, Set<Element>> targetRemoved,
			Map<Element, List<PointerElement>> targetAdded,
			Map<PointerElement, Element> unstablePointers) {
		ElementReplacer replacer = replacers.get(el.getQName());
		if (replacer == null) {
			return;
		}
		Collection<ElementReplacer.Replacement> repls = replacer.getReplacements(el);
		// An empty, non-null collection adds no pointers but still records el as removed below.
		if (repls == null) {
			return;
		}
		for (ElementReplacer.Replacement repl : repls) {
			List<PointerElement> list = targetAdded.get(repl.getParent());
			if (list == null) {
				targetAdded.put(repl.getParent(), list = new ArrayList<PointerElement>());
			}
			Context contextSteps;
			if (context != null) {
				contextSteps = context.concat(repl.getLocalContext());
			} else {
				contextSteps = contextProvider.provide(repl.getLocalContext());
			}
			PointerElement pointer = getDocumentFactory()
					.createPointer(repl.getParent(), repl.getTarget(), contextSteps);
			list.add(pointer);
			targets.add(repl.getParent());
			if (replacers.containsKey(repl.getTarget().getQName())) {
				unstablePointers.put(pointer, repl.getParent());
			}
		}
		if (targetRemoved != null) {
			Element elParent = el.getParent();
			if (elParent != null) {
				Set<Element> removedSet = targetRemoved.get(elParent);
				if (removedSet == null) {
					targetRemoved.put(elParent, removedSet = new HashSet<Element>());
				}
				removedSet.add(el);
				targets.add(elParent);
			}
		}
	}
	
	/**
	 * Builds a debug dump: a header with the class name and both flags, then the element tree
	 * wrapped in pre tags.
	 */
	public final String inspect() {
		return getClass().getName() + " - expanded=" + expanded
				+ ", followingPointers=" + followingPointers
				+ SystemUtils.LINE_SEPARATOR
				+ inspect((ExpandElement) getRootElement());
	}

	private final String inspect(ExpandElement e) {
		StringBuffer sb = new StringBuffer("<pre>");
		appendInspectString(sb, e, 0);
		sb.append("</pre>");
		return sb.toString();
	}

	/**
	 * Writes one line per element, indented two spaces per depth level. Each line shows the class
	 * simple name without its Element suffix, the element's context and the start tag with each
	 * attribute's class and value, with angle brackets escaped as entities. Pointer children are
	 * printed with toString and are not descended into.
	 */
	private static void appendInspectString(
			StringBuffer sb, ExpandElement element, int depth) {
		sb.append(StringUtils.repeat("  ", depth));
		if (element != null) {
			sb.append("<span style=\"color: orange\">[")
					.append(
							StringUtils.removeEnd(element.getClass()
									.getSimpleName(), "Element")).append(
							"]</span> - ");
			sb.append("<span style=\"color: blue\">");
			sb.append(element.getContext().toString());
			sb.append("</span> - ");
			sb.append("&lt;").append(element.getQualifiedName());
			for (Attribute a : (List<Attribute>) element.attributes()) {
				sb.append(" ");
				sb.append("<span style=\"color: orange\">[")
						.append(
								StringUtils.removeEnd(a.getClass()
										.getSimpleName(), "Attribute")).append(
								"]</span>");
				sb.append(" ").append(a.getName()).append("=\"").append(
						a.getValue()).append('\"');
			}
			sb.append("&gt;");
		} else {
			sb.append("null");
		}
		sb.append(SystemUtils.LINE_SEPARATOR);
		if (element != null) {
			for (Element e : (List<Element>) element.elements()) {
				assert checkParent(e, element) : "Inconsistent parent";
				if (e instanceof PointerElement) {
					sb.append(StringUtils.repeat("  ", depth + 1));
					sb.append(e.toString());
					sb.append(SystemUtils.LINE_SEPARATOR);
				} else {
					appendInspectString(sb, (ExpandElement) e, depth + 1);
				}
			}
		}
	}

	/**
	 * For a virtual parent, identity is not compared: the child's parent counts as the same one
	 * when it wraps the same real element with an equal context.
	 */
	private static boolean checkParent(Element element, Element parent) {
		if (parent instanceof VirtualElement) {
			VirtualElement vElementParent = (VirtualElement) element.getParent();
			VirtualElement vParent = (VirtualElement) parent;
			if (vElementParent.getRealElement() == vParent.getRealElement()
					&& ObjectUtils.equals(
							vElementParent.getContext(), vParent.getContext())) {
				return true;
			}
			return false;
		} else if (element.getParent() == parent) {
			return true;
		}
		return false;
	}

	/**
	 * Plain holder; nothing in this class reads it.
	 */
	public void setCurrentContext(Context context) {
		this.currentContext = context;
	}

	public Context getCurrentContext() {
		return currentContext;
	}
}
