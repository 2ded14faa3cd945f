/*
 * Adds nothing to AbstractModulePropertySection; all behaviour is inherited.
 */
package com.cyderex.ide.ui.properties;

public class ContentModulePropertySection
extends AbstractModulePropertySection {
}
