/*
 * Callback interface for observing a transformation. It has begin and end hooks around the whole
 * run, registration, the step list, each step, its rules and its application, plus per-item hooks
 * for registered nodes, executed rules and changed documents; every callback receives the
 * TransformContext.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public interface TransformListener {

  void begin(TransformContext context);

  void beginRegistration(TransformContext context);

  void nodeRegistered(TransformContext context, Node node);

  void endRegistration(TransformContext context);

  void beginSteps(TransformContext context, List<Step> steps);

  void beginStep(TransformContext context, Step step);

  /**
   * The rules are grouped by the node they apply to, and one node may map to several rules.
   */
  void beginRules(TransformContext context, Step step, Multimap<Node, Rule> rules);

  void ranRule(TransformContext context, Node node, Rule rule);

  void endRules(TransformContext context, Step step);

  void beginApply(TransformContext context, Step step, Collection<Node> changedNodes);

  void endApply(TransformContext context, Step step);

  void documentChanged(TransformContext context, Document document);

  void endStep(TransformContext context, Step step);

  void endSteps(TransformContext context);

  void end(TransformContext context);
}
