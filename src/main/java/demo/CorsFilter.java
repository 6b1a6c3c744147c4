package demo;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Lets browser pages of other origins call the API: every answer names the caller's origin, or
 * any origin when the request has none.
 */
@Provider
public class CorsFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
		String origin = request.getHeaderString("Origin");
		MultivaluedMap<String, Object> headers = response.getHeaders();
		headers.putSingle("Access-Control-Allow-Origin", origin == null ? "*" : origin);
		headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, OPTIONS");
		headers.putSingle("Access-Control-Allow-Headers", "content-type, authorization, apikey");
	}
}
