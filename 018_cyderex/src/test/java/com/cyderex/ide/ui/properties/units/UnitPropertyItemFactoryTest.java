/*
 * Mocks one unit property of type TYPE, with a label and the names of its type and subtype
 * attributes, and checks that the factory returns a property item for it.
 */
package com.cyderex.ide.ui.properties.units;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cyderex.ide.units.core.IUnitProperty;

import org.junit.Test;

/**
 * The property items a unit type's properties get in the Properties view.
 */
public class UnitPropertyItemFactoryTest {

	@Test
	public void aTypePropertyWithoutExcludedTypesGetsItsItem() {
		IUnitProperty prop = mock(IUnitProperty.class);
		when(prop.getType()).thenReturn(IUnitProperty.Type.TYPE.getElementName());
		when(prop.getLabel()).thenReturn("Type");
		// Only these two extra keys are stubbed; any other key, such as a list of excluded types,
		// returns Mockito's default of null.
		when(prop.get("typeAttributeName")).thenReturn("type");
		when(prop.get("subTypeAttributeName")).thenReturn("subType");

		// Only a non-null item is checked; the second argument is passed through as it is.
		assertNotNull(UnitPropertyItemFactory.createPropertyItem(prop, 2));
	}
}
