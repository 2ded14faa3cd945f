package com.cyderex.commons.base.http;

import com.google.common.io.ByteStreams;
import com.google.common.io.FileBackedOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.StatusLine;

/**
 * A HTTP response. It mainly provides two things:
 * <ul>
 * <li>{@link #getMessage()} gives access to the main payload message</li>
 * <li>{@link #getAttachments()} gives access to possible attachments</li>
 * </ul>
 * This class instances can be correctly retrieved executing a request with an
 * {@link HttpSender}.
 * <p>
 * We build the response in a blocking manner, caching on memory/file system
 * according to a threshold (this value could be set with
 * {@link HttpSender.Builder#memoryThreshold(int)}). This means that by the time
 * the message is returned, you will have all data locally cached.
 * 
 * After using a response, you should call {@link #close()} so to dispose
 * temporary data stored in local files. After invoking this method, any further
 * invocation of {@link HttpResponseMessage}, {@link HttpResponseAttachment} or
 * {@link HttpResponse} methods could cause an {@link IllegalStateException}
 * (please read individual methods javadoc for more information).
 */
public final class HttpResponse implements Closeable {

    /** the executed method */
    private HttpMethodBase method;
    /**
     * the status code for result of {@link HttpMethod#getStatusCode()}
     */
    private int statusCode;

    /**
     * the status line
     */
    private StatusLine statusLine;
    /**
     * the status text {@link HttpMethod#getStatusText()}
     */
    private String statusText;
    /**
     * a flag indicating if this response is closed
     */
    private boolean closed = false;
    /**
     * the maximum value of memory for holding data (including attachments)
     */
    private int memoryThreshold;

    /**
     * the parsed message
     */
    private HttpResponseMessage mainMessage;

    /**
     * the attachments, if any
     */
    private List<HttpResponseAttachment> attachments;

    /**
     * Creates the result.
     * 
     * @param method
     *            the method the result refers to
     * @param memoryThreshold
     *            the maximum value of memory for holding data (including
     *            attachments)
     */
    HttpResponse(HttpMethodBase method, int memoryThreshold) {
        // The status values are read here, so they stay readable after close() has released the
        // connection.
        this.method = method;
        this.statusCode = method.getStatusCode();
        this.statusLine = method.getStatusLine();
        this.statusText = method.getStatusText();
        this.memoryThreshold = memoryThreshold;
    }

    /**
     * result of {@link HttpMethod#getStatusCode()}
     * 
     * @return the status code for this result
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * the status line of the the result ({@link HttpMethodBase#getStatusLine()}
     * )
     * 
     * @return the status line of the the result
     */
    public StatusLine getStatusLine() {
        return this.statusLine;
    }

    /**
     * the status text of the the result ({@link HttpMethodBase#getStatusText()}
     * )
     * 
     * @return the status text of the the result
     */
    public String getStatusText() {
        return this.statusText;
    }

    /**
     * In case of a result coming from a simple request, returns the main message
     * with the result. If the result is a multi-part result, returns the main
     * payload extracted from the multiple parts. Note that when this method is
     * successfully invoked, the response is parsed and contains the
     * {@link #getAttachments() attachments} and later
     * {@link #getAttachments()} is able to execute resolution in a quick way.
     * 
     * @return the main message of the response
     * @throws IllegalStateException
     *             thrown in case this HttpResponse has yet been closed
     * @throws IOException
     *             if there is an output error with streams
     * @see {@link #getAttachments()}
     */
    public HttpResponseMessage getMessage() throws IOException {
        // A null mainMessage doubles as the "not parsed yet" flag. Both getters parse on first use
        // and reuse the result afterwards. If parse throws, the next call runs parse again.
        if (this.mainMessage == null) {
            parse();
        }
        return this.mainMessage;
    }

    /**
     * In case of a result composed of a multi-part result, returns attachments
     * eventually binded to the result. If the "main" message is not multi-part
     * but single, returns an empty list. Note that when this method is
     * successfully invoked, the response is parsed and contains the
     * {@link #getMessage() main message} and later {@link #getMessage()} is
     * able to execute resolution in a quick way.
     * 
     * @return the list of attachments of the message, could be empty if there
     *             aren't attachments
     * @throws IllegalStateException
     *             thrown in case this HttpResponse has been closed
     * @throws IOException
     *             if there is an output error with streams
     * @see {@link #getMessage()}
     */
    public List<HttpResponseAttachment> getAttachments() throws IOException {
        // Same lazy check as getMessage(). One parse sets both the message and the attachments.
        if (this.mainMessage == null) {
            parse();
        }
        return this.attachments;
    }

    /**
     * Parses the method lazily .
     * 
     * @throws IOException
     *             if parsing or download fails
     * @throws IllegalStateException
     *             if the response is closed
     */
    private void parse() throws IOException {
        // Checked before any read, so a closed response never touches the released connection.
        checkNotClosed();
        // Responses that Multiparts.isMultipartRelated accepts are split into a message and
        // attachments. Every other content type becomes a single message.
        if(Multiparts.isMultipartRelated(HttpMethods.getResponseContentType(this.method))){
            MultipartParser parser = new MultipartParser(this, this.memoryThreshold);
            parser.parse(this.method);
            this.mainMessage = parser.getMessage();
            this.attachments = parser.getAttachments();
        } else {
            // The whole body is copied now. Bytes beyond memoryThreshold go to a temp file, which
            // close() later deletes.
            FileBackedOutputStream fileBackedOutStream= new FileBackedOutputStream(this.memoryThreshold);
            InputStream in = this.method.getResponseBodyAsStream();
            
            // A response with no body stream yields an empty message rather than a null one.
            if (in != null) {
                ByteStreams.copy(in, fileBackedOutStream);
            }
            // The message is decoded with the charset HttpClient reports for the response.
            this.mainMessage = new HttpResponseMessage(this, Charset.forName(this.method.getResponseCharSet()), fileBackedOutStream);
            // Single-part responses always have an empty, immutable attachment list.
            this.attachments = Collections.emptyList();
        }
    }

    /**
     * Checks the response is not closed
     * 
     * @throws IllegalStateException
     *             if the response is closed.
     */
    private void checkNotClosed() {
        if (this.closed) {
            throw new IllegalStateException("HTTP connection is closed");
        }
    }

    /**
     * Returns {@code true} if this response is closed.
     * 
     * @return {@code true} if this response is closed.
     */
    boolean isClosed() {
        return this.closed;
    }

    /**
     * Closes the response, releasing the connection and disposing the cached
     * message and attachments.
     */
    @Override
    public void close() throws IOException {
        // A second close() does nothing.
        if (isClosed()) {
            return;
        }
        // The flag is set before anything is released, so parts see the response as closed even if
        // a later step throws.
        this.closed = true;
        // The parsed parts are already cached locally, so they no longer need the connection.
        this.method.releaseConnection();
        // This is null when the response was never parsed. No data was cached in that case.
        if (this.mainMessage != null) {
            this.mainMessage.close();
        }
        if (this.attachments != null) {
            for (HttpResponseAttachment a : this.attachments) {
                a.close();
            }
        }

    }
}
