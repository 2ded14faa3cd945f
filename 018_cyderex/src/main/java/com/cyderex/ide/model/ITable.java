/*
 * Table element of the temp namespace, listing its columns, indexes and foreign keys, each as its
 * own list.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The table: element <temp:Table> of the web project model.
 */
public interface ITable extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:Table";

	List<IColumn> getColumnList();

	List<IIndex> getIndexList();

	List<IForeignKey> getForeignKeyList();
}
