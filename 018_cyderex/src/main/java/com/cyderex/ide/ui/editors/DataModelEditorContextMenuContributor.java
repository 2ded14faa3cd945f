/*
 * Supplies the data model editor's context menu contributor, all behavior inherited from
 * AbstractWREditorContextMenuContributor.
 */
package com.cyderex.ide.ui.editors;

import org.eclipse.ui.IWorkbenchPart;

public final class DataModelEditorContextMenuContributor extends AbstractWREditorContextMenuContributor {

	public DataModelEditorContextMenuContributor(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}
}
