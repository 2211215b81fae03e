/*
 * Checks the GetFeatureOfInterest interceptor on SOS 1.0 XML, SOS 2.0 KVP and XML requests, and
 * SOS 2.0 responses. Denied feature ids are removed from requests, and a request left with none is
 * refused. A bounding-box obligation clips an existing envelope or spatial filter, or adds one
 * holding the whole box; for SOS 1.0, adding a box replaces the ids. Responses lose members with
 * denied identifiers, and one left with none is refused.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.SecuredServiceRequest;

public class SOSGetFeatureOfInterestInterceptorTest extends InterceptorTestCase {

	private static final String SOS10 = "<ns:GetFeatureOfInterest xmlns:ns=\"http://www.opengis.net/sos/1.0\">";

	private static final String SOS20 = "<sos:GetFeatureOfInterest xmlns:sos=\"http://www.opengis.net/sos/2.0\">";

	private static final String KVP = "service=SOS&version=2.0.0&request=GetFeatureOfInterest";

	/**
	 * Ends in a comma because the test appends the four coordinates and the SRS.
	 */
	private static final String FILTER = "spatialFilter=om:featureOfInterest/*/sams:shape,";

	private static final String NOT_AUTHORIZED = "Request not authorized!";

	/** Denied ids, padded or not, are removed from an SOS 1.0 request; all denied, or none named, refuses */
	@Test
	public void filtersSos10Ids() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// The padded "\n  f2\n" is still recognised as the denied f2 and removed; f1 stays exactly
		// as sent.
		assertEquals(SOS10 + "<ns:FeatureOfInterestId>f1</ns:FeatureOfInterestId></ns:GetFeatureOfInterest>",
			request(interceptor, "bob", post(SOS10 + "<ns:FeatureOfInterestId>f1</ns:FeatureOfInterestId>"
				+ "<ns:FeatureOfInterestId>\n  f2\n</ns:FeatureOfInterestId></ns:GetFeatureOfInterest>")));
		// Once every id is removed, the request is refused.
		assertEquals("Feature of interest(s) denied!", refusal(() -> request(interceptor, "bob",
			post(SOS10 + "<ns:FeatureOfInterestId>f2</ns:FeatureOfInterestId></ns:GetFeatureOfInterest>"))));
		// A request naming no id at all gets the same refusal.
		assertEquals("Feature of interest(s) denied!", refusal(() -> request(interceptor, "bob",
			post(SOS10 + "</ns:GetFeatureOfInterest>"))));
	}

	/** A bounding-box obligation narrows the location envelope, or replaces the ids */
	@Test
	public void appliesSos10BoundingBox() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		String id = "<ns:FeatureOfInterestId>f1</ns:FeatureOfInterestId>";
		// The %s slots take the lower and upper corners; its newlines are kept when the test sends
		// it.
		String location = "<ns:location xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\">\n"
			+ "<ogc:BBOX>\n<ogc:PropertyName>urn:ogc:data:location</ogc:PropertyName>\n<gml:Envelope srsName=\"EPSG:4326\">"
			+ "<gml:lowerCorner>%s</gml:lowerCorner><gml:upperCorner>%s</gml:upperCorner></gml:Envelope></ogc:BBOX></ns:location>";
		// Alice's box is 7.0 51.0 to 8.0 52.0. The lower corner takes each axis's larger value:
		// 6.5 vs 7.0 gives 7.0, 50.5 vs 51.0 gives 51.0. The upper corner takes the smaller value:
		// 7.5 vs 8.0 gives 7.5, 51.5 vs 52.0 gives 51.5. The id is kept.
		assertEquals(SOS10 + id + String.format(location, "7.0 51.0", "7.5 51.5") + "</ns:GetFeatureOfInterest>",
			request(interceptor, "alice", post(SOS10 + id + String.format(location, "6.5 50.5", "7.5 51.5")
				+ "</ns:GetFeatureOfInterest>")));
		// The generated location has no newlines and no id before it.
		String replaced = SOS10 + String.format(location, "7.0 51.0", "8.0 52.0").replace("\n", "")
			+ "</ns:GetFeatureOfInterest>";
		// With no location in the request, the id is replaced by a location holding alice's whole
		// box.
		assertEquals(replaced, request(interceptor, "alice", post(SOS10 + id + "</ns:GetFeatureOfInterest>")));
		// the obligation of an id holds whatever id comes after it
		assertEquals(replaced, request(interceptor, "dave", post(SOS10 + id
			+ "<ns:FeatureOfInterestId>f2</ns:FeatureOfInterestId></ns:GetFeatureOfInterest>")));
		// a padded id keeps its obligation
		assertEquals(replaced, request(interceptor, "dave", post(SOS10
			+ "<ns:FeatureOfInterestId>\n  f1\n</ns:FeatureOfInterestId></ns:GetFeatureOfInterest>")));
	}

	/** Denied values are stripped from SOS 2.0 query strings and XML */
	@Test
	public void stripsDeniedSos20Values() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// f2 is dropped from the list, and the unrelated procedure parameter is kept.
		assertEquals(KVP + "&featureOfInterest=f1&procedure=p1",
			request(interceptor, "bob", get(KVP + "&featureOfInterest=f1,f2&procedure=p1")));
		// The denied f2 element is removed from the XML body.
		assertEquals(SOS20 + "<sos:featureOfInterest>f1</sos:featureOfInterest></sos:GetFeatureOfInterest>",
			request(interceptor, "bob", post(SOS20 + "<sos:featureOfInterest>f1</sos:featureOfInterest>"
				+ "<sos:featureOfInterest>f2</sos:featureOfInterest></sos:GetFeatureOfInterest>")));
	}

	@Test
	public void refusesSos20Requests() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// Refused with this message although f1 is a permitted feature.
		assertEquals(NOT_AUTHORIZED, refusal(() -> request(interceptor, "bob", get(KVP + "&featureOfInterest=f1&observedProperty=o1"))));
		// A KVP request naming no feature is refused for bob.
		assertEquals("Empty request is not allowed for this user", refusal(() -> request(interceptor, "bob", get(KVP))));
		// Only SOS 2.0 requests are handled in KVP; version 1.0.0 is refused.
		assertEquals("Unsupported request type", refusal(() -> request(interceptor, "bob",
			get("service=SOS&version=1.0.0&request=GetFeatureOfInterest&featureOfInterest=f1"))));
	}

	/** The wildcard feature's bounding box clips or adds the KVP spatialFilter */
	@Test
	public void appliesSos20BoundingBoxToQueryString() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// The box is clipped per axis: min x max(7.5, 7.0) gives 7.5, min y max(50.0, 51.0) gives
		// 51.0, max x min(9.0, 8.0) gives 8.0, max y min(51.5, 52.0) gives 51.5. The SRS is kept.
		assertEquals(KVP + "&" + FILTER + "7.5,51.0,8.0,51.5,EPSG:4326",
			request(interceptor, "alice", get(KVP + "&" + FILTER + "7.5,50.0,9.0,51.5,EPSG:4326")));
		// the added filter names the obligation's SRS
		assertEquals(KVP + "&" + FILTER + "7.0,51.0,8.0,52.0,EPSG:4326"
			+ "&nameSpaces=xmlns%28sams,http://www.opengis.net/samplingSpatial/2.0%29,"
			+ "xmlns%28om,http://www.opengis.net/om/2.0%29", request(interceptor, "alice", get(KVP)));
		// The filter is in EPSG:31467 and the box in EPSG:4326, and the test expects an
		// InterceptorException rather than a clip.
		assertThrows(InterceptorException.class,
			() -> request(interceptor, "alice", get(KVP + "&" + FILTER + "7.5,50.0,9.0,51.5,EPSG:31467")));
	}

	/** The bounding box clips the fes:BBOX envelope, or adds an sos:spatialFilter */
	@Test
	public void appliesSos20BoundingBoxToXml() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// Holds the filter and the closing root tag, so request and expected text differ only in
		// the corners.
		String filter = "<sos:spatialFilter><fes:BBOX xmlns:fes=\"http://www.opengis.net/fes/2.0\">"
			+ "<fes:ValueReference>sams:shape</fes:ValueReference><gml:Envelope" + GML + " srsName=\"EPSG:4326\">"
			+ "<gml:lowerCorner>%s</gml:lowerCorner><gml:upperCorner>%s</gml:upperCorner>"
			+ "</gml:Envelope></fes:BBOX></sos:spatialFilter></sos:GetFeatureOfInterest>";
		// The same per-axis clip as in the KVP case, applied to the fes:BBOX envelope corners.
		assertEquals(SOS20 + String.format(filter, "7.5 51.0", "8.0 51.5"),
			request(interceptor, "alice", post(SOS20 + String.format(filter, "7.5 50.0", "9.0 51.5"))));
		// A body with no filter gets an sos:spatialFilter holding the whole box, declaring fes and
		// gml on its own elements.
		assertEquals(SOS20 + String.format(filter, "7.0 51.0", "8.0 52.0"),
			request(interceptor, "alice", post(SOS20 + "</sos:GetFeatureOfInterest>")));
	}

	/** Members with a denied identifier are removed; a fully permitted response stays as received */
	@Test
	public void filtersSos20Response() throws Exception {
		SosInterceptor interceptor = create(SOSGetFeatureOfInterestInterceptor.class);
		// One plain KVP request serves for every response.
		SecuredServiceRequest request = get(KVP);
		String response = "<sos:GetFeatureOfInterestResponse xmlns:sos=\"http://www.opengis.net/sos/2.0\"" + GML + ">";
		String f1 = member("f1");
		String both = response + f1 + member("f2") + "</sos:GetFeatureOfInterestResponse>";
		// Bob's response loses the f2 member.
		assertEquals(response + f1 + "</sos:GetFeatureOfInterestResponse>", response(interceptor, "bob", request, both));
		// With nothing removed, the response must come back byte for byte, trailing newline
		// included.
		assertEquals(both + "\n", response(interceptor, "alice", request, both + "\n"));
		// Carol's only member is denied, so the response is refused rather than returned empty.
		assertEquals("Access to requested features is not allowed.", refusal(() -> response(interceptor, "carol",
			request, response + f1 + "</sos:GetFeatureOfInterestResponse>")));
	}

	private static String member(String identifier) {
		// Declares sams on the feature itself, so the response root needs only sos and gml.
		return "<sos:featureMember><sams:SF_SpatialSamplingFeature xmlns:sams=\"http://www.opengis.net/samplingSpatial/2.0\">"
			+ "<gml:identifier>" + identifier + "</gml:identifier></sams:SF_SpatialSamplingFeature></sos:featureMember>";
	}

}
