/*
 * Controls DescribeSensor requests per sensor and, for SWES 2.0 XML bodies, narrows the requested
 * valid time. doRequest passes other operations through. It reads the procedure from the PROCEDURE
 * query parameter or from the procedure element of the parsed XML body, then asks the decision
 * service about that procedure for the DescribeSensor action. A permit lets the request through.
 * When the permit carries obligations and the body is SWES 2.0, applyObligations rewrites the body
 * using the time obligation and addNewTimePeriod. Anything but a permit on the first response is
 * refused with an EnforcementServiceException.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserException;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.XMLPathCtx;
import org.n52.security.decision.Obligation;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorGlobals;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SOSDescribeSensorInterceptor extends RequestInterceptor {

	/** the class specific logger */
	private static final Log LOG = LogFactory.getLog(SOSDescribeSensorInterceptor.class);

	public SOSDescribeSensorInterceptor(Map props) {
		super(props);
		LOG.info("Initialized SOS DescribeSensor Interceptor");
	}

	public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest interceptorRequest) 
			throws InterceptorException, EnforcementServiceException {

		// get request payload
		Payload reqPayload = interceptorRequest.getRequest().getPayload();
		
		String sosOperation = getOperationFromPayload(reqPayload);
		// The comparison ignores case, and every other operation is returned unchanged, so this
		// interceptor can sit in a chain that also carries other operations.
		if (!sosOperation.equalsIgnoreCase("DescribeSensor")) {
			LOG.debug("Response is not a DescribeSensor request -> returning.");
			return interceptorRequest.getRequest();
		}

		String procedureId = null;
		
		// doc stays null for query-string requests. It is kept because isSwes20 is asked about it
		// again before obligations are applied.
		Document doc = null;
		if (reqPayload instanceof QueryStringPayload) {
			procedureId = ((QueryStringPayload) reqPayload).getParameterValue("PROCEDURE");
		} else {
			// parse xml
			if (reqPayload instanceof TextualPayload) {
				doc = DOMParser.createNew().parse(new InputSource(
					reqPayload.getAsStream()));
			}
			// The procedure element is looked up in the SOS 1.0 namespace unless isSwes20 reports
			// a SWES 2.0 document.
			String ns = "http://www.opengis.net/sos/1.0";
			if (isSwes20(doc)) {
				ns = "http://www.opengis.net/swes/2.0";
			}
			NodeList nl = doc.getElementsByTagNameNS(ns, "procedure");
			// Exactly one procedure is checked. More than one is refused outright, and none leaves
			// procedureId null.
			if (nl.getLength() == 1) {
				procedureId = nl.item(0).getTextContent();
			} else if (nl.getLength() > 1) {
				throw new EnforcementServiceException("Access to sensor description denied!");
			}
		}
		
		// A missing or empty procedure skips the decision, and the request is returned unchanged
		// at the end of the method.
		if (procedureId != null && !procedureId.isEmpty()) {
			
			// The charset defaults to UTF-8 and a Content-Charset attribute overrides it. The same
			// value encodes the procedure id and the rewritten payload.
			String encoding = "UTF-8";

			if (interceptorRequest.isAttribute("Content-Charset")) {
				encoding = (String) interceptorRequest.getAttribute("Content-Charset");
			}
			
			// The procedure id goes through urlEncode with the chosen charset before it becomes
			// the last segment of the resource id.
			procedureId = urlEncode(encoding, procedureId);
			
			String checkedBaseUrl = getCheckedBaseUrl(interceptorRequest);
			
			// Example: base B and encoded procedure P give B, then the name at index 1 of
			// ResourceTypes, then a slash, then P.
			String resourceId = new StringBuffer(checkedBaseUrl)
				.append(SOSInterceptorGlobals.ResourceTypes.getName(1))
				.append("/")
				.append(procedureId)
				.toString();

			String actionId = getActionId(checkedBaseUrl);

			Target target = new Target(subject, resourceId, actionId);
			
			PDPRequest pdpRequest = new PDPRequest(target);

			PDPRequestCollection reqCollection = new PDPRequestCollection(pdpRequest);

			PDPResponseCollection resCollection = getDecisionService().request(reqCollection);
			
			Iterator resIterator = resCollection.iterator();
			// Only the first response is examined. Later responses are ignored, and an empty
			// collection leads to denial.
			if (resIterator.hasNext()) {
				PDPResponse pdpResponse = (PDPResponse) resIterator.next();
				if (pdpResponse.isPermit()) {
					// Obligations are applied only to SWES 2.0 XML bodies. In every other case a
					// permit returns the request untouched, whatever obligations it carries.
					if (reqPayload instanceof TextualPayload && pdpResponse.hasObligations()) {
						if (isSwes20(doc)) {
							return applyObligations(interceptorRequest, pdpResponse.getObligations().iterator(), encoding);
						}
					}
					return interceptorRequest.getRequest();
				}
			}

			throw new EnforcementServiceException("Access to sensor description denied!");
		}

		return interceptorRequest.getRequest();
	}

	/**
	 * Takes the first obligation with id obligation:sos:time and reads its beginTime and endTime
	 * values as strings. It then rewrites the request body so its valid time fits that range.
	 * Without such an obligation, or with either value empty, the request is returned as it was.
	 */
	private SecuredServiceRequest applyObligations(InterceptorRequest interceptorRequest,
			Iterator obligations, String encoding) throws EnforcementServiceException {
		
		String beginDate = "";
		String endDate = "";
		
		while (obligations.hasNext()) {
			Obligation obligation = (Obligation) obligations.next();
			// The break keeps the first matching time obligation and skips any later ones.
			if (obligation.getId().equals("obligation:sos:time")) {
				beginDate = obligation.getAttribute("beginTime")
					.getValue().getUnspecifiedValue().toString();
				endDate = obligation.getAttribute("endTime")
					.getValue().getUnspecifiedValue().toString();
				break;
			}
		}
		
		SecuredServiceRequest request = interceptorRequest.getRequest();
		
		if (!beginDate.isEmpty() && !endDate.isEmpty()) {
			Date allowedBeginTime;
			Date allowedEndTime;
			try {
				// The parsed dates serve only to narrow an existing TimePeriod. A newly added
				// period takes the obligation strings as they are.
				allowedBeginTime = SOSInterceptorUtilities.parseISODate(beginDate);
				allowedEndTime = SOSInterceptorUtilities.parseISODate(endDate);
			}
			catch (ParseException e) {
				throw new InterceptorException("Dates of obligation invalid", e);
			}
			
			// parse the request document
			Document doc;
			try {
				// The body is parsed again from the request payload instead of reusing the
				// document built in doRequest.
				doc = DOMParser.createNew().parse(new InputSource(
					request.getPayload().getAsStream()));
			} catch (DOMParserException e) {
				throw new EnforcementServiceException("Could not parse response document as xml", e);
			}

			// define the default xml path context
			XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);
			
			// check if TimeInstant is present
			Node timeInstant = ctx
				.findIn(doc)
				.node("//*/gml:TimeInstant")
				.get();
			// set flag if a new TimePeriod has to be added
			boolean addNewTimePeriod = false;

			// A TimeInstant is not narrowed. It is removed with its swes:validTime, and a period
			// spanning the whole allowed range is added in its place.
			if (timeInstant != null) {
				removeNode(timeInstant.getParentNode());
				// This flag stays set even if a TimePeriod is also found below. In that case the
				// found period is narrowed and a new one is appended as well.
				addNewTimePeriod = true;
			}

			Node timePeriod = ctx
				.findIn(doc)
				.node("//*/gml:TimePeriod")
				.get();

			// if TimePeriod not present
			if (timePeriod == null) {
				addNewTimePeriod = true;
			}
			// TimePeriod present -> restrict time
			else {
				try {
					// restrictTime works on the found period with the allowed dates, and a date in
					// it that cannot be parsed turns into an InterceptorException.
					restrictTime(timePeriod, allowedBeginTime, allowedEndTime);
				}
				catch (ParseException e) {
					throw new InterceptorException("DescribeSensor states invalid date format in TimePeriod", e);
				}
			}
			if (addNewTimePeriod) {
				addNewTimePeriod(doc, beginDate, endDate);
			}
			// The payload is replaced on the same request object that is returned, and it is
			// serialized with the charset chosen in doRequest.
			request.setPayload(new TextualPayload(
				DOMSerializer.createNew().serializeToString(doc),
				encoding));
		}
		
		return request;
	}

	/**
	 * Appends swes:validTime holding a gml:TimePeriod (gml:id "validTime") with begin and end
	 * positions to the swes:DescribeSensor root, in the SWES 2.0 and GML 3.2 namespaces.
	 */
	private void addNewTimePeriod(Document doc, String beginDate, String endDate) {
		// build a validTime element holding a TimePeriod with begin and
		// endPosition
		Element beginPosition = doc.createElementNS("http://www.opengis.net/gml/3.2", "gml:beginPosition");
		beginPosition.setTextContent(beginDate);
		
		Element endPosition = doc.createElementNS("http://www.opengis.net/gml/3.2", "gml:endPosition");
		endPosition.setTextContent(endDate);
		
		Element timePeriod = doc.createElementNS("http://www.opengis.net/gml/3.2", "gml:TimePeriod");
		timePeriod.setAttributeNS("http://www.opengis.net/gml/3.2", "gml:id", "validTime");
		timePeriod.appendChild(beginPosition);
		timePeriod.appendChild(endPosition);
		
		Element validTime = doc.createElementNS("http://www.opengis.net/swes/2.0", "swes:validTime");
		validTime.appendChild(timePeriod);

		// The new validTime becomes the last child of the swes:DescribeSensor element found
		// through the default path context.
		Node rootNode = defineDefaultXmlPathCtx(doc).findIn(doc).node("swes:DescribeSensor").get();
		rootNode.appendChild(validTime);
	}

	@Override
	protected String getActionId (String checkedBaseUrl) {
		// Unlike the resource id, the action id names no procedure: base B gives
		// Boperations/DescribeSensor.
		return new StringBuffer(checkedBaseUrl)
			.append("operations/DescribeSensor")
			.toString();
	}

}
