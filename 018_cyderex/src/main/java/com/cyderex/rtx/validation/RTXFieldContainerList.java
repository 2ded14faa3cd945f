/*
 * Indexed access to the rows, from 0 to getSize() minus one.
 */
package com.cyderex.rtx.validation;

/**
 * The rows of a form unit showing a list of records (multi-entry units).
 */
public interface RTXFieldContainerList extends RTXFormElement {

	int getSize();

	RTXFieldContainer getFieldContainerAt(int index);
}
