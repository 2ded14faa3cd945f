package com.cyderex.commons.mf.ui.palette;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.palette.PaletteDrawer;

public class MFPaletteDrawer extends PaletteDrawer {

    public MFPaletteDrawer(String label) {
        super(label);
        // A null label becomes empty. The class.toString() prefix makes label "Tools" give "class
        // com.cyderex.commons.mf.ui.palette.MFPaletteDrawer.Tools".
        setId(MFPaletteDrawer.class.toString()+ "." + StringUtils.defaultString(label));
    }

}
