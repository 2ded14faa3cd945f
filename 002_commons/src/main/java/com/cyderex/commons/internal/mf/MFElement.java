/*
 * Wraps a dom4j element as a model element and provides XPath queries, tree navigation,
 * index-aware edits and XML output on top of it. Each DOM element is bound to one model object,
 * which is cached in the element's data slot by bind(), so every query converts DOM nodes back to
 * model elements through that cache. Edits such as adding or removing a child or changing an
 * attribute keep the root element's id, qualified-name and key indexes in step. The base versions
 * of those index methods throw, so the root element's class must override them. The nested jaxen
 * functions read those same indexes during XPath evaluation, reaching the root model object
 * through the document root's data slot.
 */
package com.cyderex.commons.internal.mf;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.FastElement;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.dom.FastAttributeXPath;
import com.cyderex.commons.internal.mf.dom.FastElementXPath;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFWriterFilter;
import com.cyderex.commons.mf.MFCoordinates;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.SimpleVariableContext;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.StringFunction;

public abstract class MFElement implements IMFElement {
    /**
     * Shared by all subclasses; used here to warn when an index lookup is made on an element that
     * has no document.
     */
    protected static final Log LOG = LogFactory
            .getLog(MFElement.class);

    /**
     * The wrapped DOM node, fixed for the life of this object; the nested XPath functions and the
     * edit methods read it directly from other instances.
     */
    private final Element elem;

    /**
     * Key into MFRegistry for this model's converter, factory, namespaces and XPath function
     * context.
     */
    private final String modelId;
    /**
     * Cache pair for getIdXPath(): the id the cached path was built from, and that path; both are
     * cleared when the element's current id differs from the cached one.
     */
    private String lastIdUsedToComputeIdXPath;
    private String lastComputedIdXPath;

    public MFElement(Element elem, String modelId) {
        this.elem = elem;
        this.modelId = modelId;
    }

    /**
     * Asks the model's converter, if one is registered, to vet a change; with no converter the
     * call is a no-op. Callers run it in finally blocks, after the DOM has already been changed.
     */
    private void checkModifyAccess() {
        IMFModelConverter modelConverter = MFRegistry.getModelConverter(modelId);
        if (modelConverter == null) {
            return;
        }
        modelConverter.checkModifyAccess(this);
    }

    
    final public Document getDOMDocument() {
        return elem.getDocument();
    }

    
    final public Element getDOMElement() {
        return elem;
    }
    
    final public QName getQName() {
        return elem.getQName();
    }

    /**
     * @return the QName of the given (possibly prefixed) name in the namespaces of the model
     */
    protected static final QName getQName(String name, String modelId) {
        return MFElementHelper.getQName(name, modelId);
    }

    final public String getQualifiedName() {
        QName qName = getQName();
        return qName.getQualifiedName();
    }

    /**
     * Per-subclass store of compiled XPath objects keyed by expression text; createXPath() only
     * reads and fills it for calls with no variables.
     */
    protected abstract Map<String, XPath> getXPathCache();

    /**
     * Ordering rule used by getInsertRefChild(); returning false here means a new child is always
     * appended at the end unless a subclass overrides it.
     */
    protected boolean isChildInsertableBefore(QName childQName, QName existingChildQName) {
        return false;
    }
    
    final public String getModelId() {
        return modelId;
    }
        

    /**
     * Builds the shortest address for this element: id('x') if it has its own id, else
     * id('anc')/path relative to the closest ancestor with an id, else the full unique path. For
     * ancestor id sec and relative path p of length m, the array holds 7 + 3 + m chars and reads
     * id('sec')/p.
     */
    final public String getXPath() {
        // Try to get element xpath with its ID (id(...)) if element has his own ID
        String idXPath = getIdXPath();
        if (!Strings.isNullOrEmpty(idXPath)) {
            return idXPath;
        }
        // If element does not have its own ID, try to get ID (id(...)) from his closest ancestor that has an ID 
        MFElement ancestor = (MFElement) getClosestAncestorWithId(this);
        // Either no ancestor has an id, or the climb reached the root element, whose id is never
        // used as an anchor.
        if (ancestor == null) {
            return getUniquePath(this);
        }
        String ancestorId = ancestor.getDOMElement().attributeValue("id");
        String uniquePath = getUniquePath(ancestor);
        char[] ancestorIdChars = ancestorId.toCharArray();
        int ancestorIdCharsLength = ancestorIdChars.length;
        char[] uniquePathChars = uniquePath.toCharArray();
        int uniquePathCharsLength = uniquePathChars.length;
        // Seven fixed characters: the four of id(' plus the closing ' and ) plus the separating
        // slash.
        char[] chars = new char[7 + ancestorIdCharsLength + uniquePathCharsLength];
        chars[0] = 'i';
        chars[1] = 'd';
        chars[2] = '(';
        chars[3] = '\'';
        System.arraycopy(ancestorIdChars, 0, chars, 4, ancestorIdCharsLength);
        chars[4 + ancestorIdCharsLength] = '\'';
        chars[5 + ancestorIdCharsLength] = ')';
        int index = 6 + ancestorIdCharsLength;
        chars[index] = '/';
        System.arraycopy(uniquePathChars, 0, chars, index + 1, uniquePathCharsLength);
        return new String(chars);
    }

