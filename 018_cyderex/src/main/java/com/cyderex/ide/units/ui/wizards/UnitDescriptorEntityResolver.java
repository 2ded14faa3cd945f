/*
 * Serves the unit descriptor DTD from a classpath resource beside this class instead of fetching
 * the declared system id. All other entities return null, so the parser resolves them its default
 * way.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UnitDescriptorEntityResolver implements EntityResolver {

	public final static EntityResolver INSTANCE = new UnitDescriptorEntityResolver();
	
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		// Matched by suffix only, so any path or URL ending in this file name gets the bundled
		// copy.
		if (systemId.endsWith("unit-descriptor.dtd")) {
			InputStream in = getClass().getResourceAsStream("unit-descriptor.dtd");
			return new InputSource(in);
		} else {
			return null;
		}
	}

}
