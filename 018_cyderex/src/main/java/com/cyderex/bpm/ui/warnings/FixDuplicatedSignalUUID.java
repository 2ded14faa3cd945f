/*
 * For each selected signal whose uuid findSignalFile reports as duplicated by throwing
 * SignalException, assigns a fresh uuid from BPMHelper and writes it to disk at once, so
 * fillOperations adds nothing to the list. changeUUID first closes every editor open on the signal
 * and stops if a close is cancelled. It then saves the signal and reopens the editors on a
 * separate thread.
 */
package com.cyderex.bpm.ui.warnings;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.signal.ISignalElement;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.core.signal.SignalPersister;
import com.cyderex.bpm.ui.editors.signal.SignalEditor;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;

/**
 * Gives a signal whose uuid another signal file also has a new uuid: the signal editors open on
 * it are closed (saving them), the file is written with the new uuid and the editors are opened
 * again. The change is written at once, so no undoable operation is produced.
 */
public class FixDuplicatedSignalUUID extends SignalValidator.SignalProblemFix {

	@Override
	protected void fillOperations(List<IUndoableOperation> operations) {
		for (ISignalElement element : getElements()) {
			if (!(element instanceof Signal)) {
				continue;
			}
			Signal signal = (Signal) element;
			try {
				// Only the exception matters here; the returned file is ignored.
				SignalHelper.findSignalFile(signal.getUUID(), true);
				// no other file has the uuid (any more)
				continue;
			} catch (SignalException e) {
				// duplicated: changed below
			}
			changeUUID(signal, BPMHelper.computeUUID());
		}
	}

	static void changeUUID(Signal signal, String newUUID) {
		try {
			IFile file = signal.getFile();
			Set<SignalEditor> editors = SignalEditor.getSignalEditorsMap().get(signal);
			boolean reopen = false;
			if (editors != null) {
				for (SignalEditor editor : editors) {
					// the user may cancel the close: the uuid then stays as it is
					if (!editor.getSite().getWorkbenchWindow().getActivePage().closeEditor(editor, true)) {
						return;
					}
					// The file of the last closed editor replaces the signal's own file as the one
					// written and reopened.
					file = editor.getFile();
					reopen = true;
				}
			}
			// A cancelled close returns before this point, so the in-memory signal keeps its old
			// uuid.
			signal.setUUID(newUUID);
			SignalPersister.saveSignal(signal, file, null);
			if (reopen) {
				new Thread(new ReopenSignalEditorTask(file)).start();
			}
		} catch (SignalException e) {
			// SignalException is rethrown unchecked because neither caller declares checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