     /**
      * Returns null when the element has no id or an empty id. Otherwise it returns id('value')
      * and caches it, so repeated calls with an unchanged id reuse the same String.
      */
     private String getIdXPath() {
        String id = getDOMElement().attributeValue("id");
        if (Strings.isNullOrEmpty(id)) {
            return null;
        }
        // The id attribute may have been changed since the last call, so a cached path built from
        // an old id is dropped here.
        if (lastComputedIdXPath != null && !id.equals(lastIdUsedToComputeIdXPath)) {
            lastIdUsedToComputeIdXPath = null;
            lastComputedIdXPath = null;
        }
        if (lastComputedIdXPath == null) {
            lastIdUsedToComputeIdXPath = id;
            char[] idChars = id.toCharArray();
            int idLength = idChars.length;
            // Six fixed characters wrap the id; for id n7 the array has 8 chars and the result is
            // id('n7').
            char[] chars = new char[6 + idLength];
            chars[0] = 'i';
            chars[1] = 'd';
            chars[2] = '(';
            chars[3] = '\'';
            chars[4 + idLength] = '\'';
            chars[5 + idLength] = ')';
            System.arraycopy(idChars, 0, chars, 4, idLength);
            lastComputedIdXPath = new String(chars);
        }
        return lastComputedIdXPath;
    }

   /**
    * Walks up from the element's parent and returns the first one with a non-empty id attribute.
    * It stops with null as soon as it reaches an IMFRootElement, so the root is never returned
    * even if it has an id.
    */
   private static final IMFElement getClosestAncestorWithId(
            IMFElement startingElem) {
        if (startingElem == null) {
            return null;
        }
        IMFElement parent = startingElem.getParentElement();
        while (parent != null) {
            if (parent instanceof IMFRootElement) {
                return null;
            }
            String id = ((MFElement) parent).getDOMElement().attributeValue(
                    "id");
            if (!Strings.isNullOrEmpty(id)) {
                return parent;
            }
            parent = parent.getParentElement();
        }
        return null;
    }

    /**
     * Binds the document's root DOM element; returns null for an element not yet attached to a
     * document.
     */
    final public IMFRootElement getRootElement() {
        Document doc = elem.getDocument();
        if (doc != null) {
            return (IMFRootElement) bind(doc.getRootElement());
        } else {
            return null;
        }
    }

    final public IMFElement getParentElement() {
        return bind(elem.getParent());
    }

    /**
     * Climbs DOM parents while the current node has MFCoordinates and a parent, stopping at the
     * first node without coordinates or at the top, then returns that node's getXPath().
     */
    public String getRootXPath() {
        Element root = elem;
        while (root.getParent() != null && MFCoordinates.of(root) != null) {
            root = root.getParent();
        }
        return root == elem ? getXPath() : bind(root).getXPath();
    }

    /**
     * Skips any chain of IBag parents, returning the first ancestor that is not a bag, or null.
     */
    final public IMFElement getParentElementLogically() {
        IMFElement parent = getParentElement();
        while (parent instanceof IBag) {
            parent = parent.getParentElement();
        }
        return parent;
    }

    /**
     * Scans the parent's element list after this element and returns the first sibling that bind()
     * can turn into a model element; siblings with no model counterpart are skipped.
     */
    final public IMFElement getNextSiblingElement() {
        Element parentElem = elem.getParent();
        List<?> elements = parentElem.elements();
        int maxIndex = elements.size() -1;
        int index = elements.indexOf(elem);
        if (index < 0 || index > maxIndex) {
            return null;
        }
        for (int i = index + 1; i <= maxIndex; i++) {
            IMFElement sibling = bind((Element) elements.get(i));
            if (sibling != null) {
                return sibling;
            }
        }
        return null;
    }

    final public <T extends IMFElement> List<T> selectElements(
            String xpathExpr) {
        return selectElements(xpathExpr, null);
    }

    @SuppressWarnings("unchecked")
    final public <T extends IMFElement> List<T> selectElements(
            String xpathExpr, Map<String, Object> vars) {
        // Optimize all child elements "//*" XPath specification
        if (xpathExpr.equals("//*")) {
            // The fast path returns the bound root first, then its descendants depth-first in
            // document order.
            List<T> modelElements = new ArrayList<T>();
            Document doc = elem.getDocument();
            if (doc != null) {
                Element root = doc.getRootElement();
                if (root != null) {
                    IMFElement modelRootElem = bind(root);
                    if (modelRootElem != null) {
                        modelElements.add((T) modelRootElem);
                    }
                    getChildElements(root, modelElements);
                    return modelElements;
                }
            }
        }
        // Optimize all child elements ".//*" XPath specification
        if (xpathExpr.equals(".//*")) {
            List<T> modelElements = new ArrayList<T>();
            getChildElements(elem, modelElements);
            return modelElements;
        }
        XPath xpath = createXPath(xpathExpr, vars);
        // Results that are not elements, such as attributes or text, are dropped, as are elements
        // that bind() cannot wrap.
        List<?> nodes = xpath.selectNodes(elem);
        List<T> modelElements = new ArrayList<T>(nodes.size());
        for (int i = 0, n = nodes.size(); i < n; i++) {
            if (nodes.get(i) instanceof Element) {
                Element elem = (Element) nodes.get(i);
                IMFElement modelElem = bind(elem);
                if (modelElem != null) {
                    modelElements.add((T) modelElem);
                }
            }
        }
        return modelElements;
    }

