/*
 * Checks that each interceptor hands back, as the very same object, the direction it does not
 * process. A request-side interceptor must return the response it was given from doResponse, and a
 * response-side one must return the request it was given from doRequest. assertSame fails on any
 * copy, even an equal one.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertSame;

import java.util.HashMap;

import javax.security.auth.Subject;

import org.junit.Test;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;

/**
 * The bases pass on the direction they do not handle.
 */
public class BaseInterceptorsTest extends InterceptorTestCase {

	@Test
	public void requestInterceptorReturnsResponseAsReceived() throws Exception {
		SecuredServiceRequest request = get("service=SOS&request=GetCapabilities");
		// The response has no payload at all, since only its identity is compared.
		Transferable response = new Transferable(null, new HashMap());
		assertSame(response, create(SOSAllowedOperationInterceptor.class)
			.doResponse(subject("bob"), new InterceptorResponse(request, response)));
	}

	@Test
	public void responseInterceptorForwardsRequestAsReceived() throws Exception {
		// Both overrides are trivial, so only the inherited doRequest is under test.
		ResponseInterceptor interceptor = new ResponseInterceptor(new HashMap()) {
			public Transferable doResponse(Subject subject, InterceptorResponse interceptorResponse) {
				return null;
			}

			protected String getActionId(String checkedBaseUrl) {
				return checkedBaseUrl;
			}
		};
		SecuredServiceRequest request = get("service=SOS&request=DescribeSensor&procedure=p9");
		assertSame(request, interceptor.doRequest(subject("bob"), new InterceptorRequest(request)));
	}

}
