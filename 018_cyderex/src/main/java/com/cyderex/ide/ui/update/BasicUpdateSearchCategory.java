/*
 * Search category with a caller-supplied id; its only query lists each site feature that the
 * request's filters accept.
 */
package com.cyderex.ide.ui.update;

import org.eclipse.update.search.IUpdateSearchCategory;
import org.eclipse.update.search.IUpdateSearchQuery;

public class BasicUpdateSearchCategory implements IUpdateSearchCategory {

	private String id;
	
	
	
	public BasicUpdateSearchCategory(String id) {
		setId(id);
	}
	@Override
	public String getId() {
		return id;
	}

	@Override
	public IUpdateSearchQuery[] getQueries() {
		// Builds a new query on each call; the query keeps no state.
		return new IUpdateSearchQuery[] { new BasicUpdateSearchQuery() };
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

}
