package com.cyderex.commons.mf.ui.validation;

import java.util.Collection;

/**
 * A fix factory for Model Framework (MF) based models.
 *
 */
public interface IMFFixFactory extends IFixFactory {

    /**
     * Creates a fix that removes the selected element.
     *
     * @return the fix.
     */
    IFix<?> removeElement();

    /**
     * Creates a fix that removes the selected element.
     *
     * @param description
     *            a custom description.
     * @return the fix.
     */
    IFix<?> removeElement(String description);

    /**
     * Creates a fix that changes an attribute on the selected element.
     *
     * @param attributeName
     *            an attribute name.
     * @param value
     *            the new value.
     * @return the fix.
     */
    IFix<?> changeAttribute(String attributeName, String value);

    /**
     * Creates a fix that changes an attribute on a specified element.
     *
     * @param elementName
     *            an element name.
     * @param attributeName
     *            an attribute name.
     * @param value
     *            the new value.
     * @return the fix.
     */
    IFix<?> changeAttribute(String elementName, final String attributeName, String value);

    /**
     * Creates a fix that removes an attribute of the selected element.
     *
     * @param attributeName
     *            an attribute name.
     * @return the fix.
     */
    IFix<?> removeAttribute(final String attributeName);

    /**
     * Creates a fix that removes an attribute from a specified element.
     *
     * @param elementName
     *            an element name.
     * @param attributeName
     *            an attribute name.
     * @return the fix.
     */
    IFix<?> removeAttribute(final String elementName, final String attributeName);

    /**
     * Creates a fix that removes specified tokens from a (split-based) attribute
     * of the selected element.
     *
     * @param attributeName
     *            an attribute name.
     * @param tokens
     *            the tokens to remove.
     * @return the fix.
     */
    IFix<?> removeAttributeTokens(String attributeName, String... tokens);

    /**
     * Creates a fix that removes specified tokens from a (split-based) attribute
     * of the selected element.
     *
     * @param attributeName
     *            an attribute name.
     * @param tokens
     *            the tokens to remove.
     * @return the fix.
     */
    IFix<?> removeAttributeTokens(final String attributeName, final Collection<String> tokens);

    /**
     * Creates a fix that removes specified tokens from a (split-based) attribute
     * of a specified element.
     *
     * @param elementName
     *            an element name.
     * @param attributeName
     *            an attribute name.
     * @param tokens
     *            the tokens to remove.
     * @return the fix.
     */
    IFix<?> removeAttributeTokens(final String elementName,
            final String attributeName,
            final String... tokens);

    /**
     * Creates a fix that removes specified tokens from a (split-based) attribute
     * of a specified element.
     *
     * @param elementName
     *            an element name.
     * @param attributeName
     *            an attribute name.
     * @param tokens
     *            the tokens to remove.
     * @return the fix.
     */
    IFix<?> removeAttributeTokens(final String elementName,
            final String attributeName,
            final Collection<String> tokens);

    /**
     * Creates a fix that removes invalid reference tokens from a reference
     * attribute.
     *
     * @param elementName
     *            an element name.
     * @param attributeName
     *            an attribute name.
     * @return the fix.
     */
    IFix<?> removeInvalidReferenceTokens(final String elementName,
            final String attributeName);

    /**
     * Creates a fix that applies the given fix to multiple elements.
     *
     * @param description
     *            the fix description.
     * @param fix
     *            the fix object.
     * @return the fix.
     */
    <E> IFix<E> distributed(String description, IFix<E> fix);
}
