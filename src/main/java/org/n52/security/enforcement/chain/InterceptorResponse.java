package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * What an interceptor receives on the way back: the service's answer and the request it answers.
 */
public class InterceptorResponse {

	private final SecuredServiceRequest request;

	private final Transferable response;

	public InterceptorResponse(SecuredServiceRequest request, Transferable response) {
		this.request = request;
		this.response = response;
	}

	public SecuredServiceRequest getRequest() {
		return request;
	}

	public Transferable getResponse() {
		return response;
	}

}
