package org.n52.security.enforcement.chain;

/**
 * What an interceptor receives on the way in: the request to the secured service. Its
 * attributes are those of the request.
 */
public class InterceptorRequest {

	private final SecuredServiceRequest request;

	public InterceptorRequest(SecuredServiceRequest request) {
		this.request = request;
	}

	public SecuredServiceRequest getRequest() {
		return request;
	}

	public boolean isAttribute(String name) {
		return request.getAttributeValue(name) != null;
	}

	public Object getAttribute(String name) {
		return request.getAttributeValue(name);
	}

}
