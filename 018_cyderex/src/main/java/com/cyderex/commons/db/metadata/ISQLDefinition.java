/*
 * Something that can hand out its SQL text through one getter.
 */
package com.cyderex.commons.db.metadata;

public interface ISQLDefinition {

	String getSQL();
}
