/*
 * Resolves duplicated business object UUIDs by producing undoable operations that give a root a
 * new UUID in each editor open on it. First, every dirty business object editor is collected, and
 * the user must agree to save them all; if the user declines, no operations are added. A
 * deprecated helper takes another route: it sets the UUID directly, closes the editor, saves the
 * file and reopens it from a background thread.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOPersister;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.ui.editors.bo.BOEditor;
import com.cyderex.bpm.ui.editors.bo.BOGeneralPageTable;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;

public class FixDuplicatedBOUUID extends BOValidator.BOProblemFix {

    @Override
	protected void fillOperations(List<IUndoableOperation> list){
    	
    	// Dirty editors are gathered across every root in the map, not only the roots being fixed.
    	Set<BOEditor> editorsToSave = getEditorsToSave();
    	if(!editorsToSave.isEmpty()) {
    		boolean ok = MessageDialog.openQuestion(MFUIPlugin.getActiveWorkbenchShell(), "Warning", "To fix this problem it is needful to save all editors?");
    		if(!ok) {
    			return;
    		} else {
    			for (BOEditor editor : editorsToSave) {
    				try {
    					// A failed save is logged for that editor and does not stop the loop or
    					// the fix.
    					editor.doSave(new NullProgressMonitor());
    				} catch (Throwable e) {
    					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
    				}
				}
    		}
    	}
		// The loop stops at the first element that is not a root, or whose UUID lookup returns
		// without BOException. Only roots whose lookup throws before that point get operations.
		for(Object element : getElements()) {
			if(!(element instanceof BORoot)) {
				break;
			}
			BORoot root = (BORoot)element;
			try {
				// Check if the bo has the duplicated uuid
				BOHelper.findBOFile(root.getUUID(), true);
				
				break;
			} catch (BOException e) {
				// One change-UUID operation is requested for each editor open on the root, and
				// null operations are skipped.
				Set<BOEditor> boEditors = BOEditor.getBOEditorsMap().get(root);
				for (BOEditor editor : boEditors) {
					IUndoableOperation op = BOGeneralPageTable.getChangeBusinessObjectUUIDOperation(root, editor);
					if(op!=null) {
						list.add(op);
					}
				}
			}
		}
	}

	private final static Set<BOEditor> getEditorsToSave() {
		Map<BORoot, Set<BOEditor>> boEditorsMap = BOEditor.getBOEditorsMap();
		Set<BOEditor> editorsToSave = new HashSet<BOEditor>();
		for (Map.Entry<BORoot, Set<BOEditor>> entry : boEditorsMap.entrySet()) {
			Set<BOEditor> set = entry.getValue();
			// Roots mapped to a null editor set are skipped.
			if(set!=null) {
				for (BOEditor editor : set) {
					if(editor.isDirty()) {
						editorsToSave.add(editor);
					}
				}
			}
		}
		return editorsToSave;
	}
	
	@Deprecated
	public static final void changeRootUUID(BORoot root, String newUUID, BOEditor editor) {
		try {
		root.setUUID(newUUID);
		
		final IFile file = editor.getFile();
		IWorkbenchPage workbenchPage = editor.getSite().getWorkbenchWindow().getActivePage();
		// If closing does not happen, the method returns with the new UUID set on the root in
		// memory but not saved.
		boolean closed = workbenchPage.closeEditor(editor, true);
		if(!closed) {
			return;
		}
		
		BOPersister.saveBO(root, file, null);
		
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// Reopen the saved file in a new editor after a short delay
					Thread.sleep(600);
					// The thread only waits; syncExec then runs the reopening on the UI thread,
					// where the editor is opened.
					Display.getDefault().syncExec(new Runnable() {
						
						public void run() {
							try {
								IEditorPart editor = IDE.openEditor(MFUIPlugin.getActiveWorkbenchPage(), file, BOEditor.class.getName());
								Assert.isTrue(editor instanceof BOEditor);
							} catch (Throwable e) {
								throw new RuntimeException(e);
							}
						}
					});
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
				
			}
		}).start();
		} catch (Throwable e) {
			// Any failure during setup, checked or unchecked, is rethrown as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
