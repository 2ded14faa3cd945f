/*
 * Writes a group of attachment parts as one nested multipart/mixed part of an outgoing request.
 * The boundary is fixed at construction and placed in the part's content type. It is then reused
 * before each attachment and in the closing delimiter. The disposition headers come from
 * sendDispositionHeader and the body from sendData, which hands each attachment's own headers and
 * bytes to AttachmentPart.send.
 */
package com.cyderex.commons.base.http;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import org.apache.commons.httpclient.methods.multipart.PartBase;
import org.apache.commons.httpclient.util.EncodingUtil;

final class MultipartMixedPart extends PartBase {

    /** CHARs used to generate random boundary */
    private static byte[] MULTIPART_CHARS = EncodingUtil.getAsciiBytes("-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

    private List<AttachmentPart> attachments;

    private byte[] boundary;

    /**
     * Creates a new multipart/mixed part wrapping the attachments.
     * 
     * @param attachments
     *            the attachments, at least one is required.
     * @param boundary
     *            the boundary separating the attachments.
     */
    public MultipartMixedPart(List<AttachmentPart> attachments, byte[] boundary) {
        // The content type is built by a static helper because the super constructor must run
        // first, so the empty-list check comes only after it.
        super("mixedpart", getContentType(boundary), null, "binary");
        Preconditions.checkArgument(!attachments.isEmpty(), "One or more attachment is required");
        this.attachments = attachments;
        this.boundary = boundary;
    }

    /**
     * Generates a random multipart boundary string.
     * 
     * @return the generated boundary
     */
    static byte[] generateMultipartBoundary() {
        Random rnd = new Random();
        // The length is 30 to 40 bytes: nextInt(11) yields 0 to 10, so a draw of 7 gives 37
        // characters picked from MULTIPART_CHARS.
        byte[] bytes = new byte[rnd.nextInt(11) + 30];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = MULTIPART_CHARS[rnd.nextInt(MULTIPART_CHARS.length)];
        }
        return bytes;
    }

    @Override
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        /*
         * Content-ID: <mixedpart@multipart.example>
         * \r\n
         * Content-Disposition: attachment; name="${name}"
         */
        out.write(EncodingUtil.getAsciiBytes("Content-ID: "));
        out.write(EncodingUtil.getAsciiBytes("<mixedpart@multipart.example>"));
        out.write(CRLF_BYTES);

        out.write(EncodingUtil.getAsciiBytes("Content-Disposition: attachment; name="));
        out.write(QUOTE_BYTES);
        out.write(EncodingUtil.getAsciiBytes(getName()));
        out.write(QUOTE_BYTES);
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        // Each attachment is preceded by its own delimiter line made of EXTRA_BYTES, the boundary
        // and CRLF.
        for (AttachmentPart attachment : this.attachments) {
            out.write(EXTRA_BYTES);
            out.write(this.boundary);
            out.write(CRLF_BYTES);
            attachment.send(out);
        }
        // The closing delimiter puts EXTRA_BYTES on both sides of the boundary, marking the end of
        // the nested body after the last attachment.
        out.write(EXTRA_BYTES);
        out.write(this.boundary);
        out.write(EXTRA_BYTES);
        out.write(CRLF_BYTES);
    }

    /**
     * An unknown length is reported because the attachments' sizes are not summed here.
     */
    @Override
    protected long lengthOfData() throws IOException {
        // cannot compute the length
        return -1;
    }

    private static String getContentType(byte[] boundary) {
        StringBuilder contentType = new StringBuilder();
        contentType.append("multipart/mixed; boundary=");
        contentType.append(EncodingUtil.getAsciiString(boundary));
        return contentType.toString();
    }
}
