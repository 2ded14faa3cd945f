/*
 * Sets one attribute of a model element through the pair command, with a null second name so only
 * one change is recorded.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.gef.EditPartViewer;

public class SetAttributeCommand extends SetAttributePairCommand {

	public SetAttributeCommand(IMFElement modelElem, String qname, String value, String modelId, EditPartViewer viewer) {
		super(modelElem, qname, null, value, null, modelId, viewer);
	}
}
