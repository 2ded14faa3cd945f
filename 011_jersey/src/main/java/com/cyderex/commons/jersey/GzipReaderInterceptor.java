package com.cyderex.commons.jersey;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

/**
 * The Class GzipReaderInterceptor.
 *
 * Enables to accept client requests with gzip encoded text by decompressing
 * the request entity stream before it is read.
 */
public final class GzipReaderInterceptor implements ReaderInterceptor {

  /* (non-Javadoc)
   * @see javax.ws.rs.ext.ReaderInterceptor#aroundReadFrom(javax.ws.rs.ext.ReaderInterceptorContext)
   */
  @Override
  public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {

    InputStream originalInputStream = context.getInputStream();
    // The stream is swapped before proceed() so the entity reader sees decompressed bytes; the
    // GZIPInputStream constructor reads the gzip header at once and throws on non-gzip input.
    context.setInputStream(new GZIPInputStream(originalInputStream));

    return context.proceed();
  }

}
