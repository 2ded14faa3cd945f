/*
 * Implements every transform callback with an empty body, so a subclass overrides only the events
 * it needs and ignores the rest. No method reads or keeps any state.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/** Default implementation of transform listener does nothing. */
public class DefaultTransformListener implements TransformListener {
    /**
     * Called with the context at the start, paired by name with end.
     */
    @Override
    public void begin(TransformContext context) {
    }

    @Override
    public void beginRegistration(TransformContext context) {
    }

    @Override
    public void nodeRegistered(TransformContext context, Node node) {
    }

    @Override
    public void endRegistration(TransformContext context) {
    }

    /**
     * The step list is passed for inspection only; nothing is done with it.
     */
    @Override
    public void beginSteps(TransformContext context, List<Step> steps) {
    }

    @Override
    public void beginStep(TransformContext context, Step step) {
    }

    /**
     * The multimap relates each node to the rules matched for it in this step.
     */
    @Override
    public void beginRules(TransformContext context, Step step,
            Multimap<Node, Rule> rules) {
    }

    @Override
    public void ranRule(TransformContext context, Node node, Rule rule) {
    }

    @Override
    public void endRules(TransformContext context, Step step) {
    }

    /**
     * Receives the nodes changed by the step before their changes are applied.
     */
    @Override
    public void beginApply(TransformContext context, Step step,
            Collection<Node> changedNodes) {
    }

    @Override
    public void endApply(TransformContext context, Step step) {
    }

    /**
     * Empty, so document change notifications are dropped.
     */
    @Override
    public void documentChanged(TransformContext context, Document document) {
    }

    @Override
    public void endStep(TransformContext context, Step step) {
    }

    @Override
    public void endSteps(TransformContext context) {
    }

    /**
     * Closes the begin and end pair; nothing to release here.
     */
    @Override
    public void end(TransformContext context) {
    }
}
