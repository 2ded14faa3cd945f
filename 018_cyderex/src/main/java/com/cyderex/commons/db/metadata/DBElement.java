package com.cyderex.commons.db.metadata;

/**
 * Base of the database metadata elements that the retriever writes as XML elements.
 */
public abstract class DBElement {
}
