package com.cyderex.ide.ui.properties;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.cyderex.ide.model.ISubUnit;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

/**
 * Description keys: the key of a model element's property is the key its description was stored
 * under when the description files were read.
 */
public class WRPropertyDescriptionHelperTest {

	@Test
	public void aModelElementsLabelIsShortenedAsTheDescriptionFilesOne() {
		// built without its constructor, which reads the descriptions out of the plug-in's bundle
		WRPropertyDescriptionHelper helper = new ObjenesisStd().newInstance(WRPropertyDescriptionHelper.class);
		assertEquals(helper.createKey("SubUnit", null, "General", "Unit Configuration"),
				helper.createKey(mock(ISubUnit.class), "General", "Unit Configuration"));
	}
}
