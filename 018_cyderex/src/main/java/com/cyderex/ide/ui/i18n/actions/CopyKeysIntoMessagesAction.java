/*
 * After the user confirms, resets the message of each selected table entry to its default message,
 * following one level of reference to another entry, or to its key when no message results; only
 * the viewer is refreshed afterwards.
 */
package com.cyderex.ide.ui.i18n.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class CopyKeysIntoMessagesAction extends Action {
	private TableViewer viewer;

	public CopyKeysIntoMessagesAction(TableViewer viewer) {
		super("Set Default Messages", WebMLImages.getDescriptor(WebMLImages.Key.USE_KEY));
		this.viewer = viewer;
	}

	public void run() {
		boolean execute = MessageDialog.openQuestion(Workbenches.getActiveShell(), "Confirm",
		"Each selected message will be replaced by its predefined message (if defined) or its key. Continue?");
		if (execute) {
			for (Iterator i = getTableSelectedElements().iterator(); i.hasNext();) {
				BundleEntryInfo entry = (BundleEntryInfo) i.next();
				String message = entry.getDefaultMessage();
				// a default message may point to another entry of the same locale
				if (message != null && message.startsWith("$$ENTRY_REF$$")) {
					// The text after the marker is a key in the same locale; if that entry exists,
					// its message is used, or its default message when the message is null or
					// empty, so a reference to an entry with message "" and default "Title" yields
					// "Title". If no such entry exists, the stripped key stays as the message.
					message = message.substring("$$ENTRY_REF$$".length());
					BundleEntryInfo lastEntryInfo = entry.getLocaleInfo().getBundleEntryInfo(message);
					if (lastEntryInfo != null) {
						message = StringUtils.defaultIfEmpty(lastEntryInfo.getMessage(),
								lastEntryInfo.getDefaultMessage());
					}
				}
				entry.setMessage(StringUtils.defaultIfEmpty(message, entry.getKey()));
			}
			viewer.refresh();
		}
	}

	private List<?> getTableSelectedElements() {
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection) sel).toList();
		}
		return Collections.emptyList();
	}
}
