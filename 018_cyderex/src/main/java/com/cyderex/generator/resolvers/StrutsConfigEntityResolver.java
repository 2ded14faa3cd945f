/*
 * Maps the Struts configuration 1.2 and 1.3 DTD public IDs to DTD resources in this class's
 * package, so documents declaring either are parsed against a local DTD.
 */
package com.cyderex.generator.resolvers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StrutsConfigEntityResolver
  implements EntityResolver
{
  public static final EntityResolver INSTANCE = new StrutsConfigEntityResolver();

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException {
    if ("-//Apache Software Foundation//DTD Struts Configuration 1.2//EN".equals(publicId)) {
      InputStream in = getClass().getResourceAsStream("struts-config_1_2.dtd");
      return new InputSource(in);
    }
    if ("-//Apache Software Foundation//DTD Struts Configuration 1.3//EN".equals(publicId)) {
      InputStream in = getClass().getResourceAsStream("struts-config_1_3.dtd");
      return new InputSource(in);
    }
    // Unmatched public IDs return null so the parser resolves them its usual way; the system ID is
    // never consulted.
    return null;
  }
}
