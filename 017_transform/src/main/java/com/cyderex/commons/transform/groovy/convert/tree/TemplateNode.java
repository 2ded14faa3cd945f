package com.cyderex.commons.transform.groovy.convert.tree;

/**
 * Represent a node in an expanded template.
 */
public interface TemplateNode extends GroovyNode {

	// No specific members

}
