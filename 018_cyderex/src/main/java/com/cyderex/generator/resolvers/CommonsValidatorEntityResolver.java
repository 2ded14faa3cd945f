/*
 * Serves the Commons Validator 1.1.3 rules DTD from a resource in this class's package, matched by
 * public ID only, so the parser never fetches it from its system ID.
 */
package com.cyderex.generator.resolvers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommonsValidatorEntityResolver
  implements EntityResolver
{
  public static final EntityResolver INSTANCE = new CommonsValidatorEntityResolver();

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
  {
    if ("-//Apache Software Foundation//DTD Commons Validator Rules Configuration 1.1.3//EN".equals(publicId)) {
      InputStream in = getClass().getResourceAsStream("validator_1_1_3.dtd");
      return new InputSource(in);
    }
    // Any other public ID returns null, so the parser falls back to its default resolution.
    return null;
  }
}
