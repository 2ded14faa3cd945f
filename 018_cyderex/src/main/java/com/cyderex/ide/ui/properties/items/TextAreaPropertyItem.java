/*
 * Moves the text currently in a text area into a workspace file and, when an attribute name is
 * given, records that move as a model change. moveToFileLinkRun reads the current text and asks
 * the user for a file through WorkspaceFileSelectionDialog. It then writes the text as bytes,
 * overwriting an existing file or creating a new one, and passes a MoveToFilePropertyCommand to
 * the property section. Element labels come from WebMLElementLabelProvider.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.MoveToFilePropertyCommand;
import com.cyderex.commons.mf.ui.properties.AbstractTextAreaPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Text area property item whose content can be moved to a workspace file.
 */
public abstract class TextAreaPropertyItem extends AbstractTextAreaPropertyItem	 {
	public TextAreaPropertyItem(String attrName, String labelText,
			String contentType, boolean enableClearLink, int externalEditorCount) {
		super(attrName, labelText, contentType, enableClearLink, externalEditorCount);
	}

	protected final void moveToFileLinkRun(MFPropertySection propSection, String attrName, String extension) {
		IMFElement model = propSection.getSingleModel();
		String currentText = retrieveCurrentText();
		final WorkspaceFileSelectionDialog.DialogResult dialogResult = WorkspaceFileSelectionDialog.chooseFile(
				elem, attrName, extension, Workbenches.getActiveShell(),
				"Select a file for '" + WebMLElementLabelProvider.INSTANCE.getText(model) + "':",
				getMoveToFileLinkToolTip());
		// A null dialogResult, or a result with no path or no file, means there is nothing to
		// write, so the method returns without touching the workspace or the model.
		IPath path = dialogResult != null ? dialogResult.path : null;
		if (path == null) {
			return;
		}
		
		IFile wsFile = dialogResult != null ? dialogResult.file : null;
		if(wsFile == null){
			return;
		}

		try {
			// MFPlugin.getContents turns the text into the bytes written to the file, whether the
			// file is overwritten or created below.
			InputStream inputStream = new ByteArrayInputStream(
					MFPlugin.getContents(currentText));
			if (wsFile.exists()) {
				// The two true flags are IFile's force and keepHistory, so the write goes ahead
				// even if the file is out of sync with the file system, and the old contents go to
				// local history.
				wsFile.setContents(inputStream, true, true, null);
			} else {
				wsFile.create(inputStream, true, null);
			}
			// The file is written even when attrName is blank; in that case the model is left
			// unchanged and no command reaches the section.
			if (!StringUtils.isBlank(attrName)) {
				propSection.valueChanged(
						"",
						new MoveToFilePropertyCommand(elem, elemName,
								attrName, path, getTextNodePublicType()),
						"Change " + getLabelText());
			}
		} catch (Throwable exc) {
			// Any failure, whether writing the file or building the command, is logged and never
			// rethrown, so the file may already hold the new text when the model update fails.
			WRUIStartupPlugin.logException(
					exc,
					"Unable to write the file: "
							+ (wsFile != null ? wsFile.getFullPath() : "?"),
					"com.cyderex.commons.mf.ui");
		}
	}
	

	@Override
	protected AbstractMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
