/*
 * Checks the allowed-operation interceptor. A permitted operation goes on unchanged, and any other
 * is refused with a message naming the operation. The operation comes from the request parameter
 * in GET and from the root element in POST.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SOSAllowedOperationInterceptorTest extends InterceptorTestCase {

	/** An operation goes on only if the decision service permits it, for GET and POST */
	@Test
	public void forwardsOnlyPermittedOperations() throws Exception {
		SosInterceptor interceptor = create(SOSAllowedOperationInterceptor.class);
		assertEquals("service=SOS&request=GetCapabilities",
			request(interceptor, "bob", get("service=SOS&request=GetCapabilities")));
		assertEquals("Operation <DescribeSensor> is not permitted!",
			refusal(() -> request(interceptor, "bob", get("service=SOS&request=DescribeSensor&procedure=p1"))));
		// The operation name here is the root element's local name, GetObservation, not a
		// parameter.
		assertEquals("Operation <GetObservation> is not permitted!", refusal(() -> request(interceptor, "bob",
			post("<sos:GetObservation xmlns:sos=\"http://www.opengis.net/sos/2.0\"/>"))));
	}

}
