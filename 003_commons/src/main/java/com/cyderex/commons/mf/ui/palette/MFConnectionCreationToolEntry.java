/*
 * A connection creation tool entry that also takes an id, applied with setId after the GEF
 * constructor has set the label, description, factory and icons.
 */
package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

public class MFConnectionCreationToolEntry extends ConnectionCreationToolEntry {

    public MFConnectionCreationToolEntry(String id, String label, String shortDesc, CreationFactory factory,
            ImageDescriptor iconSmall, ImageDescriptor iconLarge) {
        super(label, shortDesc, factory, iconSmall, iconLarge);
        setId(id);
    }
}
