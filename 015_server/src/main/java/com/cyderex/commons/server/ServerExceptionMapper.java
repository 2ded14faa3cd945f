/*
 * Converts a ServerException that reaches JAX-RS into an HTTP response whose body is the exception
 * message.
 */
package com.cyderex.commons.server;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public final class ServerExceptionMapper implements ExceptionMapper<ServerException> {

	@Override
	public Response toResponse(final ServerException e) {
		// Only CLIENT yields 400; SERVER and a null type both fall through to 500.
		return Response.status(e.getType() == ServerException.Type.CLIENT ? Response.Status.BAD_REQUEST
				: Response.Status.INTERNAL_SERVER_ERROR) //
				.entity(e.getMessage()).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
}
