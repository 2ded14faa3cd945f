/*
 * Binds the generic composite to plain GroovyIssueFinder members and adds no behavior of its own.
 */
package com.cyderex.commons.transform.groovy.convert;

class CompositeGroovyIssueFinder extends
        AbstractCompositeGroovyIssueFinder<GroovyIssueFinder> {
    CompositeGroovyIssueFinder(Iterable<? extends GroovyIssueFinder> finders) {
        super(finders);
    }
}
