/*
 * Lifecycle listener that writes a trace line for the begin and end of the run, registration, each
 * step, rule runs and application, with each line prefixed by the transformation's context id. The
 * per-item callbacks (node registration, rule runs, document changes) and the whole step list keep
 * the behaviour inherited from DefaultTransformListener.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.Multimap;

import java.util.Collection;

import org.dom4j.Node;

final class TraceTransformListener extends DefaultTransformListener {

  @Override
  public void begin(TransformContext context) {
    trace(context, "Begin");
  }

  @Override
  public void beginRegistration(TransformContext context) {
    trace(context, "Begin registration");
  }

  @Override
  public void endRegistration(TransformContext context) {
    trace(context, "End registration");
  }

  @Override
  public void beginStep(TransformContext context, Step step) {
    trace(context, "Begin step %s", step);
  }

  /**
   * Logs the node-to-rule multimap but not the step.
   */
  @Override
  public void beginRules(TransformContext context, Step step, Multimap<Node, Rule> rules) {
    trace(context, "Begin rules %s", rules);
  }

  @Override
  public void endRules(TransformContext context, Step step) {
    trace(context, "End rules");
  }

  /**
   * The changed nodes are not included in the message.
   */
  @Override
  public void beginApply(TransformContext context, Step step, Collection<Node> changedNodes) {
    trace(context, "Begin apply");
  }

  @Override
  public void endApply(TransformContext context, Step step) {
    trace(context, "End apply");
  }

  @Override
  public void endStep(TransformContext context, Step step) {
    trace(context, "End step %s", step);
  }

  @Override
  public void end(TransformContext context) {
    trace(context, "End");
  }

  /**
   * Builds the prefix and message, then passes the arguments to Transformer.trace unchanged.
   */
  private void trace(TransformContext context, String message, Object... args) {
    Transformer.trace(new StringBuilder("Transformation ").append(context.getId()).append(" - ")
        .append(message).toString(), args);
  }
}
