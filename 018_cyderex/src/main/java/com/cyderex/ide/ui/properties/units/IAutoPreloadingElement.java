package com.cyderex.ide.ui.properties.units;

import com.cyderex.commons.mf.IMFElement;

/**
 * Interface to implement to get notified when values have to be auto preloaded.
 *
 */
public interface IAutoPreloadingElement extends IUnitPropertyItem {
    /**
     * Fills the item's values from the given model.
     */
    public abstract void fill(IMFElement model);
}
