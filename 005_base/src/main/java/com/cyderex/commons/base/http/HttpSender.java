package com.cyderex.commons.base.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This class allows sending a HTTP request of some type specified in
 * {@link MethodType} and getting a response in a {@link HttpResponse} instance.
 * 
 * A typical sending request using this API can be generalized as:
 * 
 * <pre>
 * <code>
 * HttpResponse res = new HttpSender.Builder(methodType).... build().send();
 * ... use res
 * </code>
 * </pre>
 * 
 * <p>
 * Before trying to send any request look at {@link MethodType} constants to
 * understand how the request will configured.
 * </p>
 * <p>
 * In case of a multipart parameter is required, use
 * {@link MethodType#MULTIPART_RELATED_POST}. This allows retrieving
 * {@link HttpResponse response}'s main message and its attachments using
 * {@link HttpResponse#getMessage()} and {@link HttpResponse#getAttachments()}.
 * </p>
 * 
 * <p>
 * The {@link Builder} returns a {@link HttpSender} instance with the request
 * configured using its methods.
 * </p>
 * 
 * <p>
 * Apart from the method type, the builder parameters are optional; if no
 * client is set a new one is created.
 * </p>
 * 
 * <p>
 * Finally, it's important to remember that the returned {@link HttpResponse}
 * instance should be closed to dispose local resources created while receiving
 * the HTTP response.
 * </p>
 * 
 * 
 * 
 */
public final class HttpSender {

    /**
     * The default threshold value beyond which file based stream instead of
     * memory based stream should be used.
     **/
    public static final int DEFAULT_MEMORY_THRESHOLD = 100 * 1024;

    /**
     * Possible HTTP method
     */
    public static enum MethodType {
                                                 /**
                                              * A HTTP GET
                                              */
                                                 GET,
                                                 /**
                                              * A HTTP POST
                                              */
                                                 POST,
                                                 /**
                                              * A multypart related HTTP POST
                                              */
                                                 MULTIPART_RELATED_POST
    }

    /**
     * Builder for {@link HttpSender},
     */
    public static final class Builder {

        /** the method type */
        private final MethodType methodType;
        /** the URI to connect to */
        private String uri;
        /** the headers */
        private final Map<String, String> headers = Maps.newHashMap();
        /** the parameters */
        private final List<Parameter<?>> params = Lists.newArrayList();
        /** the protocol'parameters */
        private final Map<String, Object> protocolParams = Maps.newHashMap();
        /** client used to execute request */
        private HttpClient client;
        /** the entity content or null */
        private Entity entity;
        /**
         * Maximum size for caching in memory. This value is used only when
         * {@link HttpResponse} is parsed an the content and attachments are
         * cached in memory
         */
        private int memoryThreshold = DEFAULT_MEMORY_THRESHOLD;

        /**
         * Creates a builder specifying the method type.
         * 
         * @param methodType
         *            the method type, required.
         */
        public Builder(MethodType methodType) {
            // A null method type is only rejected by build().
            this.methodType = methodType;
        }

        /**
         * Sets the client to be used. If not set a new client is created.
         * 
         * @param client
         *            the client
         * @return this
         */
        public Builder client(HttpClient client) {
            // Null leaves the default: the sender then creates its own HttpClient.
            this.client = client;
            return this;
        }

        /**
         * Sets the URI to connect to, required.
         * 
         * @param uri
         *            the URI
         * @return this
         */
        public Builder uri(String uri) {
            // Not checked here. A null or malformed URI fails only when send() creates the method.
            this.uri = uri;
            return this;
        }

        /**
         * Adds a single header.
         * 
         * @param name
         *            the name
         * @param value
         *            the value
         * @return this
         */
        public Builder header(String name, String value) {
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(value);
            // Headers are keyed by name, so setting the same name again replaces the earlier
            // value. One name cannot carry several values.
            headers.put(name, value);
            return this;
        }

        /**
         * Sets the request entity.
         * 
         * @param content
         *            the content, required
         * @param contentType
         *            the content type
         * @param charset
         *            the charset
         * @return this
         */
        public Builder entity(String content, String contentType, String charset) {
            Preconditions.checkNotNull(content);
            // Replaces any earlier entity. GET ignores it, POST sends it as the body, and
            // MULTIPART_RELATED_POST sends it as the root part.
            this.entity = new Entity(content, contentType, charset);
            return this;
        }

        /**
         * Adds a parameter
         * 
         * @param name
         *            the name of the parameter, required
         * @param value
         *            the value of the parameter, required
         * @return this
         */
        public Builder parameter(String name, String value) {
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(value);
            // Parameters keep their insertion order, and duplicate names are kept. GET puts them
            // in the query string and POST sends them as form fields. MULTIPART_RELATED_POST drops
            // string parameters.
            params.add(new StringParameter(name, value));
            return this;
        }

        /**
         * Creates a new attachment
         * 
         * @param name
         *            the name of the attachment parameter (see
         *            {@link Part#getName()})
         * @param file
         *            the file
         * @param fileName
         *            the filename, if {@code null} equals to the last part of
         *            the file reference
         * @param contentId
         *            the content Id
         * @return this
         */
        public Builder parameter(String name, File file, @Nullable String fileName, String contentId) {
            Preconditions.checkNotNull(name);
            Preconditions.checkNotNull(file);
            // fileName and contentId are not checked here, and the file is not opened until
            // send(). With GET or POST, an attachment makes send() throw IllegalStateException.
            this.params.add(new AttachmentParameter(name, file, fileName, contentId));
            return this;
        }

        /**
         * Sets a protocol parameter
         * 
         * @param key
         *            the key
         * @param value
         *            the value
         * @return this
         */
        public Builder protocolParameter(String key, Object value) {
            // Applied to the method's HttpMethodParams at send time. Setting the same key again
            // replaces the earlier value.
            protocolParams.put(key, value);
            return this;
        }

        /**
         * Sets the (optional) memory threshold value beyond which file based
         * stream instead of memory based stream should be used.
         * 
         * @param memoryThreshold
         *            the memory threshold, default is
         *            {@link HttpSender#DEFAULT_MEMORY_THRESHOLD}
         * @return this
         * @see HttpSender#DEFAULT_MEMORY_THRESHOLD
         */
        public Builder memoryThreshold(int memoryThreshold) {
            // Not validated. Every part of each response built by this sender uses it.
            this.memoryThreshold = memoryThreshold;
            return this;
        }

        public HttpSender build() {
            // The method type is the only field checked at build time.
            Preconditions.checkNotNull(this.methodType);
            return new HttpSender(this);
        }

    }

    /** the method type */
    private final MethodType methodType;
    /** the URI to connect to */
    private final String uri;
    /** the headers */
    private final Map<String, String> headers;
    /** the parameters */
    private final List<Parameter<?>> params;
    /** the protocol'parameters */
    private final Map<String, Object> protocolParams;
    /** client used to execute request */
    private final HttpClient client;
    /** the entity content or null */
    private final Entity entity;

    /** maximum size of data allowed in memory - above that file based caching */
    private final int memoryThreshold;

    private HttpSender(Builder builder) {
        this.methodType = builder.methodType;
        // The client, given or created here, is reused by every send() of this sender.
        this.client = builder.client != null ? builder.client : new HttpClient();
        this.uri = builder.uri;
        // Immutable copies: changing the builder after build() does not affect this sender, and
        // one builder can build several senders.
        this.headers = ImmutableMap.copyOf(builder.headers);
        this.params = ImmutableList.copyOf(builder.params);
        this.protocolParams = ImmutableMap.copyOf(builder.protocolParams);
        this.entity = builder.entity;
        this.memoryThreshold = builder.memoryThreshold;
    }

    /**
     * Send the request.
     * 
     * @return The result, never null.
     * @throws HttpException
     *             if an unrecoverable error occurs
     * @throws IOException
     *             if an I/O (transport) error occurs
     */
    public HttpResponse send() throws HttpException, IOException {
        HttpMethodBase method = null;
        // Each send() builds a fresh method, so the same sender can be sent more than once.
        switch (this.methodType) {
            case GET:
                method = new GetMethod(this.uri);
                setStringParameters(method);
                break;
            case POST:
            	method = new PostMethod(this.uri);
                setStringParameters(method);
                // Form parameters and the entity are both applied to the same POST method.
                setEntity((PostMethod) method);
                break;
            case MULTIPART_RELATED_POST:
                method = new PostMethod(this.uri);
                // Only the entity and the attachments are sent on this path.
                setMultipartRelatedParameters((PostMethod) method);
                break;
            default:
                // Reached only by a MethodType constant that has no case above.
                throw new UnsupportedOperationException("Unsupported method type: " + this.methodType);
        }
        // Headers go on after the body is configured. addRequestHeader appends rather than
        // replaces.
        setHeaders(method);
        HttpMethodParams methodParams = method.getParams();
        for (Map.Entry<String, Object> param : this.protocolParams.entrySet()) {
            methodParams.setParameter(param.getKey(), param.getValue());
        }
        
        // Blocks until the status line and headers arrive. The body is read later, in
        // HttpResponse.parse, so the connection stays held until the response is closed. The
        // status code is not checked: error responses come back like any other.
        this.client.executeMethod(method);
        
        // The caller owns this response and must close it to release the connection and delete any
        // temp files.
        return new HttpResponse(method, this.memoryThreshold);
    }

    /**
     * Sets the entity. If {@link #entity} is {@code null} nothing is set.
     * 
     * @param method
     *            the method
     * @throws UnsupportedEncodingException
     *             if entity text error
     */
    private void setEntity(PostMethod method) throws UnsupportedEncodingException {
        if (this.entity != null) {
            // The content type and charset are passed through as given, null included.
            method.setRequestEntity(new StringRequestEntity(this.entity.content, this.entity.contentType, this.entity.charset));
        }
    }

    private void setHeaders(HttpMethod method) {
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            method.addRequestHeader(header.getKey(), header.getValue());
        }
    }

    private void setStringParameters(HttpMethod method) {
        List<NameValuePair> nvPairs = Lists.newArrayList();
        for (Parameter<?> parameter : this.params) {
            // An AttachmentParameter throws IllegalStateException here, before any request is
            // sent.
            nvPairs.add(parameter.toNameValuePair());
        }
        // Only GetMethod and PostMethod receive parameters. Any other method gets none.
        if (method instanceof GetMethod) {
            method.setQueryString(nvPairs.toArray(new NameValuePair[0]));
        } else if (method instanceof PostMethod) {
            ((PostMethod) method).addParameters(nvPairs.toArray(new NameValuePair[0]));
        }
    }

    /**
     * Sets the multi part parameter
     * 
     * @param method
     *            the method
     * @throws FileNotFoundException
     *             in case an attachment file is not found
     * @see AttachmentParameter
     */
    private void setMultipartRelatedParameters(PostMethod method) throws FileNotFoundException {        
        List<Part> parts = Lists.newArrayList();
        // root part
        if(entity != null){
            // The root part is added first, so it precedes the attachments in the body.
            MultipartRelatedRootPart rootPart = new MultipartRelatedRootPart("rootpart", entity.content, entity.charset);
            rootPart.setContentType(entity.contentType);
            parts.add(rootPart);
        }

        // attachments; parts other than attachments are ignored
        List<AttachmentPart> attachments = Lists.newArrayList();
        for (Parameter<?> parameter : this.params) {
            // toPart() opens each attachment file, so a missing file fails send() before the
            // connection is used. String parameters are converted but not kept.
            Part p = parameter.toPart();
            if(p instanceof AttachmentPart){
                attachments.add((AttachmentPart) p);
            }
        }
        // The mixed part is built only when attachments exist, because MultipartMixedPart rejects
        // an empty list.
        if(!attachments.isEmpty()){
            MultipartMixedPart attachmentsPart = new MultipartMixedPart(ImmutableList.copyOf(attachments),
                    MultipartMixedPart.generateMultipartBoundary());
            parts.add(attachmentsPart);
        }
        // create & set entity
        MultipartRelatedRequestEntity requestEntity = new MultipartRelatedRequestEntity(
                parts.toArray(new Part[0]), method.getParams());
        // With neither an entity nor attachments, the request entity has no parts.
        method.setRequestEntity(requestEntity);
    }

    /**
     * Wrapper of attachment data.
     * 
     */
    private static final class AttachmentData {

        /** the file */
        private final File file;
        /** the file name */
        private final String fileName;
        /** the content Id */
        private final String contentId;

        /**
         * @param file
         * @param fileName
         * @param contentId
         */
        AttachmentData(File file, String fileName, String contentId) {
            // Values are stored as given. fileName and contentId may be null.
            this.file = file;
            this.fileName = fileName;
            this.contentId = contentId;
        }
    }

    /**
     * Abstract parameter class.
     * 
     * @param <T>
     */
    private static abstract class Parameter<T> {

        /** the (parameter) name */
        protected final String name;
        /** the value (could be a file or a string) */
        protected final T value;

        /**
         * Creates the parameter
         * 
         * @param name
         *            the name, required
         * @param value
         *            the value, required
         */
        public Parameter(String name, T value) {
            // No null checks here. Builder.parameter checks name and value before construction.
            this.name = name;
            this.value = value;
        }

        /**
         * Allows defining the Name-Value pair in case of the request is a GET
         * or POST without Multipart
         */
        protected abstract NameValuePair toNameValuePair() throws IllegalStateException;

        /**
         * Returns this parameter as part of a multi-part message. Concrete
         * implementations should configure a {@link Part} that handles they
         * body.
         * 
         * @return the part
         * @throws FileNotFoundException
         *             of parameter is of type {@link AttachmentParameter} and
         *             file is not found
         */
        protected abstract Part toPart() throws FileNotFoundException;
    }

    /**
     * String based parameter
     */
    private static final class StringParameter extends Parameter<String> {

        /**
         * @param name
         * @param stringPart
         */
        public StringParameter(String name, String stringPart) {
            super(name, stringPart);
        }

        @Override
        protected NameValuePair toNameValuePair() throws IllegalStateException {
            return new NameValuePair(this.name, this.value);
        }

        @Override
        protected Part toPart() throws FileNotFoundException {
            return new StringPart(this.name, this.value);
        }
    }

    /**
     * File attachment parameter
     */
    private static final class AttachmentParameter extends Parameter<AttachmentData> {

        /**
         * @param name
         * @param file
         * @param fileName
         * @param contentId
         */
        public AttachmentParameter(String name, File file, String fileName, String contentId) {

            super(name, new AttachmentData(file, fileName, contentId));

        }

        /**
         * Not implemented, should never be called. This parameters work just in
         * multi-part requests.
         */
        @Override
        protected NameValuePair toNameValuePair() throws IllegalStateException {
            // setStringParameters calls this for every parameter, so an attachment makes a GET or
            // POST send() fail.
            throw new IllegalStateException(
                    "An attachment parameter cannot be converted to a string value suitable for a GET or POST method: a multipart POST method is required");
        }

        @Override
        protected Part toPart() throws FileNotFoundException {
            // A new AttachmentPart is built, and the file reopened, on every call.
            return new AttachmentPart(this.name, this.value.fileName, this.value.file, this.value.contentId);
        }

    }

    /**
     * Simple entity content wrapper
     */
    private static final class Entity {

        /** the content */
        private final String content;
        /** the contentType */
        private final String contentType;
        /** the charset */
        private final String charset;

        /**
         * Creates an entity.
         * 
         * @param content
         *            the content
         * @param contentType
         *            the content type
         * @param charset
         *            the charset
         * 
         */
        public Entity(String content, String contentType, String charset) {
            this.content = content;
            this.contentType = contentType;
            this.charset = charset;
        }

    }
}
