/*
 * Adapts either one GroovyIssueFinder or several to the shared visitor base, passing the given
 * FinderContext along.
 */
package com.cyderex.commons.transform.groovy.convert;

class GroovyIssueFinderVisitor
    extends AbstractGroovyIssueFinderVisitor<GroovyIssueFinder> {

  GroovyIssueFinderVisitor(GroovyIssueFinder finder, FinderContext context) {
    super(finder, context);
  }

  GroovyIssueFinderVisitor(
      Iterable<? extends GroovyIssueFinder> finders, FinderContext context) {
    // Several finders are wrapped in one CompositeGroovyIssueFinder, so the base class still
    // drives a single finder.
    super(new CompositeGroovyIssueFinder(finders), context);
  }
}
