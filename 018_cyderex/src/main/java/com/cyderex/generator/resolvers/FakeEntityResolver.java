/*
 * Resolves every entity, whatever its public or system ID, to a zero-length stream, so the parser
 * never reads any external DTD or entity.
 */
package com.cyderex.generator.resolvers;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FakeEntityResolver
  implements EntityResolver
{
  public static final EntityResolver INSTANCE = new FakeEntityResolver();

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
  {
    return new InputSource(IOUtils.toInputStream(""));
  }
}
