package com.cyderex.commons.base.http;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * A {@linkplain MultipartRequestEntity} that sets the content type to
 * {@code multipart/related}.
 */
final class MultipartRelatedRequestEntity extends MultipartRequestEntity {

	/**
	 * Creates a new MIME multipart request body.
	 *
	 * @param parts
	 *            the array of parts to transmit
	 * @param params
	 *            the parameters to use
	 */
	MultipartRelatedRequestEntity(Part[] parts, HttpMethodParams params) {
		super(parts, params);
	}

	/**
	 * Gets the content-type of this request.
	 *
	 * @return the content-type
	 */
	@Override
	public String getContentType() {

		// The superclass value has the form multipart/form-data; boundary=...; replacing only the
		// first form-data keeps the boundary parameter intact.
		String contentType = super.getContentType();

		// change form-data to related
		contentType = contentType.replaceFirst("form-data", "related");

		// append type="text/xml" attribute
		contentType += "; type=\"text/xml\"";

		// Each call rebuilds the value from the superclass, so the type parameter appears exactly
		// once.
		return contentType;
	}
}
