/*
 * Base for tag handlers that stores a trimmed, non-blank prefix and name, treats every attribute
 * as literal and declares no body variables unless a subclass overrides these defaults.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public abstract class AbstractTagHandler implements TagHandler {
    private final String prefix;
    private final String name;

    protected AbstractTagHandler(String prefix, String name) {
        // A blank prefix or name, such as "  ", fails with IllegalArgumentException, and a null
        // one fails on trim with NullPointerException.
        Preconditions.checkArgument(prefix.trim().length() > 0,
                "Prefix is empty or blank");
        Preconditions.checkArgument(name.trim().length() > 0,
                "Name is empty or blank");
        // Stored values are trimmed, so a prefix of " c " is stored and returned as "c".
        this.prefix = prefix.trim();
        this.name = name.trim();
    }

    @Override
    public final String getPrefix() {
        return this.prefix;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public TagHandler.AttributeType getAttributeType(String attributeName) {
        // The same type is returned for every attribute name, including names the tag does not
        // define.
        return TagHandler.AttributeType.LITERAL;
    }

    @Override
    public Set<String> getBodyDeclaredVariables(Map<String, String> attributes) {
        // No attribute values are read; an empty immutable set is returned for every map.
        return ImmutableSet.of();
    }
}
