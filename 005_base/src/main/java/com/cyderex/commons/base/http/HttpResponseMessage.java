/*
 * Holds the main payload of an HTTP response as cached bytes plus the charset used to decode them
 * into text; reads throw once the owning response is closed.
 */
package com.cyderex.commons.base.http;

import com.google.common.base.Preconditions;
import com.google.common.io.CharSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;
import java.nio.charset.Charset;

public final class HttpResponseMessage extends AbstractHttpResponsePart {

    private final Charset charset;

    HttpResponseMessage(HttpResponse response, Charset charset, FileBackedOutputStream stream) {
        super(response, stream);
        Preconditions.checkNotNull(charset);
        this.charset = charset;
    }

    public Charset getCharset() {
        return this.charset;
    }

    CharSource asCharSource() throws IOException {
        return asByteSource().asCharSource(getCharset());
    }

    /**
     * Decodes the whole cached body into one string, so even a body spilled to disk is fully
     * loaded into memory.
     */
    public String getBody() throws IOException {
        return asCharSource().read();
    }
}
