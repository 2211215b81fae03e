/*
 * Checks the GetDataAvailability interceptor in both directions. On requests, denied values are
 * dropped from the procedure, featureOfInterest and observedProperty lists. A category left with
 * nothing permitted refuses the request, as does an empty request for a user without broad enough
 * rules. On responses, members with a denied id are removed, phenomenon times are narrowed to the
 * time obligation, and valueCount goes from every kept member. Unparsable responses are refused.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.n52.security.enforcement.chain.SecuredServiceRequest;

public class SOSGetDataAvailabilityInterceptorTest extends InterceptorTestCase {

	private static final String GDA = "<gda:GetDataAvailability xmlns:gda=\"http://www.opengis.net/sosgda/1.0\">";

	/**
	 * Declares gda, gml and xlink, so every member built by member() resolves its prefixes.
	 */
	private static final String RESPONSE = "<gda:GetDataAvailabilityResponse xmlns:gda=\"http://www.opengis.net/sosgda/1.0\""
		+ GML + " xmlns:xlink=\"http://www.w3.org/1999/xlink\">";

	private static final String NOT_AUTHORIZED = "Request not authorized!";

	/**
	 * The request every response is paired with; it names only procedure p1.
	 */
	private final SecuredServiceRequest request = get("request=GetDataAvailability&procedure=p1");

	/** Denied values are stripped from query strings and XML, names matching in any case */
	@Test
	public void stripsDeniedValues() throws Exception {
		SosInterceptor interceptor = create(SOSGetDataAvailabilityInterceptor.class);
		// p2 and f2 are dropped from their comma lists, the parameter order stays, and the
		// lower-case featureofinterest name is still matched.
		assertEquals("request=GetDataAvailability&procedure=p1&featureofinterest=f1",
			request(interceptor, "bob", get("request=GetDataAvailability&procedure=p1,p2&featureofinterest=f1,f2")));
		// Only the denied p2 element goes; the rest of the XML stays.
		assertEquals(GDA + "<gda:procedure>p1</gda:procedure><gda:observedProperty>o1</gda:observedProperty>"
			+ "</gda:GetDataAvailability>", request(interceptor, "bob", post(GDA + "<gda:procedure>p1</gda:procedure>"
			+ "<gda:procedure>p2</gda:procedure><gda:observedProperty>o1</gda:observedProperty>"
			+ "</gda:GetDataAvailability>")));
	}

	@Test
	public void refusesCategoryWithNothingPermitted() {
		// Procedure p1 is permitted, but observedProperty o2 is its category's only value and is
		// denied, so the whole request is refused.
		assertEquals(NOT_AUTHORIZED, refusal(() -> request(create(SOSGetDataAvailabilityInterceptor.class), "bob",
			get("request=GetDataAvailability&procedure=p1&observedProperty=o2"))));
	}

	@Test
	public void emptyRequestNeedsEveryWildcard() throws Exception {
		SosInterceptor interceptor = create(SOSGetDataAvailabilityInterceptor.class);
		// Bob's body names nothing at all, and that refusal has its own message.
		assertEquals("Empty request is not allowed for this user",
			refusal(() -> request(interceptor, "bob", post(GDA + "</gda:GetDataAvailability>"))));
		// Admin's empty GET goes on unchanged.
		assertEquals("request=GetDataAvailability", request(interceptor, "admin", get("request=GetDataAvailability")));
	}

	/**
	 * Members with a denied id are removed; the time obligation narrows a period, keeps one
	 * inside, drops one outside, and removes the valueCount of those kept
	 */
	@Test
	public void filtersResponse() throws Exception {
		// Members in order: one begins before alice's window, one lies inside, one falls in 2021,
		// and one names the denied procedure p2.
		String filtered = response(create(SOSGetDataAvailabilityInterceptor.class), "alice", request, RESPONSE
			+ member("p1", "o1", "2019-06-01T00:00:00Z", "2020-03-01T00:00:00Z")
			+ member("p1", "o1", "2020-02-01T00:00:00Z", "2020-03-01T00:00:00Z")
			+ member("p1", "o1", "2021-01-01T00:00:00Z", "2021-02-01T00:00:00Z")
			+ member("p2", "o1", "2020-02-01T00:00:00Z", "2020-03-01T00:00:00Z")
			+ "</gda:GetDataAvailabilityResponse>");
		// The first period is cut to begin 2020-01-01, the second is unchanged, and the 2021 and
		// p2 members are gone.
		String kept = RESPONSE + member("p1", "o1", "2020-01-01T00:00:00Z", "2020-03-01T00:00:00Z")
			+ member("p1", "o1", "2020-02-01T00:00:00Z", "2020-03-01T00:00:00Z") + "</gda:GetDataAvailabilityResponse>";
		// replace removes every valueCount, so each kept member must lose its own.
		assertEquals(kept.replace("<gda:valueCount>5</gda:valueCount>", ""), filtered);
	}

	@Test
	public void refusesResponseWithoutPermittedObservedProperty() {
		// Bob's only member has observedProperty o2, so nothing permitted remains and the response
		// is refused.
		assertEquals(NOT_AUTHORIZED, refusal(() -> response(create(SOSGetDataAvailabilityInterceptor.class), "bob",
			request, RESPONSE + member("p1", "o2", "2020-02-01T00:00:00Z", "2020-03-01T00:00:00Z")
				+ "</gda:GetDataAvailabilityResponse>")));
	}

	@Test
	public void refusesUnparsableXml() {
		// RESPONSE alone is an unclosed start tag, so it cannot parse.
		assertEquals("Could not parse response document as XML.",
			refusal(() -> response(create(SOSGetDataAvailabilityInterceptor.class), "bob", request, RESPONSE)));
	}

	/**
	 * Builds one member with featureOfInterest f1 and valueCount 5; only procedure,
	 * observedProperty and the period vary.
	 */
	private static String member(String procedure, String observedProperty, String begin, String end) {
		return new StringBuffer("<gda:dataAvailabilityMember><gda:procedure xlink:href=\"").append(procedure)
			.append("\"/><gda:observedProperty xlink:href=\"").append(observedProperty)
			.append("\"/><gda:featureOfInterest xlink:href=\"f1\"/><gda:phenomenonTime><gml:TimePeriod gml:id=\"t\">")
			.append("<gml:beginPosition>").append(begin).append("</gml:beginPosition><gml:endPosition>").append(end)
			.append("</gml:endPosition></gml:TimePeriod></gda:phenomenonTime><gda:valueCount>5</gda:valueCount>")
			.append("</gda:dataAvailabilityMember>").toString();
	}

}
