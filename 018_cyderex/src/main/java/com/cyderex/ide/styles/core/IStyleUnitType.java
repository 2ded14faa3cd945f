/*
 * Exposes the unit layouts found in one unit type folder of a style.
 */
package com.cyderex.ide.styles.core;

import java.util.List;

/**
 * A unit type of a style: the folder Units/<unit type> with its unit layouts.
 */
public interface IStyleUnitType extends IStyleModelElement {

	List<IElementLayout> getUnitLayouts();
}
