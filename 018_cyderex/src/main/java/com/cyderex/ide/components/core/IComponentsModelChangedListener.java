/*
 * A callback interface; each call receives every delta of one change together in a single event.
 */
package com.cyderex.ide.components.core;

/**
 * Told when components projects, their validation rules or their files change.
 */
public interface IComponentsModelChangedListener {

	void componentsModelChanged(ComponentsModelChangedEvent event);
}
