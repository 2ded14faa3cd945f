/*
 * Base class for root XPath providers that adds no behaviour.
 */
package com.cyderex.commons.mf.ui.viewers;

public abstract class AbstractMFRootXPathProvider implements IMFRootXPathProvider {}
