/*
 * Serves a DTD from a bundle during SAX parsing when the public identifier matches one fixed
 * value; any other entity goes to the parser's default lookup.
 */
package com.cyderex.commons.doc.resolvers;

import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WRDocEntityResolver implements EntityResolver {

  /**
   * Shared instance; the private constructor leaves this as the only one.
   */
  static public final EntityResolver INSTANCE = new WRDocEntityResolver();

  private WRDocEntityResolver() {
  }

  /* (non-Javadoc)
   * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
      IOException {
    // Calling equals on the literal lets a null publicId fall through.
    if ("-//CydeRex//CydeRex Documentation DTD 1.0//EN".equals(publicId)) {
      Bundle bundle = Platform.getBundle("com.cyderex.commons.doc");
      return new InputSource(FileLocator
          .openStream(bundle, new Path("DTD/WRDoc.dtd"), false));
    }
    // Returning null makes the parser open systemId itself.
    return null;
  }

}
