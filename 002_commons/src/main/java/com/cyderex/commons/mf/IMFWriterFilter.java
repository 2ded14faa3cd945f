/*
 * A one-method predicate on dom4j elements, so callers can pass a lambda.
 */
package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Chooses the elements written when a model is saved: a rejected element is left out with its
 * subtree.
 */
public interface IMFWriterFilter {

	boolean accept(Element elem);
}
