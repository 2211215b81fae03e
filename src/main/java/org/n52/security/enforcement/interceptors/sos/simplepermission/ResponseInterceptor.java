/*
 * Base for interceptors that act only on the response side. Subclasses implement doResponse, and
 * doRequest returns the incoming secured request as received unless a subclass overrides it. The
 * property map constructor passes its map on to SosInterceptor, and the no-argument one leaves the
 * superclass defaults.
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

public abstract class ResponseInterceptor extends SosInterceptor {

	public ResponseInterceptor() {

	}

	public ResponseInterceptor(Map properties) {
		super(properties);
	}

	public abstract Transferable doResponse(Subject subject,
			InterceptorResponse interceptorResponse)
			throws InterceptorException, EnforcementServiceException;

	/**
	 * The request is forwarded unchanged, so enforcement for subclasses of this base happens only
	 * once the service has answered.
	 */
	public SecuredServiceRequest doRequest(Subject subject,
			InterceptorRequest interceptorRequest) throws InterceptorException,
			EnforcementServiceException {
		// doing nothing in request -> just returning
		return interceptorRequest.getRequest();
	}

}
