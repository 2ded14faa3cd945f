/*
 * Builds undoable operations that clean up business object references for each selected property,
 * with one operation per editor open on the property's root. Elements that are not properties and
 * null operations are skipped.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.bpm.ui.editors.bo.BOGeneralPageTable;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

public final class CleanupBusinessObjectReferenceProblemFix extends BOValidator.BOProblemFix {

	@Override
	protected void fillOperations(List<IUndoableOperation> list) {
		for (Object element : getElements()) {
			if (!(element instanceof BOProperty)) {
				continue;
			}
			BORoot root = ((BOProperty) element).getBORoot();
			// Because an operation is requested for every open editor, one property can yield
			// several operations.
			for (BOEditor editor : BOEditor.getBOEditorsMap().get(root)) {
				IUndoableOperation op = BOGeneralPageTable.getCleanupBusinessObjectReferenceOperation((BOProperty) element, editor);
				if (op != null) {
					list.add(op);
				}
			}
		}
	}

	
}
