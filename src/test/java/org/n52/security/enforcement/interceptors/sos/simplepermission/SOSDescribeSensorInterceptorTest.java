/*
 * Checks the DescribeSensor interceptor on requests. The named procedure decides per user whether
 * a GET or an SOS 1.0 or 2.0 POST goes on. A time obligation rewrites or adds the swes:validTime,
 * and a bad obligation fails with an InterceptorException rather than a refusal. Requests for
 * other operations pass through without a procedure check.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.enforcement.chain.InterceptorException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SOSDescribeSensorInterceptorTest extends InterceptorTestCase {

	/**
	 * An unclosed SOS 2.0 request naming procedure p1; each test appends further children and the
	 * closing tag.
	 */
	private static final String SWES = "<swes:DescribeSensor xmlns:swes=\"http://www.opengis.net/swes/2.0\"" + GML
		+ " service=\"SOS\" version=\"2.0.0\"><swes:procedure>p1</swes:procedure>";

	private static final String DENIED = "Access to sensor description denied!";

	/** The procedure decides, in KVP, SOS 1.0 and SOS 2.0 XML; other operations go on */
	@Test
	public void forwardsOnlyPermittedProcedure() throws Exception {
		SosInterceptor interceptor = create(SOSDescribeSensorInterceptor.class);
		// The parameter name is upper case here and lower case below, and both are expected to be
		// read; the permitted request goes on unchanged.
		assertEquals("request=DescribeSensor&PROCEDURE=p1",
			request(interceptor, "bob", get("request=DescribeSensor&PROCEDURE=p1")));
		assertEquals(DENIED, refusal(() -> request(interceptor, "bob", get("request=DescribeSensor&procedure=p2"))));
		String sos10 = "<sos:DescribeSensor xmlns:sos=\"http://www.opengis.net/sos/1.0\">"
			+ "<sos:procedure>p1</sos:procedure></sos:DescribeSensor>";
		// A permitted SOS 1.0 body must come back as the same string, so no rewrite may reformat
		// it.
		assertEquals(sos10, request(interceptor, "bob", post(sos10)));
		// The same procedure p1 is permitted for bob but denied for carol, so the decision is per
		// user.
		assertEquals(DENIED, refusal(() -> request(interceptor, "carol", post(SWES + "</swes:DescribeSensor>"))));
		// Carol is denied p1, yet a GetCapabilities goes on, showing other operations skip the
		// procedure check.
		assertEquals("request=GetCapabilities", request(interceptor, "carol", get("request=GetCapabilities")));
	}

	@Test
	public void refusesTwoProcedures() {
		// Refused even though both procedures are the permitted p1, because more than one
		// procedure is named.
		assertEquals(DENIED, refusal(() -> request(create(SOSDescribeSensorInterceptor.class), "bob",
			post(SWES + "<swes:procedure>p1</swes:procedure></swes:DescribeSensor>"))));
	}

	/** The time obligation narrows a period, even one wholly outside, replaces an instant, or adds a valid time */
	@Test
	public void appliesTimeObligation() throws Exception {
		SosInterceptor interceptor = create(SOSDescribeSensorInterceptor.class);
		// Alice's allowed window is 2020-01-01 to 2020-06-30. The begin becomes the later of
		// 2019-06-01 and 2020-01-01, which is 2020-01-01. The end becomes the earlier of
		// 2020-03-01 and 2020-06-30, which is 2020-03-01.
		String narrowed = request(interceptor, "alice", post(SWES + "<swes:validTime><gml:TimePeriod gml:id=\"t\">"
			+ "<gml:beginPosition>2019-06-01T00:00:00Z</gml:beginPosition>"
			+ "<gml:endPosition>2020-03-01T00:00:00Z</gml:endPosition>"
			+ "</gml:TimePeriod></swes:validTime></swes:DescribeSensor>"));
		assertTrue(narrowed, narrowed.contains("<gml:beginPosition>2020-01-01T00:00:00Z</gml:beginPosition>"
			+ "<gml:endPosition>2020-03-01T00:00:00Z</gml:endPosition>"));

		// The full window as the interceptor writes it, with the gml:id validTime.
		String allowed = "<swes:validTime><gml:TimePeriod gml:id=\"validTime\">"
			+ "<gml:beginPosition>2020-01-01T00:00:00Z</gml:beginPosition>"
			+ "<gml:endPosition>2020-06-30T00:00:00Z</gml:endPosition></gml:TimePeriod></swes:validTime>";
		String replaced = request(interceptor, "alice", post(SWES + "<swes:validTime><gml:TimeInstant gml:id=\"t\">"
			+ "<gml:timePosition>2021-01-01T00:00:00Z</gml:timePosition>"
			+ "</gml:TimeInstant></swes:validTime></swes:DescribeSensor>"));
		// The instant 2021-01-01 is swapped for the whole window, and the validTime still ends the
		// document, right after the procedure.
		assertTrue(replaced, replaced.endsWith("<swes:procedure>p1</swes:procedure>" + allowed + "</swes:DescribeSensor>"));

		String outside = request(interceptor, "alice", post(SWES + "<swes:validTime><gml:TimePeriod gml:id=\"t\">"
			+ "<gml:beginPosition>2019-01-01T00:00:00Z</gml:beginPosition>"
			+ "<gml:endPosition>2019-06-01T00:00:00Z</gml:endPosition>"
			+ "</gml:TimePeriod></swes:validTime></swes:DescribeSensor>"));
		// Only the absence of the original begin is asserted, not what takes its place.
		assertFalse(outside, outside.contains("2019-01-01"));

		// a request that declares no gml prefix still gets the valid time in its namespaces
		String gml = "http://www.opengis.net/gml/3.2";
		// With GML removed, the request declares no gml prefix, so the added elements must carry
		// the namespace themselves; it is checked by namespace URI, not by prefix.
		Document added = DOMParser.createNew().parse(new InputSource(new StringReader(request(interceptor, "alice",
			post(SWES.replace(GML, "") + "</swes:DescribeSensor>")))));
		// The TimePeriod is expected as the first child of the validTime.
		Element period = (Element) added.getElementsByTagNameNS("http://www.opengis.net/swes/2.0", "validTime")
			.item(0).getFirstChild();
		// The added validTime must be the last child of the root element.
		assertSame(added.getDocumentElement().getLastChild(), period.getParentNode());
		// Joining namespace and id into one string lets a single assertion check both.
		assertEquals(gml + " validTime", period.getNamespaceURI() + " " + period.getAttributeNS(gml, "id"));
		assertEquals("2020-01-01T00:00:00Z",
			period.getElementsByTagNameNS(gml, "beginPosition").item(0).getTextContent());
		assertEquals("2020-06-30T00:00:00Z", period.getElementsByTagNameNS(gml, "endPosition").item(0).getTextContent());
		// Bob gets no time obligation, so nothing is added.
		assertFalse(request(interceptor, "bob", post(SWES + "</swes:DescribeSensor>")).contains("validTime"));
	}

	@Test
	public void malformedObligationDateFails() {
		// For eve, the test expects both the DescribeSensor request and the GetDataAvailability
		// response to fail with InterceptorException, not with a refusal message.
		assertThrows(InterceptorException.class, () -> request(create(SOSDescribeSensorInterceptor.class), "eve",
			post(SWES + "</swes:DescribeSensor>")));
		assertThrows(InterceptorException.class, () -> response(create(SOSGetDataAvailabilityInterceptor.class), "eve",
			get("request=GetDataAvailability&procedure=p1"), "<gda:GetDataAvailabilityResponse"
				+ " xmlns:gda=\"http://www.opengis.net/sosgda/1.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
				+ "<gda:dataAvailabilityMember><gda:procedure xlink:href=\"p1\"/><gda:featureOfInterest xlink:href=\"f1\"/>"
				+ "<gda:observedProperty xlink:href=\"o1\"/></gda:dataAvailabilityMember>"
				+ "</gda:GetDataAvailabilityResponse>"));
	}

}
