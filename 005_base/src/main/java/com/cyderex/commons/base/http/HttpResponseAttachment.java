package com.cyderex.commons.base.http;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jvnet.mimepull.MIMEPart;

/**
 * An attachment of an HTTP response. See {@link HttpResponse#getAttachments()}.
 * 
 */
public final class HttpResponseAttachment extends AbstractHttpResponsePart {

    /** the CID of the attachment part */
    private final String contentId;
    /** the file name */
    private final String fileName;

    /**
     * Number of bytes copied into the stream. It stays 0 when the part has no content stream.
     * MultipartParser subtracts it from its remaining memory budget.
     */
    private long length;

    /**
     * Creates the attachment reading it from a MIME part.
     * 
     * @param response
     *            the response containing the attachment
     * @param part
     *            the MIME part containing the attachment
     * @param memoryThreshold
     *            the max memory threshold. Above this treshold we swap to disk
     *            caching.
     * @throws IOException
     *             if reading the part fails
     */
    HttpResponseAttachment(HttpResponse response, MIMEPart part, int memoryThreshold) throws IOException {
        super(response, new FileBackedOutputStream(memoryThreshold));
        // readOnce() lets the content be read a single time, so it is copied fully here. The copy
        // outlives the MIME part.
        InputStream inStream = part.readOnce();
        if (inStream != null) {
            this.length = ByteStreams.copy(inStream, getFileBackedOutputStream());
        }
        this.contentId = part.getContentId();
        this.fileName = computeFilename(part);
    }

    /**
     * Returns the CID, which is used by the main payload message to reference
     * this attachment.
     * 
     * @return the CID
     */
    public String getContentId() {
        return this.contentId;
    }

    /**
     * Returns the attachment file name.
     * 
     * @return the attachment file name
     */
    public String getFileName() {
        return this.fileName;
    }

    long getLength() {
        return this.length;
    }

    /**
     * Takes the file name from the Content-Disposition "filename", then from the
     * Content-Type "name", falling back to the content id.
     */
    private String computeFilename(MIMEPart part) {
        // Order of lookup: the first non-empty "filename" among all Content-Disposition headers,
        // then the Content-Type "name", then the content id. For example, Content-Type "image/png;
        // name=a.png" with no disposition filename gives "a.png".
        List<String> contentDispositions = part.getHeader("Content-Disposition");
        if (contentDispositions != null) {
            for (String contentDisposition : contentDispositions) {
                String fileName = HttpMethods.getHeaderParameter(contentDisposition, "filename");
                if (!Strings.isNullOrEmpty(fileName)) {
                    return fileName;
                }
            }
        }
        String name = HttpMethods.getHeaderParameter(part.getContentType(), "name");
        if (!Strings.isNullOrEmpty(name)) {
            return name;
        }
        return part.getContentId();
    }
}
