package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

/**
 * An object that finds {@link Issue}s in scripts.
 */
public interface ScriptIssueFinder extends GroovyIssueFinder {

    /**
     * Called when a directive is encountered, before the children are visited. If the implementation
     * is interested in the content of the directive it must return <code>true</code> in order to
     * have the content visited, otherwise <code>false</code>.
     * 
     * @param directive the directive node
     * @param finderContext the finder context
     * @return whether the body must be visited
     */
    boolean visit(Directive directive, FinderContext finderContext);

    /**
     * Called when a directive is encountered, after the children (body) have been visited.
     * 
     * @param directive the directive node
     * @param finderContext the finder context
     */
    void endVisit(Directive directive, FinderContext finderContext);

}
