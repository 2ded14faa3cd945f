package com.cyderex.commons.base.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * An attachment part in a multipart message
 * 
 * @see MultipartRelatedRequestEntity
 */
final class AttachmentPart extends FilePart {

    /** the CID */
    private String contentId;

    /**
     * Constructor that takes a file source
     * 
     * @param name
     *            {@link Part#getName() name}
     * @param fileName
     *            {@link FilePartSource#getFileName() fileName}
     * @param file
     *            {@link FilePartSource#FilePartSource(String, File) file}
     * @param contentId
     *            the content id
     * @throws FileNotFoundException
     *             if the <i>file</i> is not a normal file or if it is not
     *             readable.
     */
    public AttachmentPart(String name, String fileName, File file, String contentId) throws FileNotFoundException {
        // FilePart opens the file here, so a missing or unreadable file fails when the part is
        // built, before any byte is sent.
        super(name, fileName, file);
        this.contentId = contentId;
    }

    /**
     * @see org.apache.commons.httpclient.methods.multipart.FilePart#send(java.io.OutputStream)
     */
    public void send(OutputStream out) throws IOException {
        /*
         * Content-ID: ${cid}
         * \r\n
         * Content-Disposition: attachment; name="${attachment.name}"; filename="${attachment.filename}"
         * \r\n
         * \r\n
         * <BINARY DATA>
         * \r\n
         */
        out.write(EncodingUtil.getAsciiBytes("Content-ID: "));
        // The content id is written exactly as given, with no angle brackets added. Callers
        // wanting the <...> form must include the brackets themselves. All header values here are
        // sent as ASCII bytes.
        out.write(EncodingUtil.getAsciiBytes(this.contentId));
        out.write(CRLF_BYTES);
        out.write(EncodingUtil.getAsciiBytes("Content-Disposition: attachment; name="));
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes(getName()));
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes("; filename="));
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes(getSource().getFileName()));
        out.write(QUOTE_BYTES);
        out.write(CRLF_BYTES);
        out.write(CRLF_BYTES);
        // The trailing CRLF ends the data, so the next boundary line written by
        // MultipartMixedPart.sendData starts on a line of its own.
        sendData(out);
        out.write(CRLF_BYTES);
    }
}
