/*
 * Builds a bulk attribute command from at most two name and value pairs on one element, turning
 * each pair with a non-blank name into a change entry. A blank name drops its pair, so two blank
 * names give a command with no changes.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;

public class SetAttributePairCommand extends SetAttributesBulkCommand {

	public SetAttributePairCommand(final IMFElement modelElem, final String qname, final String qname2, final String value, final String value2, final String modelId, final EditPartViewer viewer) {
		super(modelElem, computeChangeInfo(modelElem, qname, qname2, value, value2), viewer);
	}

	/**
	 * SetAttributesBulkCommand can change several attributes at a time
	 * this class changes only two.
	 */
	private static final Collection<ChangeInfo> computeChangeInfo(final IMFElement modelElem, final String qname, final String qname2, final String value, final String value2) {
		final Collection<ChangeInfo> changeInfo = new HashSet<SetAttributesBulkCommand.ChangeInfo>();
		// A blank name skips its pair; a null value is turned into an empty string, so passing
		// null clears the attribute to "" rather than removing it.
		if (!StringUtils.isBlank(qname)) {
			changeInfo.add(new ChangeInfo(modelElem, qname, StringUtils.defaultString(value)));
		}
		if (!StringUtils.isBlank(qname2)) {
			changeInfo.add(new ChangeInfo(modelElem, qname2, StringUtils.defaultString(value2)));
		}
		return changeInfo;
	}
	
}
