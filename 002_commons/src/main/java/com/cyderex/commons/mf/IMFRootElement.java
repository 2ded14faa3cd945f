/*
 * Extends the element interface with the model-wide services of a root: the updater, the id
 * provider and name lookup, plus a default method that passes an expander to the DOM document.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.dom4j.IElementExpander;
import com.cyderex.commons.dom4j.IExpandableDocument;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Set;

import org.dom4j.Document;

/**
 * The root element of a model. Besides being an element, it keeps the indexes of the model (by id,
 * final id, qualified name and XPath key), its updater and its id provider.
 */
public interface IMFRootElement extends IMFElement {

	/**
	 * @return the updater that applies and notifies the changes of this model
	 */
	MFUpdater getModelUpdater();

	/**
	 * @return the provider of new ids, or null while none is set
	 */
	IMFIdProvider getIdProvider();

	void setIdProvider(IMFIdProvider idProvider);

	/**
	 * @return the elements whose qualified name is the given one (empty when none)
	 */
	Set<IMFElement> getElementsByQName(String qname);

	/**
	 * Sets the expander of the DOM document that holds this model; null leaves the elements as they
	 * are read.
	 */
	default void setElementExpander(IElementExpander expander) {
		// Every implementation must be an MFElement, or this cast throws ClassCastException.
		Document doc = ((MFElement) this).getDOMDocument();
		// A document that isn't expandable silently ignores the expander.
		if (doc instanceof IExpandableDocument) {
			((IExpandableDocument) doc).setElementExpander(expander);
		}
	}
}
