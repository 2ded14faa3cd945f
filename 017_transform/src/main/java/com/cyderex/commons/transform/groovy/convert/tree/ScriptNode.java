package com.cyderex.commons.transform.groovy.convert.tree;

/**
 * Represent a node in an expanded script.
 */
public interface ScriptNode extends GroovyNode {

  // No specific members

}
