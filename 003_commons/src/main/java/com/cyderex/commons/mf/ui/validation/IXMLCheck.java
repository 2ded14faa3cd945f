package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Optional;

import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A XML specialization of {@link ICheck}.
 *
 */
public interface IXMLCheck extends ICheck<Element> {

    /**
     * Returns the qualified names of the XML elements on which the validation
     * check can be executed, or an empty optional if not restricted.
     *
     * @return the qualified names.
     */
    Optional<Set<QName>> getXMLElementQNames();

    /**
     * Tells whether the validation check applies to the given element.
     *
     * @param xmlElement
     *            the element to be filtered.
     * @return true if the element can be validated.
     */
    boolean filterXMLElement(final Element xmlElement);
}
