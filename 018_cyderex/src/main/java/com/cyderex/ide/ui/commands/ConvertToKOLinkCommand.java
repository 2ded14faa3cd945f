/*
 * Converts a generic link into a KO link by passing the KO link type to the shared conversion
 * command, with no extra attributes.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IKOLink;

public class ConvertToKOLinkCommand extends ConvertToGenerictLinkCommand {

	public ConvertToKOLinkCommand(IGenericLink link, ClipboardElementSet clipboardElementSet) {
		super(link, IKOLink.class, "KOLink", clipboardElementSet);
	}

}
