/*
 * Evaluates a simple child-element step, "name" or "prefix:name", against a dom4j Element without
 * a general XPath engine. The static create method accepts only that form, resolving the prefix
 * through the given map, and builds a QName from the local name and namespace URI without keeping
 * the prefix. Evaluation methods cast the context to Element and look at its direct children with
 * that QName. The context accessors, evaluate and getText return null, and the setters and sort
 * methods do nothing.
 */
package com.cyderex.commons.internal.mf.dom;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;

public class FastElementXPath implements XPath {

    private static final long serialVersionUID = -1758210286914830847L;
    private QName qName;

    public static final FastElementXPath create(String name, Map<String, String> namespaceURIs) {
        // Empty tokens are dropped, so "" is rejected and "a::b" counts as two segments. Example:
        // "ns:item" with "ns" mapped yields local name "item" in that namespace; an unmapped
        // prefix returns null.
        String[] qNameSegs = StringUtils.split(name, ':');
        if (qNameSegs.length > 2 || qNameSegs.length == 0) return null;

        if (qNameSegs.length == 1) {
            if (isPrefixOrName(qNameSegs[0])) return new FastElementXPath(qNameSegs[0], null); 
        } else if (qNameSegs.length == 2) {
            if (isPrefixOrName(qNameSegs[0]) && isPrefixOrName(qNameSegs[1])) {
                String uri = namespaceURIs.get(qNameSegs[0]);
                if (uri != null) return new FastElementXPath(qNameSegs[1], uri);
            }
        }
        return null;
    }
    
    /**
     * Same character rule as the attribute variant: ASCII letters, digits, '_' and '-' only.
     */
    private static boolean isPrefixOrName(String string) {
        for (int i=0, n = string.length(); i<n; i++) {
            char c = string.charAt(i);
            if (CharUtils.isAsciiAlphanumeric(c) || c == '_' || c == '-') continue;
            return false;
        }
        return true;
    }
    
    public FastElementXPath(String name, String uri) throws InvalidXPathException {
        // The prefix is left null, so only the local name and the resolved URI describe the
        // element.
        qName = QName.get(name, (String) null, uri);
    }

    public boolean booleanValueOf(Object context) {
    	// True exactly when at least one matching child exists, whatever its content.
    	Element element = ((Element)context).element(qName);
    	if (element != null) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public Object evaluate(Object context) {
        return null;
    }

    public FunctionContext getFunctionContext() {
        return null;
    }

    public NamespaceContext getNamespaceContext() {
        return null;
    }

    public String getText() {
        return null;
    }

    public VariableContext getVariableContext() {
        return null;
    }

    public boolean matches(Node node) {
        return false;
    }

    public Number numberValueOf(Object context) {
        try {
            return new Double(valueOf(context));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public List selectNodes(Object context) {
        // Returns every matching direct child, possibly none.
        return ((Element)context).elements(qName);
    }

    public List selectNodes(Object context, XPath sortXPath) {
        return selectNodes(context);
    }

    public List selectNodes(Object context, XPath sortXPath, boolean f) {
        return selectNodes(context);
    }

    public Object selectObject(Object context) {
        return selectSingleNode(context);
    }

    public Node selectSingleNode(Object context) {
        // Only the first matching child, or null when there is none.
        return ((Element)context).element(qName);
    }

    public void setFunctionContext(FunctionContext functionContext) {

    }

    public void setNamespaceContext(NamespaceContext namespaceContext) {

    }

    public void setNamespaceURIs(Map map) {

    }

    public void setVariableContext(VariableContext variableContext) {

    }

    public void sort(List list) {

    }

    public void sort(List list, boolean f) {

    }

    public String valueOf(Object context) {
    	// Uses the string value of the first matching child, which includes the text of its
    	// descendants; a missing child gives "", so numberValueOf returns NaN for it.
    	Element element = ((Element)context).element(qName);
    	if (element == null) {
    		return "";
    	} else {
    		return element.getStringValue();
    	}
    }

}
