/*
 * SAX entity resolver, shared through INSTANCE, that swaps in a DTD bundled next to this class.
 */
package com.cyderex.commons.startup.commons.wizards;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WR4ProjectEntityResolver implements EntityResolver {

	public static final EntityResolver INSTANCE = new WR4ProjectEntityResolver();
	
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// Matches on the end of the system id. Any other entity returns null, so the parser
		// resolves it in its usual way.
		if(systemId.endsWith("WebML.dtd")) {
			//Filter to avoid validation at parse time
			InputStream in = getClass().getResourceAsStream("FakeWebML.dtd");
			return new InputSource(in);
		}
		return null;
	}

}
