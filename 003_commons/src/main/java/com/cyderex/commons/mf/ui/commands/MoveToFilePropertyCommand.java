/*
 * Extends a text property update with an optional file-path attribute. When a file attribute name
 * is given, the element's current value is saved, and the new path is written on redo and the
 * saved one restored on undo.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IPath;

public class MoveToFilePropertyCommand extends UpdateTextPropertyCommand {

	private final boolean changeFileAttr;
	private final String fileAttrName;
	private final String oldPath;
	private final String newPath;

	public MoveToFilePropertyCommand(IMFElement elem, String textElemName, String fileAttrName, IPath path,
			Class<? extends IMFElement> publicType) {
		super(elem, "", textElemName, publicType, false);
		this.fileAttrName = fileAttrName;
		// A blank attribute name turns path handling off; both paths then stay null, so doCompute
		// adds no change.
		changeFileAttr = !StringUtils.isBlank(fileAttrName);
		if (changeFileAttr) {
			newPath = (path != null) ? path.toString() : null;
			oldPath = elem.valueOf("@" + fileAttrName);
		} else {
			newPath = oldPath = null;
		}
	}

	@Override
	protected void doCompute() {
		super.doCompute();
		// The command counts as changed if the text or the path differs; two null paths compare
		// equal.
		changed |= !(ObjectUtils.equals(oldPath, newPath));
	}

	public void undo() {
		if (!changed) {
			return;
		}
		super.undo();
		if (changeFileAttr) {
			setAttribute(elem, fileAttrName, oldPath);
		}
	}

	public void redo() {
		if (!changed) {
			return;
		}
		super.redo();
		if (changeFileAttr) {
			setAttribute(elem, fileAttrName, newPath);
		}
	}

}
