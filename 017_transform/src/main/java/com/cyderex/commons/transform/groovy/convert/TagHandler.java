package com.cyderex.commons.transform.groovy.convert;

import java.util.Map;
import java.util.Set;

/**
 * A handler describing a tag and the types of its attributes.
 */
public interface TagHandler {
    enum AttributeType {
        LITERAL, GROOVY_CODE
    }

    String getPrefix();

    String getName();

    /**
     * The name passed is the local part, without prefix.
     */
    AttributeType getAttributeType(String localAttributeName);

    /**
     * Returns the set of variables declared by the tag in its body.
     *
     * @param attrs
     *            the attributes passed to the tag.
     */
    Set<String> getBodyDeclaredVariables(Map<String, String> attrs);
}
