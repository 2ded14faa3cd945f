/*
 * Implemented by callers that rewrite HQL; QueryHelper.createQuery calls it before parsing.
 */
package com.cyderex.rtx.db;

/**
 * Changes the text of a query before it runs (dynamic sorting).
 */
public interface IQueryTextExpander {

	String expand(String queryText);
}
