/*
 * Resolves one documentation DTD public identifier for SAX parsing by opening the DTD file
 * packaged in the com.cyderex.commons.doc plugin bundle.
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
   * Shared stateless instance; the private constructor makes this the only way to get one.
   */
  public static final EntityResolver INSTANCE = new WRDocEntityResolver();
  
  private WRDocEntityResolver() {
    // nothing to do
  }
  
  @Override
  public InputSource resolveEntity(final String publicId,
      final String systemId) throws SAXException, IOException {
    // serve the documentation DTD from the bundle, leave any other entity to the default resolution
    if ("-//CydeRex//CydeRex Documentation DTD 1.0//EN".equals(publicId)) {
      Bundle commonBundle = Platform.getBundle("com.cyderex.commons.doc");
      // With false, FileLocator opens the path as written, without substituting $-variables such
      // as $nl$.
      return new InputSource(FileLocator.openStream(commonBundle,
          new Path("DTD/WRDoc.dtd"), false));
    }
    // A null InputSource makes the SAX parser fetch the systemId itself.
    return null;      
  }

}
