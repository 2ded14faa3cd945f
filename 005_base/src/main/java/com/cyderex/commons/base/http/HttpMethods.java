package com.cyderex.commons.base.http;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Utility class supporting the {@link HttpMethod} interface.
 * 
 */
public final class HttpMethods {

    /** header name for {@link HttpMethod} content type */
    public static final String CONTENT_TYPE = "Content-Type";
    /** content type / boundary parameter */
    public static final String BOUNDARY = "boundary";
    /** content type / charset parameter */
    public static final String CHARSET = "charset";

    /**
     * Returns the value of the content type header of the HTTP method response
     * or {@code null} if such parameter does not exist.
     * 
     * @param method
     *            the method
     * @return the value of the content type header of the HTTP method response
     *             or {@code null} if such parameter does not exist
     * @see Header#getValue()
     */
    public static final String getResponseContentType(HttpMethod method) {
        // Returns null when the response has no Content-Type header. Callers must accept null.
        return getResponseHeaderValue(method, CONTENT_TYPE);
    }

    /**
     * Returns the value of the header of the HTTP method response indentified by
     * the <i>name</i> parameter name or {@code null} if such parameter does not
     * exist.
     * 
     * @param method
     *            the method
     * @param name
     *            the name of the parameter
     * @return the value of the header of the HTTP method response indentified by
     *             the <i>name</i> parameter name or {@code null} if such
     *             parameter does not exist
     * @see Header#getValue()
     */
    private static final String getResponseHeaderValue(HttpMethod method, String name) {
        Header header = method.getResponseHeader(name);
        if (header == null) {
            return null;
        }

        return header.getValue();

    }

    /**
     * Returns the value of a record inside the header just specified. A sample:
     * given the header {@code application/xml; charset="UTF-8"; boundary=boundary}
     * and the parameter {@code charset}, the result is going to be {@code UTF-8}.
     * 
     * @param headerValue
     *            the header to search in
     * @param name
     *            the parameter name
     * @return the value of the parameter or {@code null} if the specified
     *         parameter is not found
     */
    public static final String getHeaderParameter(@Nullable String headerValue, String name) {
        if (headerValue == null) {
            return null;
        }
        // Holds the value of whichever parameter was asked for, not only the boundary.
        String boundary = null;
        String boundaryString = name + "=";
        // Takes the first occurrence of "name=" in the header, compared case-sensitively. Returns
        // null if it is absent.
        int pos = headerValue.indexOf(boundaryString);
        if (pos == -1) {
            return null;
        }
        pos += boundaryString.length();
        // The value runs to the next ';' or to the end of the header. For "multipart/related;
        // boundary=abc; type=x" and name "boundary", the result is "abc".
        if (headerValue.indexOf(';', pos) == -1) {
            boundary = headerValue.substring(pos).trim();
        } else {
            boundary = headerValue.substring(pos, headerValue.indexOf(';', pos)).trim();
        }
        // A value that is empty after "name=" is returned as "", not null.
        if (boundary.length() > 0) {
            // A leading quote is taken to pair with the last character, and both are dropped. For
            // charset="UTF-8" the result is UTF-8.
            if (boundary.charAt(0) == '\"') {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        return boundary;
    }

}
