/*
 * Gives each property group a stable id and a display name.
 */
package com.cyderex.commons.mf;

/**
 * A group of element properties (e.g. "General", "Appearance").
 */
public interface IPropertyGroup {

	String getId();

	String getName();
}