    @SuppressWarnings("unchecked")
    final public <T extends IMFElement> List<T> selectElements2(
            String xpathExpr, Object... vars) {
        Map<String, Object> varMap = new HashMap<String, Object>();
        for (int i = 0; i < vars.length; i++) {
            varMap.put("p" + Integer.toString(i), vars[i]);
        }
        return (List<T>) selectElements(xpathExpr, varMap);
    }

    /**
     * Depth-first walk in document order. It only descends into a child that binds to a model
     * element, so everything under an element with no model counterpart is left out of the result.
     */
    private <T extends IMFElement> void getChildElements(Element elem, List<T> modelElements) {
        for (Iterator<?> i = elem.content().iterator(); i.hasNext();) {
        	Object obj = i.next();
        	if(obj instanceof Element)
        	{
        		Element subElem = (Element)obj;
	    		IMFElement modelElem = bind(subElem);
	    		if (modelElem != null) {	    			
	    			modelElements.add((T) modelElem);
                    getChildElements((Element)obj, modelElements);
	    		}
        	}
        }    		    	
    }

    @SuppressWarnings("unchecked")
    final public <T extends IMFElement> T selectSingleElement(String xpathExpr) {
        return (T) selectSingleElement(xpathExpr, null);
    }

    @SuppressWarnings("unchecked")
    final public <T extends IMFElement> T selectSingleElement(String xpathExpr,
            Map<String, Object> vars) {
        XPath xpath = createXPath(xpathExpr, vars);
        // Takes the first node that matches; returns null if that node is not an element, even
        // when later matches are.
        Node node = xpath.selectSingleNode(elem);
        if (node instanceof Element) {
            Element elem = (Element) node;
            return (T) bind(elem);
        } else {
            return null;
        }
    }

    final public IMFElement selectSingleElement2(String xpathExpr,
            Object... vars) {
        Map<String, Object> varMap = new HashMap<String, Object>();
        for (int i = 0; i < vars.length; i++) {
            varMap.put("p" + Integer.toString(i), vars[i]);
        }
        return selectSingleElement(xpathExpr, varMap);
    }

    final public boolean booleanValueOf(String xpathExpr,
            Map<String, Object> vars) {
        XPath xpath = createXPath(xpathExpr, vars);
        List<?> nodes = xpath.selectNodes(elem);
        // The node list is converted with jaxen's boolean() rules, so a non-empty list gives true
        // and an empty one false.
        return BooleanFunction.evaluate(nodes, null);
    }

    final public boolean booleanValueOf(String xpathExpr) {
        return booleanValueOf(xpathExpr, null);
    }

    final public String valueOf(String xpathExpr, Map<String, Object> vars) {
        XPath xpath = createXPath(xpathExpr, vars);
        return xpath.valueOf(elem);
    }

    final public String valueOf2(String xpathExpr, Object... vars) {
        Map<String, Object> varMap = new HashMap<String, Object>();
        for (int i = 0; i < vars.length; i++) {
            varMap.put("p" + Integer.toString(i), vars[i]);
        }
        return valueOf(xpathExpr, varMap);
    }

    final public String valueOf(String xpathExpr) {
        return valueOf(xpathExpr, null);
    }

    /**
     * An empty string result, as when the expression selects nothing, gives null rather than a
     * lookup failure. A non-empty name is loaded with Class.forName, using this class's loader.
     */
    final public Class<?> classValueOf(String xpathExpr,
            Map<String, Object> vars) throws ClassNotFoundException {
        String className = valueOf(xpathExpr, vars);
        if ("".equals(className)) {
            return null;
        }

        return Class.forName(className);
    }

    final public Class<?> classValueOf(String xpathExpr)
            throws ClassNotFoundException {
        return classValueOf(xpathExpr, null);
    }

