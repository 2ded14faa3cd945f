/*
 * Filter base whose check accepts a non-null entity only when its volatility matches the flag:
 * persistent mode needs @duration other than "volatile", non-persistent mode needs exactly
 * "volatile".
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.model.IEntity;

public abstract class AbstractPersistentPropertySectionFilter extends WebMLBulkPropertySectionFilter {
	private boolean persistent;

	public AbstractPersistentPropertySectionFilter() {
		this(true);
	}

	public AbstractPersistentPropertySectionFilter(boolean persistent) {
		this.persistent = persistent;
	}

	protected final boolean check(IEntity entity) {
		return entity != null && "volatile".equals(entity.valueOf("@duration")) != persistent;
	}
}
