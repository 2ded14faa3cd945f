/*
 * Loads a project whose data model holds one subtype with an accented name and one integer
 * attribute, then runs the name-and-type command on that attribute with text naming the subtype.
 * It checks that the attribute now carries the subtype's base type and the subtype's id.
 */
package com.cyderex.ide.ui.commands;

import static org.junit.Assert.*;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.junit.Test;

/**
 * The "name:type" text typed on an attribute: a type named in the user's language, with a letter
 * outside A-Z, is found among the data model's subtypes.
 */
public class SetAttributeNameAndTypeCommandTest {

	@Test
	public void aSubtypeWithAnAccentedNameIsFound() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load("<WebProject id='wp'><DataModel><SubType id='st1' name='C\u00f3digo' type='string'/>"
				+ "<Entity id='ent1' name='Product'><Attribute id='att1' name='code' type='integer'/></Entity></DataModel></WebProject>");
		IAttribute attr = (IAttribute) project.getElementById("att1");
		new SetAttributeNameAndTypeCommand(attr, "code:C\u00f3digo", null).execute();
		// The concat gives "string st1": @type was set to the subtype's base type, and @subType
		// holds the subtype's id, not its name.
		assertEquals("string st1", attr.valueOf("concat(@type, ' ', @subType)"));
	}
}
