/*
 * Records each visited node's nesting depth as AST metadata, counting up in preVisit and down in
 * postVisit.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.cyderex.commons.transform.groovy.convert.tree.GroovyNode;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Stores the nesting depth of each visited node as AST metadata.
 */
final class GroovyMetadataFinder extends AbstractGroovyIssueFinder {

  private int depth = 0;

  @Override
  public boolean preVisit(GroovyNode groovyNode, FinderContext context) {
    Optional<ASTNode> ast = groovyNode.getAST();
    if (ast.isPresent()) {
      // The root gets 0 and its children 1; nodes without an AST get no metadata but still raise
      // their children's depth.
      ast.get().putNodeMetaData(ASTMetaData.DEPTH, depth);
    }
    depth++;
    return true;
  }

  @Override
  public void postVisit(GroovyNode groovyNode, FinderContext context) {
    // Must pair with each preVisit, or later depths drift.
    depth--;
  }
}
