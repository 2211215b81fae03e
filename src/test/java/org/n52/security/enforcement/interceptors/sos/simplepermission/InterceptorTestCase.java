/*
 * Gives the interceptor tests one way to build an interceptor, wrap GET or POST bodies, run them
 * in either direction and read the result back as text. create wires each interceptor to a
 * decision service that reads the permissions file on every decision. subject gives a Subject
 * whose principal name the rules are matched against. refusal turns an expected enforcement
 * refusal into its message so tests can compare it.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.function.ThrowingRunnable;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.stubs.StandInDecisionService;

import com.sun.security.auth.UserPrincipal;

/**
 * Runs the interceptors as the stand-in host joins them, against the rules in
 * src/test/resources/permissions.txt for the service http://sos.test.
 */
public abstract class InterceptorTestCase {

	/**
	 * Begins with a space so it can be spliced straight after an element name, and removed again
	 * with replace(GML, "").
	 */
	protected static final String GML = " xmlns:gml=\"http://www.opengis.net/gml/3.2\"";

	protected static SosInterceptor create(Class type) throws Exception {
		// The class must be a SosInterceptor with a public constructor taking a Map; it always
		// gets an empty one.
		SosInterceptor interceptor = (SosInterceptor) type.getConstructor(Map.class).newInstance(new HashMap());
		// The path is relative, so the tests must run from the project root; the file is read
		// afresh on each decision.
		interceptor.setDecisionService(new StandInDecisionService(new File("src/test/resources/permissions.txt")));
		return interceptor;
	}

	protected static SecuredServiceRequest get(String queryString) {
		return new SecuredServiceRequest(new QueryStringPayload(queryString, "UTF-8"), utf8(), "http://sos.test");
	}

	protected static SecuredServiceRequest post(String xml) {
		return new SecuredServiceRequest(new TextualPayload(xml, "UTF-8"), utf8(), "http://sos.test");
	}

	/** @return the text of the request that goes on */
	protected static String request(SosInterceptor interceptor, String user, SecuredServiceRequest request)
			throws Exception {
		// A refusal thrown by doRequest is not caught here but reaches the caller, so refusal()
		// can catch it.
		return text(interceptor.doRequest(subject(user), new InterceptorRequest(request)).getPayload());
	}

	/** @return the text of the response that comes back */
	protected static String response(SosInterceptor interceptor, String user, SecuredServiceRequest request,
			String xml) throws Exception {
		Transferable response = new Transferable(new TextualPayload(xml, "UTF-8"), utf8());
		// The response is paired with the request as built by the test, not with what doRequest
		// would forward.
		return text(interceptor.doResponse(subject(user), new InterceptorResponse(request, response)).getPayload());
	}

	/** @return the message of the refusal */
	protected static String refusal(ThrowingRunnable run) {
		// Fails the test if nothing is thrown or the exception is not an
		// EnforcementServiceException.
		return assertThrows(EnforcementServiceException.class, run).getMessage();
	}

	protected static Subject subject(String user) {
		Subject subject = new Subject();
		// The decision service compares each principal's name with a rule's subject, so this one
		// name decides which rules apply.
		subject.getPrincipals().add(new UserPrincipal(user));
		return subject;
	}

	protected static String text(Payload payload) throws Exception {
		// Decoded as UTF-8 to match the charset attribute every payload is built with.
		return new String(payload.getAsStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map utf8() {
		Map attributes = new HashMap();
		// A fresh map per call, so no request shares attributes with another.
		attributes.put("Content-Charset", "UTF-8");
		return attributes;
	}

}