    /**
     * Splits the string value on any character in delim; duplicates collapse and order is lost.
     * For example "a b a" with delim " " gives {a, b}, and an empty value gives an empty set.
     */
    final public Set<String> tokenizedValueOf(String xpathExpr,
            Map<String, Object> vars, String delim) {
        String s = valueOf(xpathExpr, vars);
        StringTokenizer st = new StringTokenizer(s, delim);
        Set<String> tokens = new HashSet<String>();
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }
        return tokens;
    }

    final public Set<String> tokenizedValueOf(String xpathExpr, String delim) {
        return tokenizedValueOf(xpathExpr, null, delim);
    }

    final public Number numberValueOf(String xpathExpr,
            Map<String, Object> vars) {
        XPath xpath = createXPath(xpathExpr, vars);
        return xpath.numberValueOf(elem);
    }

    final public Number numberValueOf(String xpathExpr) {
        return numberValueOf(xpathExpr, null);
    }

    
    final public String getText() {
        return elem.getText();
    }

    
    /**
     * Delegates to the root element's id lookup; null when the element is detached.
     */
    public IMFElement getElementById(String id) {
        IMFRootElement root = getRootElement();
        if (root == null) {
            return null;
        }
        return root.getElementById(id);
    }

    /**
     * Detached elements get an immutable empty set; otherwise the root's set is returned, cast
     * through Set<?> to the caller's element type.
     */
    @SuppressWarnings("unchecked")
    public <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
        IMFRootElement root = getRootElement();
        if (root == null) {
            LOG.warn("Calling getElementsByQualifiedName() on a detached element will always return an empty set");
            return Collections.emptySet();
        }
        // The root answers from its qualified-name index.
        return (Set<T>) (Set<?>) root.getElementsByQName(qualifiedName);
    }
    
    
    protected List<IMFElement> getElementsByQualifiedNames(String qnames) {
        throw new UnsupportedOperationException(
                "getElementsByQualifiedNames() is available on root elements only");
    }    

    
    /**
     * When detached this returns null, not an empty list.
     */
    public List<IMFElement> getElementsByKey(String name, String value) {
        IMFRootElement root = getRootElement();
        if (root == null) {
            LOG.warn("Calling getElementsByKey() on a detached element will always return an empty set");
            return null;
        }
        return root.getElementsByKey(name, value);
    }    
    
    
    /**
     * This and the register and unregister methods below are index operations. The base versions
     * throw, and the edit methods always call them on the root, so the root element's class must
     * override every one of them.
     */
    public List<IMFElement> getElementsById(String ids) {
        throw new UnsupportedOperationException(
                "getElementsById() is available on root elements only");
    }

    protected void registerId(Element elem) {
        throw new UnsupportedOperationException(
                "registerId() is available on root elements only");
    }

    protected void registerIds(Element elem) {
        throw new UnsupportedOperationException(
                "registerIds() is available on root elements only");
    }

    protected void unregisterId(Element elem) {
        throw new UnsupportedOperationException(
                "unregisterId() is available on root elements only");
    }

    protected void unregisterIds(Element elem) {
        throw new UnsupportedOperationException(
                "unregisterIds() is available on root elements only");
    }

    protected void registerQName(Element elem) {
        throw new UnsupportedOperationException(
                "registerQName() is available on root elements only");
    }

    protected void registerQNames(Element elem) {
        throw new UnsupportedOperationException(
                "registerQNames() is available on root elements only");
    }

    protected void registerKeys(Element elem) {
        throw new UnsupportedOperationException(
                "registerKeys() is available on root elements only");
    }    
    
    protected void unregisterQName(Element elem) {
        throw new UnsupportedOperationException(
                "unregisterQName() is available on root elements only");
    }

    protected void unregisterQNames(Element elem) {
        throw new UnsupportedOperationException(
                "unregisterQNames() is available on root elements only");
    }

    protected void unregisterKeys(Element elem) {
        throw new UnsupportedOperationException(
                "unregisterKeys() is available on root elements only");
    }    

    
    /**
     * Overridden on the root to tell doSetAttribute() whether changing the named attribute on elem
     * changes any key index entry.
     */
    protected boolean affectKeys(String attributeQName, Element elem) {
        throw new UnsupportedOperationException(
                "affectKeys() is available on root elements only");
    }    
    
    /**
     * Delegates to dom4j for the path from the given ancestor's DOM element down to this one; the
     * argument must be an MFElement.
     */
    final public String getUniquePath(IMFElement ancestor) {
        return elem.getUniquePath(((MFElement) ancestor).elem);
    }

    /**
     * Scans children from last to first for the trailing run whose names isChildInsertableBefore()
     * accepts. It returns the earliest bound child of that run, which is the child the new one
     * should go before. For children [a, b, c, c] and a rule that puts b before c only, the scan
     * accepts c and c, stops at b, and returns the first c. It returns null, meaning append, when
     * the last child is not accepted.
     */
    final public IMFElement getInsertRefChild(IMFElement newChild) {
        Element newDOMElem = ((MFElement) newChild).elem;
        QName newQName = newDOMElem.getQName();
        int n = elem.nodeCount();
        IMFElement sibling = null;
        for (int i = n - 1; i >= 0; i--) {
            Node node = elem.node(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element existingChild = (Element) node;
            QName existingQName = existingChild.getQName();
            if (isChildInsertableBefore(newQName, existingQName)) {
                if (bind(existingChild) != null) {
                    sibling = bind(existingChild);
                }
            } else {
                break;
            }
        }
        return sibling;
    }

    
    /**
     * Removes the child's subtree from the root's qualified-name, key and id indexes before
     * detaching it from the DOM. The modify-access check runs in finally, so it also runs if
     * removal throws.
     */
    final public void removeChild(IMFElement child) {
        try {
            Element childElem = ((MFElement) child).elem;
            IMFRootElement root = getRootElement();
            // Skipped for a detached parent, which has no indexes to update.
            if (root != null) {
                ((MFElement) root).unregisterQNames(childElem);
                ((MFElement) root).unregisterKeys(childElem);
                ((MFElement) root).unregisterIds(childElem);
            }
            elem.remove(childElem);
        } finally {
            checkModifyAccess();
        }
    }

    /**
     * Inserts before refModelElem, or appends when there is no reference or it is not a direct
     * child (indexOf gives -1). It then registers the new subtree in the root's indexes. The new
     * element must wrap a FastElement-compatible parent; both the new element and this one pass
     * the access check afterwards, even on failure.
     */
    final public void addChild(IMFElement newModelElem, IMFElement refModelElem) {
        try {
            Element newElem = ((MFElement) newModelElem).elem;
            Element refElem = null;
            if (refModelElem != null) {
                refElem = ((MFElement) refModelElem).elem;
            }

            if (refElem == null) {
                ((FastElement) elem).add(newElem);
            } else {
                // dom4j's indexOf counts all content nodes, text included, which matches the index
                // that the positional add below expects.
                int index = elem.indexOf(refElem);
                if (index == -1) {
                    ((FastElement) elem).add(newElem);
                } else {
                    ((FastElement) elem).add(index, newElem);
                }
            }

            // Registration happens after insertion, so the new subtree already belongs to the
            // document whose root is updated; a detached parent registers nothing.
            IMFRootElement root = getRootElement();
            if (root != null) {
                ((MFElement) root).registerQNames(newElem);
                ((MFElement) root).registerKeys(newElem);
                ((MFElement) root).registerIds(newElem);
            }
        } finally {
            ((MFElement) newModelElem).checkModifyAccess();
            checkModifyAccess();
        }
    }

    /**
     * Same as addChild() but inserts at index + 1, directly after the reference node.
     */
    final public void addChildAfter(IMFElement newModelElem,
            IMFElement refModelElem) {
        try {
            Element newElem = ((MFElement) newModelElem).elem;
            Element refElem = null;
            if (refModelElem != null) {
                refElem = ((MFElement) refModelElem).elem;
            }

            if (refElem == null) {
                ((FastElement) elem).add(newElem);
            } else {
                int index = elem.indexOf(refElem);
                if (index == -1) {
                    ((FastElement) elem).add(newElem);
                } else {
                    ((FastElement) elem).add(index + 1, newElem);
                }
            }

            IMFRootElement root = getRootElement();
            if (root != null) {
                ((MFElement) root).registerQNames(newElem);
                ((MFElement) root).registerKeys(newElem);
                ((MFElement) root).registerIds(newElem);
            }
        } finally {
            ((MFElement) newModelElem).checkModifyAccess();
            checkModifyAccess();
        }
    }

    /**
     * No update strategy by default; subclasses return one to take part in model updates.
     */
    public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy() {
        return null;
    }
    
    public IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
        return null;
    }

    /**
     * Returns false and changes nothing when the new value equals the current one, treating an
     * empty string and an absent attribute as the same. For example, setting "" on an element with
     * no such attribute is not a change.
     */
    final private boolean doSetAttribute(String qname, String value) {
        if ("".equals(value)) {
            value = null;
        }
        QName attributeQName;
        // The xml: prefix is bound to the XML namespace directly instead of through the model's
        // namespace table.
        if (qname.startsWith("xml:")) {
            attributeQName = DocumentHelper.createQName(qname.substring(4),
                    Namespace.XML_NAMESPACE);
        } else {
            attributeQName = MFElementHelper.getQName(qname, modelId);
        }
        String currentValue = elem.attributeValue(attributeQName);
        if ("".equals(currentValue)) {
            currentValue = null;
        }
        // The reference check covers the case where both values are null.
        if ((currentValue == value)
                || ((currentValue != null) && (value != null) && currentValue
                        .equals(value))) {
            return false;
        }
        IMFRootElement root = getRootElement();
        // The raw name is compared, so only the unprefixed name "id" updates the id index.
        boolean idChanged = (root != null) && "id".equals(qname);
        if (idChanged) {
            ((MFElement) root).unregisterId(elem);
        }
        // The root is asked before the change, so the old key entries can be removed while the old
        // value is still on the element.
        boolean affectKeys = (root != null) && ((MFElement) root).affectKeys(qname, elem); 
        if (affectKeys) {
            ((MFElement) root).unregisterKeys(elem);            
        }
        // A null value, including one turned from an empty string, makes dom4j remove the
        // attribute.
        elem.addAttribute(attributeQName, value);
        if (affectKeys) {
            ((MFElement) root).registerKeys(elem);
        }        
        // Re-registers the id after the new value is in place, pairing the unregisterId above.
        if (idChanged) {
            ((MFElement) root).registerId(elem);
        }
        return true;
    }

    /**
     * changed stays false if doSetAttribute() throws, so the access check only runs after a real
     * change has been made.
     */
    final public boolean setAttribute(String qname, String value) {
        boolean changed = false;
        try {
            changed = doSetAttribute(qname, value);
        } finally {
            if (changed) {
                checkModifyAccess();
            }
        }
        return changed;
    }

    final public void setText(String text) {
        elem.setText(text);
    }

    /**
     * A null object becomes a null value, which removes the attribute.
     */
    final public void setAttribute(String qname, Object value) {
        setAttribute(qname, value != null ? value.toString() : null);
    }

    /**
     * These overloads store the Java string form, for example true as "true", 3 as "3" and 1.5f as
     * "1.5".
     */
    final public void setAttribute(String qname, boolean value) {
        setAttribute(qname, String.valueOf(value));
    }

    final public void setAttribute(String qname, int value) {
        setAttribute(qname, String.valueOf(value));
    }

    final public void setAttribute(String qname, long value) {
        setAttribute(qname, String.valueOf(value));
    }

    final public void setAttribute(String qname, float value) {
        setAttribute(qname, String.valueOf(value));
    }

    final public void setAttribute(String qname, double value) {
        setAttribute(qname, String.valueOf(value));
    }

    final public void setPCDATAText(String value) {
        elem.setText(value);
    }

    /**
     * Without variables, an expression is compiled once and kept in the subclass cache, trying the
     * fast attribute form, then the fast element form, then a full dom4j XPath. With variables, a
     * new XPath with its own variable context is built on every call and never cached, since the
     * bound values differ per call.
     */
    private final XPath createXPath(String expression, Map<String, Object> vars) {
        XPath xpath = null;
        if (vars == null || vars.isEmpty()) {
            xpath = getXPathCache().get(expression);
            if (xpath == null) {
                xpath = createFastXPath(expression, MFRegistry.getNamespaceURIs(modelId));
                // Both fast factories return null for expressions they cannot handle, which leads
                // to the general XPath here.
                if (xpath == null) {
                    xpath = DocumentHelper.createXPath(expression);
                    xpath.setNamespaceURIs(MFRegistry.getNamespaceURIs(modelId));
                    xpath.setFunctionContext(MFRegistry
                            .getFunctionContext(modelId));
                }
                getXPathCache().put(expression, xpath);
            }
        } else {
            SimpleVariableContext varCtx = new SimpleVariableContext();
            for (Map.Entry<String, Object> entry: vars.entrySet()) {
                varCtx.setVariableValue(entry.getKey(), entry.getValue());
            }
            xpath = DocumentHelper.createXPath(expression, varCtx);
            xpath.setNamespaceURIs(MFRegistry.getNamespaceURIs(modelId));
            xpath.setFunctionContext(MFRegistry
                    .getFunctionContext(modelId));
        }        
        return xpath;
    }
    
    private XPath createFastXPath(String expression, Map<String, String> nsURIs) {
        XPath xpath = FastAttributeXPath.create(expression, nsURIs);
        if (xpath != null) {
            return xpath;
        }
        return FastElementXPath.create(expression, nsURIs);
    }

	/**
	 * Returns the model object cached in the element's data slot, or creates one with the model
	 * factory and stores it there, so each DOM element maps to one model object. If the factory
	 * returns null, an error is logged, nothing is cached, and null is returned; callers skip such
	 * elements.
	 */
	protected final IMFElement bind(Element elem) {
        if (elem == null) {
            return null;
        }
        if (elem.getData() instanceof IMFElement) {
            return (IMFElement) elem.getData();
        }
        IMFElement modelElem = MFRegistry.getModelFactory(modelId).createElement(elem);
        if (modelElem != null) {
            elem.setData(modelElem);
        } else {
        	Logs.logError("Cannot create " + (elem != null ? elem.getQualifiedName() : null) + " as MFElement",
                    MFPlugin.getDefault().getBundle());
         
        }
        return modelElem;
    }

    
    /**
     * Detached elements get null. If the root is this element, its class did not override the
     * method, and the call would repeat forever, so it fails fast instead.
     */
    public Set<String> getIdsByFinalId(String id) {
        IMFRootElement root = getRootElement();
        if (root == null) {
            LOG.warn("Calling getIdsByFinalId(String id) on a detached element will always return null");
            return null;
        }
        if (root == this) {
            throw new RuntimeException(
                    "Loop occurred invoking getIdsByFinalId('" + id
                            + ") method of " + getClass().getSimpleName()
                            + " class");
        }
        return root.getIdsByFinalId(id);
    }

    
    public Map<String, Set<String>> getIdsByFinalIdMap() {
        IMFRootElement root = getRootElement();
        if (root == null) {
            LOG.warn("Calling getIdsByFinalIdMap() on a detached element will always return null");
            return null;
        }
        return root.getIdsByFinalIdMap();
    }

    
    /**
     * Uses the element's own id; with no id, valueOf gives an empty string, which is passed
     * through as is.
     */
    final public Set<String> getIdsByFinalId() {
        return getIdsByFinalId(valueOf("@id"));
    }

    
    final public String getFinalId() {
        return getFinalId(valueOf("@id"));
    }

    protected final static String getFinalId(String id) {
        return MFElementHelper.getFinalId(id);
    }

    /**
     * Checks whether at least one attribute or child element exists without building the full
     * list.
     */
    final public boolean hasAttributes() {
        return elem.attributeIterator().hasNext();
    }

    final public boolean hasChildren() {
        return elem.elementIterator().hasNext();
    }

    /**
     * Pretty-prints in UTF-8, writing characters above 127 as character references so the output
     * is plain ASCII. A root element is written as its whole document, including the XML
     * declaration; any other element is written alone.
     */
    final public void write(OutputStream outStream, IMFWriterFilter filter)
            throws IOException {
        OutputFormat outFormat = OutputFormat.createPrettyPrint();
        outFormat.setEncoding("UTF-8");
        FilteredXMLWriter xmlWriter = new FilteredXMLWriter(outStream,
                outFormat, filter);
        xmlWriter.setMaximumAllowedCharacter(127);
        if (elem.isRootElement()) {
            xmlWriter.write(elem.getDocument());
        } else {
            xmlWriter.write(elem);
        }
        xmlWriter.flush();
        xmlWriter.close();
    }

    /**
     * Unlike the stream version, this always writes just the element, never the enclosing
     * document.
     */
    final public void write(Writer writer, IMFWriterFilter filter)
            throws IOException {
        OutputFormat outFormat = OutputFormat.createPrettyPrint();
        outFormat.setEncoding("UTF-8");
        FilteredXMLWriter xmlWriter = new FilteredXMLWriter(writer, outFormat,
                filter);
        xmlWriter.setMaximumAllowedCharacter(127);
        xmlWriter.write(elem);
        xmlWriter.flush();
        xmlWriter.close();
    }

    /**
     * Leading whitespace is stripped from the pretty-printed text. An IOException is turned into
     * an io-exception element holding the escaped message and stack trace instead of being thrown.
     */
    final public String toXMLString() {
        try {
            StringWriter sw = new StringWriter();
            write(sw, null);
            sw.flush();
            sw.close();
            return StringUtils.stripStart(sw.toString(), null);
        } catch (IOException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "<io-exception message=\""
                    + StringEscapeUtils.escapeXml(e.getMessage()) + "\">"
                    + StringEscapeUtils.escapeXml(sw.toString())
                    + "</io-exception>";
        }
    }

    @Override
    final public String toString() {
        return toXMLString();
    }

    /**
     * Collects literal parameters and named XPath variables, then builds one variable map for a
     * context element.
     */
    protected final class XPathVariableSet {
        private List<String> names;
        private List<String> selects;
        private Map<String, Object> params;

        public XPathVariableSet() {
            names = new ArrayList<String>(1);
            selects = new ArrayList<String>(1);
            params = new HashMap<String, Object>();
        }

        /**
         * Variables keep insertion order because evaluate() works through them one after another.
         */
        public void addVariable(String name, String select) {
            names.add(name);
            selects.add(select);
        }

        public void addParameter(String name, boolean value) {
            params.put(name, Boolean.valueOf(value));
        }

        public void addParameter(String name, int value) {
            params.put(name, Integer.valueOf(value));
        }

        public void addParameter(String name, float value) {
            params.put(name, Float.valueOf(value));
        }

        public void addParameter(String name, double value) {
            params.put(name, Double.valueOf(value));
        }

        public void addParameter(String name, Object value) {
            params.put(name, value);
        }

        /**
         * Starts from a copy of the parameters, then evaluates each variable's expression against
         * the context with the map built so far. A later variable can therefore refer to
         * parameters and earlier variables, and a variable whose name matches a parameter replaces
         * it. Values are stored as strings from valueOf.
         */
        public Map<String, Object> evaluate(IMFElement context) {
            Map<String, Object> vars = new HashMap<String, Object>(params);
            for (int i = 0, n = names.size(); i < n; i++) {
                String name = names.get(i);
                String select = selects.get(i);
                vars.put(name, context.valueOf(select, vars));
            }
            return vars;
        }
    }

    /**
     * XPath <b>id()</b> function returning the model elements registered
     * under the given id(s) in the document of the context node.
     */
    public static final class IdFunction implements Function {
        /**
         * Default constructor
         */
        public IdFunction() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
         */
        public final Object call(Context context, List args)
                throws FunctionCallException {
            // Exactly one argument is accepted; any other count fails the XPath evaluation.
            if (args.size() == 1) {
                return evaluate(context.getNodeSet(), args.get(0), context
                        .getNavigator());
            }

            throw new FunctionCallException("id() requires one argument");
        }

        /**
         * Evaluate id lookup
         * 
         * @param contextNodes
         *            the current context nodes
         * @param arg
         *            the given id
         * @param nav
         *            the navigator
         * @return a list containing all the elements identified by the given
         *         argument
         */
        public static final List<Element> evaluate(List<?> contextNodes,
                Object arg, Navigator nav) {

            // With no context node there is no document to search.
            if (contextNodes.isEmpty()) {
                return Collections.emptyList();
            }

            Object contextNode = contextNodes.get(0);

            // A node-set argument is looked up one node at a time using each node's string value,
            // and the results are concatenated, so an element matched twice appears twice.
            if (arg instanceof List) {
                List<Element> nodes = new ArrayList<Element>();

                for (Object node : (List<?>) arg) {
                    String id = StringFunction.evaluate(node, nav);
                    nodes.addAll(evaluate(contextNodes, id, nav));
                }

                return nodes;
            }

            Document doc = (Document) nav.getDocumentNode(contextNode);
            if (doc == null) {
                return Collections.emptyList();
            }
            // The root model object is read from the data slot that bind() fills; if the root DOM
            // element has never been bound, the lookup yields nothing.
            MFElement root = (MFElement) doc.getRootElement().getData();
            if (root == null) {
                return Collections.emptyList();
            }
            // The whole string is passed to the root's getElementsById(), which decides how to
            // split it.
            String ids = StringFunction.evaluate(arg, nav);
            List<IMFElement> modelElems = root.getElementsById(ids);
            List<Element> nodes = new ArrayList<Element>(modelElems.size());
            for (IMFElement modelElem: modelElems) {
                nodes.add(((MFElement) modelElem).elem);
            }
            return nodes;
        }
    }

    
    public static final class GetByQNameFunction implements Function {
        /**
         * Default constructor
         */
        public GetByQNameFunction() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
         */
        public final Object call(Context context, List args)
                throws FunctionCallException {
            // Exactly one argument is accepted, as for id().
            if (args.size() == 1) {
                return evaluate(context.getNodeSet(), args.get(0), context
                        .getNavigator());
            }

            throw new FunctionCallException("get-by-qname() requires one argument");
        }

        /**
         * Evaluate qname lookup
         * 
         * @param contextNodes
         *            the current context nodes
         * @param arg
         *            the given qname
         * @param nav
         *            the navigator
         * @return a list containing all the elements identified by the given
         *         argument
         */
        public static final List<Element> evaluate(List<?> contextNodes,
                Object arg, Navigator nav) {

            if (contextNodes.isEmpty()) {
                return Collections.emptyList();
            }

            Object contextNode = contextNodes.get(0);

            // Each node in a node-set argument is looked up separately by its string value, and
            // the results are concatenated.
            if (arg instanceof List) {
                List<Element> nodes = new ArrayList<Element>();

                for (Object node : (List<?>) arg) {
                    String id = StringFunction.evaluate(node, nav);
                    nodes.addAll(evaluate(contextNodes, id, nav));
                }

                return nodes;
            }

            Document doc = (Document) nav.getDocumentNode(contextNode);
            if (doc == null) {
                return Collections.emptyList();
            }
            // Lookup depends on the document root having been bound to a model element; otherwise
            // the result is empty.
            MFElement root = (MFElement) doc.getRootElement().getData();
            if (root == null) {
                return Collections.emptyList();
            }
            String qnames = StringFunction.evaluate(arg, nav);
            // The argument's string value is handed whole to the root's qualified-name index,
            // which decides how to split it.
            List<IMFElement> modelElems = root.getElementsByQualifiedNames(qnames);
            List<Element> nodes = new ArrayList<Element>(modelElems.size());
            for (IMFElement modelElem: modelElems) {
                nodes.add(((MFElement) modelElem).elem);
            }
            return nodes;
        }
    }
    

    public static final class KeyFunction implements Function {
        /**
         * Default constructor
         */
        public KeyFunction() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
         */
        public final Object call(Context context, List args)
                throws FunctionCallException {
            // Takes the key name first and the value second; any other argument count fails.
            if (args.size() == 2) {
                return evaluate(context.getNodeSet(), args.get(0), args.get(1),
                        context.getNavigator());
            }

            throw new FunctionCallException("key() requires two argument");
        }

        /**
         * Evaluate key lookup
         * 
         * @param contextNodes
         *            the current context nodes
         * @param keyName
         *            the name of the key
         * @param value
         *            the key value
         * @param nav
         *            the navigator
         * @return a list containing all the elements identified by the given
         *         argument
         */
        public static final List<Element> evaluate(List<?> contextNodes,
                Object keyName, Object value, Navigator nav) {

            if (contextNodes.isEmpty()) {
                return Collections.emptyList();
            }

            Object contextNode = contextNodes.get(0);

            // Only the value argument is expanded when it is a node set; the key name is passed
            // through unchanged and turned into a string in each nested call.
            if (value instanceof List) {
                List<Element> nodes = new ArrayList<Element>();

                for (Object node : (List<?>) value) {
                    String s = StringFunction.evaluate(node, nav);
                    nodes.addAll(evaluate(contextNodes, keyName, s, nav));
                }

                return nodes;
            }

            Document doc = (Document) nav.getDocumentNode(contextNode);
            if (doc == null) {
                return Collections.emptyList();
            }
            // As with id(), the root model object must already be cached in the root element's
            // data slot.
            MFElement root = (MFElement) doc.getRootElement().getData();
            if (root == null) {
                return Collections.emptyList();
            }
            // Both arguments are turned into strings with XPath string() rules before the root's
            // key index is queried.
            List<IMFElement> modelElems = root.getElementsByKey(StringFunction.evaluate(keyName, nav), StringFunction.evaluate(value, nav));
            List<Element> nodes = new ArrayList<Element>(modelElems.size());
            for (IMFElement modelElem: modelElems) {
                nodes.add(((MFElement) modelElem).elem);
            }
            return nodes;
        }
    }        
}
