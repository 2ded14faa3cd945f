package com.cyderex.commons.mf.ui.palette;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.palette.PaletteToolbar;

public class MFPaletteToolbar extends PaletteToolbar {

    public MFPaletteToolbar(String label) {
        super(label);
        // The class literal keeps this prefix for subclasses too. For example, "Tools" gives
        // "com.cyderex.commons.mf.ui.palette.MFPaletteToolbar.Tools".
        setId(MFPaletteToolbar.class.getName() + "." + StringUtils.defaultString(label));
    }
}
