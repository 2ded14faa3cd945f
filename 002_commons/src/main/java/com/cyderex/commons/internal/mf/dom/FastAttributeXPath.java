/*
 * Evaluates a single attribute step, "@name" or "@prefix:name", directly against a dom4j Element
 * without running a general XPath engine. The static create method parses the expression and
 * builds an instance only for that simple form, resolving any prefix through the given map. Every
 * evaluation method then casts its context to Element and reads the one attribute matching the
 * stored QName. Only the selection and value methods do work: the context accessors, evaluate and
 * getText return null, and the setters and sort methods do nothing.
 */
package com.cyderex.commons.internal.mf.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;

public class FastAttributeXPath implements XPath {

    private static final long serialVersionUID = -1758210286914830847L;
    private QName qName;

    public static final FastAttributeXPath create(String name, Map<String, String> namespaceURIs) {
        // Null means the expression is not of the attribute form this class handles.
        if (!name.startsWith("@")) return null;

        name = name.substring(1);
        // StringUtils.split drops empty tokens, so "@" gives no segments and is rejected, while
        // "@a::b" gives two. Example: "@xml:lang" with the map holding "xml" yields name "lang",
        // prefix "xml" and that URI.
        String[] qNameSegs = StringUtils.split(name, ':');
        if (qNameSegs.length > 2 || qNameSegs.length == 0) return null;

        if (qNameSegs.length == 1) {
            if (isPrefixOrName(qNameSegs[0])) return new FastAttributeXPath(qNameSegs[0], null, null); 
        } else if (qNameSegs.length == 2) {
            if (isPrefixOrName(qNameSegs[0]) && isPrefixOrName(qNameSegs[1])) {
                String uri = namespaceURIs.get(qNameSegs[0]);
                // A prefix missing from the map cannot be resolved, so it falls through to null.
                if (uri != null) return new FastAttributeXPath(qNameSegs[1], qNameSegs[0], uri);
            }
        }
        return null;
    }
    
    /**
     * Accepts only ASCII letters, digits, '_' and '-'; a dot or any other character makes create
     * return null.
     */
    private static boolean isPrefixOrName(String string) {
        for (int i=0, n = string.length(); i<n; i++) {
            char c = string.charAt(i);
            if (CharUtils.isAsciiAlphanumeric(c) || c == '_' || c == '-') continue;
            return false;
        }
        return true;
    }
    
    public FastAttributeXPath(String name, String prefix, String uri) throws InvalidXPathException {
        qName = QName.get(name, prefix, uri);
    }

    /**
     * Only a value equal to "true", ignoring case, gives true; "1" or a missing attribute give
     * false.
     */
    public boolean booleanValueOf(Object context) {
        return Boolean.valueOf(valueOf(context));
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

    /**
     * A missing attribute gives "", which fails to parse and yields NaN, as does any non-numeric
     * value.
     */
    public Number numberValueOf(Object context) {
        try {
            return new Double(valueOf(context));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public List selectNodes(Object context) {
    	// The context must be an Element, or the cast throws ClassCastException; the result holds
    	// zero or one attribute.
    	Attribute attribute = ((Element)context).attribute(qName);
    	if (attribute == null) {
		    return new ArrayList<Node>(0);
		} else {
		    List<Object> result = new ArrayList<Object>(1);
		    result.add(attribute);
		    return result;
		}
    }

    /**
     * The sort expression and flag are ignored; with at most one node there is nothing to order.
     */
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
        return ((Element)context).attribute(qName);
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
    	// Returns "" rather than null when the attribute is absent.
    	return ((Element)context).attributeValue(qName, "");
    }

}
