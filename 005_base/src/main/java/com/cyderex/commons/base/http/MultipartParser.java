package com.cyderex.commons.base.http;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

/**
 * This class implements parsing of a HTTP method that contains a multi-part
 * response.
 * 
 * The first non multi-part part found is the main message, the others are
 * attachments. Nested multi-part parts are parsed recursively.
 * 
 * 
 * The expected response structure is:
 * 
 * <pre>
 * <code>
 *  HEADER1=
 *  HEADER2=
 *  Content-Type:application/xml; boundary=MULTIPART_BOUNDARY; charset=UTF_8
 *  MULTIPART_BOUNDARY
 *  Content-Type: application/${mainContentType}; id=ROOT_ID; charset=UTF_8
 *   [...] (other headers)
 *  Content-ID: <ROOT_ID>   
 *  MAIN_PAYLOAD
 *  MULTIPART_BOUNDARY
 *  Content-Type: [...]
 *  Content-ID: <${cid_1}>   
 *   [...] (other headers)
 *  MULTIPART_RESPONSE_PART1
 *  MULTIPART_BOUNDARY
 *  Content-Type: [...]
 *  Content-ID: <${cid_n}>   
 *   [...] (other headers)
 *  MULTIPART_RESPONSE_PART1
 *  MULTIPART_BOUNDARY
 *  </code>
 * </pre>
 * 
 * Notes:
 * <ul>
 * <li>the {@code charset} of the main message part is used to decode it</li>
 * <li>the headers of the parts could be empty</li>
 * </ul>
 * 
 */
final class MultipartParser {

    /**
     * MIME parsing configuration
     **/
    private MIMEConfig mimeCfg;
    /** threshold data before swapping to disk */
    private int memoryThreshold;
    /** the response being parsed */
    private HttpResponse response;
    /** the main message */
    private HttpResponseMessage message;
    /** the list of attachments */
    private List<HttpResponseAttachment> attachments;


    /**
     * Creates a {@link MultipartParser} and responsible to parse the method body as a multi part parser.
     * @param response the response the parsed parts belong to.
     * @param memoryThreshold the threshold beyond which data should be swapped to disk.
     */
    MultipartParser(HttpResponse response, int memoryThreshold) {
        this.response = response;
        this.memoryThreshold = memoryThreshold;
        this.attachments = Lists.newArrayList();
        this.mimeCfg = new MIMEConfig();
        // mimepull may spill large parts to files in the system temp directory.
        this.mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Parses a multi-part HTTP response into the main
     * {@link HttpResponseMessage message} and its attachments.
     * 
     * @param method
     *            the HTTP method to parse
     * @throws IOException
     *             in case of any error processing the body
     */
    void parse(HttpMethod method) throws IOException {
        // content type required to have boundary
        String contentType = HttpMethods.getResponseContentType(method);
        // The top-level boundary is required. Without it, parsing fails with an IOException before
        // the body is read.
        String boundary = HttpMethods.getHeaderParameter(contentType, HttpMethods.BOUNDARY);
        if (boundary == null) {
            throw new IOException("Could not find boundary. " + contentType);
        }
        parse(method.getResponseBodyAsStream(), boundary, true);
        // Replaced by an immutable copy after parsing, so the list handed to the response cannot
        // be changed.
        this.attachments = ImmutableList.copyOf(this.attachments);
    }

    /**
     * Parses a multi-part body, assumed not blank.
     * 
     * @param inputStream
     *            the body
     * @param boundary
     *            the expected boundary
     * @param first
     *            first time we parse (used to know if message is the main
     *            message)
     * @throws IOException
     *             in case of any error reading the body
     */
    private void parse(InputStream inputStream, String boundary, boolean first) throws IOException {
        MIMEMessage msg = new MIMEMessage(inputStream, boundary, this.mimeCfg);
        // This list holds every part of the message, the first one included.
        List<MIMEPart> attachments = msg.getAttachments();
        for (org.jvnet.mimepull.MIMEPart part : attachments) {
            String contentType = part.getContentType();
            // if is a multipart, parse recursively
            if (Multiparts.isMultipart(contentType)) {
                String boundary2 = HttpMethods.getHeaderParameter(part.getContentType(), HttpMethods.BOUNDARY);
                if (boundary2 == null) {
                    // Unlike a missing top-level boundary, a missing nested boundary fails with an
                    // unchecked exception.
                    throw new IllegalArgumentException("Could not find boundary in content type: " + part.getContentType());
                }
                parse(part.readOnce(), boundary2, false);
            // part is a body in itself: root or attachment
            } else {
                // main body
                if (first) {
                    first = false;
                    // The main part's own charset parameter decides how the message is decoded.
                    String charset = HttpMethods.getHeaderParameter(contentType, HttpMethods.CHARSET);
                    InputStream finalPartInputStream = part.readOnce();
                    FileBackedOutputStream xmlStream = new FileBackedOutputStream(this.memoryThreshold);
                    
                    if (finalPartInputStream != null) {
                        long count = ByteStreams.copy(finalPartInputStream, xmlStream);
                        // memoryThreshold is a budget shared by all parts. Each part's bytes are
                        // subtracted, so later parts get a lower in-memory limit. With 100 KiB and
                        // a 60 KiB message, the next attachment spills to a file after 40 KiB.
                        this.memoryThreshold -= count;
                    }
                    
                    this.message = new HttpResponseMessage(this.response, Charset.forName(charset != null ? charset : "UTF-8"), xmlStream);
                // atachment
                } else {
                    HttpResponseAttachment attachment = new HttpResponseAttachment(this.response, part, this.memoryThreshold);
                    this.attachments.add(attachment);
                    // Same budget rule as the main message, using the bytes the attachment copied.
                    this.memoryThreshold -= attachment.getLength();
                }
            }
            // The content has been copied by now, so mimepull can drop its own buffer or temp file
            // for this part.
            part.close();
        }
    }

    /**
     * Returns the parsed message.
     * 
     * @return the parsed message
     */
    HttpResponseMessage getMessage() {
        // Null when the body held no non-multipart part.
        return this.message;
    }

    /**
     * Returns the list of attachments of the message.
     * 
     * @return the list of attachments of the message, never {@code null} but
     *         could be empty if there aren't attachments
     */
    List<HttpResponseAttachment> getAttachments() {
        return this.attachments;
    }
}
