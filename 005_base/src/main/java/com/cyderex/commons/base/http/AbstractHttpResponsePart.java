package com.cyderex.commons.base.http;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An HTTP response part (i.e., either a message or an attachment). It provides
 * access to the resource data in a byte stream manner, so this allows reading
 * data of any size. At the same time it allows to automatically save in memory
 * parts smaller than a certain size , while flushing to the file system part
 * bigger than that, please take a look to {@link FileBackedOutputStream} for
 * more information.
 * <p>
 * Also, this class hides closing to the client. In fact, closing the part is
 * going to be done internally when the response containing this class is
 * closed. For this reason, invoking methods after the response has been closed
 * will cause {@link IllegalStateException}s (see the individual methods
 * javadoc).
 * 
 */
abstract class AbstractHttpResponsePart {

    /**
     * Only close() logs. It swallows reset failures so that one part failing cannot stop the
     * response from disposing the others.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractHttpResponsePart.class.getName());

    /** the response containing this part */
    private final HttpResponse response;
    /** the data of the part itself */
    private final FileBackedOutputStream stream;

    /**
     * Creates the part
     * 
     * @param response
     *            the response containing this part.
     * @param stream
     *            the data of the part itself
     */
    AbstractHttpResponsePart(HttpResponse response, FileBackedOutputStream stream) {
        // Both are required. The response is the only place that records whether this part's data
        // is still valid.
        Preconditions.checkNotNull(response);
        Preconditions.checkNotNull(stream);
        this.response = response;
        this.stream = stream;
    }

    /**
     * Creates a {@link ByteSource} which could be used to read the part
     * content. Any invocation of this method returns a new {@link ByteSource}
     * instance, but each instance will access to the same part content. So it's
     * perfectly legal to open more than one stream at the same time. But it's
     * important to note that data is divided in memory and on file system
     * according to the part size and the memory threshold parameter of
     * {@link HttpSender.Builder#memoryThreshold(int)}. So it's
     * important to remember to close the stream as soon as possible.
     * 
     * An example:
     * 
     * <pre>
     * <code>
     * HttpResponse res = ...
     * ByteSource bs = res.getMessage().asByteSource();
     * InputStream is = bs.openStream();
     * try {
     *   // do something with data
     * } finally {
     *   is.close();
     * }
     * ...
     * // close the response
     * res.close();
     * </code>
     * </pre>
     * 
     * @return the {@link ByteSource} just specified. This value is never
     *             {@code null}.
     * @throws IllegalStateException
     *             if the containing response is closed
     * @see FileBackedOutputStream#asByteSource()
     * @see HttpSender.Builder#memoryThreshold(int)
     * @see HttpResponse#close()
     */
    public final ByteSource asByteSource() {
        // This is checked on every call, not once, because the response can be closed after the
        // part was handed out. After close() the stream has been reset and its data is gone.
        checkResponseNotClosed();
        return this.stream.asByteSource();
    }

    /**
     * Returns the stream containing the part data
     * 
     * @return the stream containing the part data
     */
    protected FileBackedOutputStream getFileBackedOutputStream() {
        // Subclasses fill the stream through this while they are built. For example, an attachment
        // copies its MIME part into it.
        return this.stream;
    }

    /**
     * Checks the response is not closed.
     * 
     * @throws IllegalStateException
     *             if the response containing this part is closed.
     */
    private void checkResponseNotClosed() {
        // The closed state lives only in the owning response. A part has no flag of its own.
        if (this.response.isClosed()) {
            throw new IllegalStateException("HTTP response is closed");
        }
    }

    /**
     * Only the owning response calls this. Resetting drops the in-memory buffer and deletes any
     * temp file the data spilled to.
     */
    final void close() {
        try {
            this.stream.reset();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "IOException thrown while closing Closeable.", e);
        }
    }

}
