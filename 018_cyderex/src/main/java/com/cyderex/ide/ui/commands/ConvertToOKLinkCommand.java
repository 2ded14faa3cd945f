/*
 * Converts a generic link into an OK link by passing the OK link type to the shared conversion
 * command, with no extra attributes.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IOKLink;

public class ConvertToOKLinkCommand extends ConvertToGenerictLinkCommand {

	public ConvertToOKLinkCommand(IGenericLink link, ClipboardElementSet clipboardElementSet) {
		super(link, IOKLink.class, "OKLink", clipboardElementSet);
	}

}
