/*
 * Creation palette entry with an empty label and description and the EMPTY_16x1 image at both
 * sizes; its factory returns null for both the new object and its type, so it creates nothing.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;

import org.eclipse.gef.requests.CreationFactory;

public class EmptyCreationToolEntry extends MFCreationToolEntry {

	public EmptyCreationToolEntry() {
		super(
			EmptyCreationToolEntry.class.getName(),
			"",
			"",
			new CreationFactory(){
				public Object getNewObject() {
					return null;
				}
				public Object getObjectType() {
					return null;
				}
			},
			MFImages.EMPTY_16x1.getDescriptor(),
			MFImages.EMPTY_16x1.getDescriptor());
	}

}
