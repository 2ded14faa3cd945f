package com.cyderex.commons.mf.ui.palette;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.palette.PaletteRoot;

/**
 * Basic interface for classic and simple palette edit part factories.
 */
public interface IMFPaletteEditPartFactory extends EditPartFactory {

    /**
     * Indicates if this factory is for the classic palette.
     */
    public boolean isClassic();

    /**
     * Indicates if this factory is for the horizontal palette.
     */
    public boolean isHorizontal();

    /**
     * Creates a new {@link PaletteRoot} for this kind of palette
     */
    public PaletteRoot createPaletteRoot();
}
