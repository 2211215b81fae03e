/*
 * Base for interceptors that act only on the request side. Subclasses supply doRequest, while
 * doResponse hands the chain's response back untouched. Either constructor can be used, and the
 * property map one passes its map on to SosInterceptor.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.util.Map;

import javax.security.auth.Subject;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;

public abstract class RequestInterceptor extends SosInterceptor {

	public RequestInterceptor() {

	}

	public RequestInterceptor(Map properties) {
		super(properties);
	}

	public abstract SecuredServiceRequest doRequest(Subject subject,
			InterceptorRequest interceptorRequest)
			throws InterceptorException, EnforcementServiceException;

	/**
	 * The response side is a pass-through, so a subclass enforces only on the way in and needs no
	 * response handling of its own.
	 */
	public Transferable doResponse(Subject subject,
			InterceptorResponse interceptorResponse) throws InterceptorException, EnforcementServiceException {
		// doing nothing in response -> just returning
		return interceptorResponse.getResponse();
	}

}
