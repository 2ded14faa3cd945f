/*
 * Tests dom4j nodes against an XPath expression, turning the expression's result into a match
 * decision.
 */
package com.cyderex.generator.helpers;

import java.util.List;

import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.NodeFilter;

/**
 * A NodeFilter which works on an XPath expression.
 */
class XPathFilter implements NodeFilter {
    private String xpathExpression;
    
    /**
     * The expression is stored unchecked and is evaluated anew on every matches call.
     */
    public XPathFilter(String xpathExpression) throws InvalidXPathException {
        this.xpathExpression = xpathExpression;
    }
    
    /**
     * Null gives false, and a Boolean is used as is. A List matches only when non-empty. Any other
     * result, such as a string or number, matches even when it is "" or 0.
     */
    public boolean matches(Node node) {
        Object answer = node.selectObject(xpathExpression); 
        
        if (answer == null) {
            return false;
        }
        else if (answer instanceof Boolean) {
            return ((Boolean)answer).booleanValue();
        }
        else if (answer instanceof List) {
            if( ((List)answer).size() > 0 ) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }
}
