package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.security.auth.Subject;

import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.XMLPathCtx;
import org.n52.security.decision.DecisionService;
import org.n52.security.decision.Obligation;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorGlobals;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorUtilities;
import org.n52.security.enforcement.interceptors.sos.utils.TimePeriod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the SOS interceptors. The enforcement service creates each through its Map
 * constructor, hands it the decision service, and calls doRequest on every client request and
 * doResponse on every answer of the secured SOS.
 */
public abstract class SosInterceptor {

	private DecisionService decisionService;

	public SosInterceptor() {

	}

	/**
	 * @param properties
	 *            the interceptor's settings; these interceptors take none
	 */
	public SosInterceptor(Map properties) {

	}

	public abstract SecuredServiceRequest doRequest(Subject subject, InterceptorRequest interceptorRequest)
			throws InterceptorException, EnforcementServiceException;

	public abstract Transferable doResponse(Subject subject, InterceptorResponse interceptorResponse)
			throws InterceptorException, EnforcementServiceException;

	/**
	 * @return the action id of the interceptor's operation for the service
	 */
	protected abstract String getActionId(String checkedBaseUrl);

	public DecisionService getDecisionService() {
		return decisionService;
	}

	public void setDecisionService(DecisionService decisionService) {
		this.decisionService = decisionService;
	}

	/**
	 * @return the REQUEST parameter of a query string, else the local name of the XML root
	 */
	protected String getOperationFromPayload(Payload payload) {
		if (payload instanceof QueryStringPayload) {
			return ((QueryStringPayload) payload).getParameterValue("REQUEST");
		}
		return parse(payload).getDocumentElement().getLocalName();
	}

	/**
	 * @return the secured service's URL, ending in "/"
	 */
	protected String getCheckedBaseUrl(InterceptorRequest interceptorRequest) {
		return getCheckedBaseUrl(interceptorRequest.getRequest());
	}

	protected String getCheckedBaseUrl(InterceptorResponse interceptorResponse) {
		return getCheckedBaseUrl(interceptorResponse.getRequest());
	}

	private String getCheckedBaseUrl(SecuredServiceRequest request) {
		String serviceUrl = request.getServiceUrl();
		return serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
	}

	/** URL-encodes the value in the charset, UTF-8 if none is given */
	protected String urlEncode(String encoding, String value) {
		return URLEncoder.encode(value, Charset.forName(encoding == null ? "UTF-8" : encoding));
	}

	protected String urlDecode(String encoding, String value) {
		return URLDecoder.decode(value, Charset.forName(encoding == null ? "UTF-8" : encoding));
	}

	protected boolean isSwes20(Document doc) {
		return "http://www.opengis.net/swes/2.0".equals(doc.getDocumentElement().getNamespaceURI());
	}

	/**
	 * @return for a query string, whether its version is 2.0.x; else whether the XML root is in
	 *         the SOS 2.0 namespace
	 */
	protected boolean isSos20(Payload payload) {
		if (payload instanceof QueryStringPayload) {
			String version = ((QueryStringPayload) payload).getParameterValue("VERSION");
			return version != null && version.startsWith("2.0");
		}
		return isSos20(parse(payload));
	}

	protected boolean isSos20(Document doc) {
		return "http://www.opengis.net/sos/2.0".equals(doc.getDocumentElement().getNamespaceURI());
	}

	/**
	 * @return a path context binding the prefixes sos, swes, gml, gda and xlink
	 */
	protected XMLPathCtx defineDefaultXmlPathCtx(Document doc) {
		return new XMLPathCtx()
			.addNamespace("sos", "http://www.opengis.net/sos/2.0")
			.addNamespace("swes", "http://www.opengis.net/swes/2.0")
			.addNamespace("gml", "http://www.opengis.net/gml/3.2")
			.addNamespace("gda", "http://www.opengis.net/sosgda/1.0")
			.addNamespace("xlink", "http://www.w3.org/1999/xlink");
	}

	protected void removeNode(Node node) {
		node.getParentNode().removeChild(node);
	}

	/**
	 * Narrows the gml:beginPosition and gml:endPosition of the time period to the allowed range:
	 * a begin before it moves up to the allowed begin, an end after it down to the allowed end.
	 * 
	 * @return false if the period lay wholly outside the allowed range
	 */
	protected boolean restrictTime(Node timePeriod, Date allowedBegin, Date allowedEnd) throws ParseException {
		Node beginPosition = getChildNodeByName(timePeriod, "beginPosition");
		Node endPosition = getChildNodeByName(timePeriod, "endPosition");
		Date begin = SOSInterceptorUtilities.parseISODate(beginPosition.getTextContent());
		Date end = SOSInterceptorUtilities.parseISODate(endPosition.getTextContent());
		if (begin.before(allowedBegin)) {
			beginPosition.setTextContent(DateTimeFormatter.ISO_INSTANT.format(allowedBegin.toInstant()));
		}
		if (end.after(allowedEnd)) {
			endPosition.setTextContent(DateTimeFormatter.ISO_INSTANT.format(allowedEnd.toInstant()));
		}
		return !end.before(allowedBegin) && !begin.after(allowedEnd);
	}

	/**
	 * Asks about the operation as SOSAllowedOperationInterceptor does.
	 * 
	 * @return the range of the "obligation:sos:time" that comes with a permit, else an empty
	 *         period
	 */
	protected TimePeriod getTemporalObligationFromPDP(String checkedBaseUrl, Subject subject, String operation) {
		Target target = new Target(subject,
			new StringBuffer(checkedBaseUrl).append("allowedOperations/").append(operation).toString(),
			new StringBuffer(checkedBaseUrl).append(getResourceTypeName(4)).append("/").append(operation).toString());
		Iterator responses = getDecisionService().request(new PDPRequestCollection(new PDPRequest(target))).iterator();
		while (responses.hasNext()) {
			PDPResponse response = (PDPResponse) responses.next();
			if (!response.isPermit()) {
				continue;
			}
			Iterator obligations = response.getObligations().iterator();
			while (obligations.hasNext()) {
				Obligation obligation = (Obligation) obligations.next();
				if (obligation.getId().equals("obligation:sos:time")) {
					try {
						return new TimePeriod(
							SOSInterceptorUtilities.parseISODate(obligation.getAttribute("beginTime")
								.getValue().getUnspecifiedValue().toString()),
							SOSInterceptorUtilities.parseISODate(obligation.getAttribute("endTime")
								.getValue().getUnspecifiedValue().toString()));
					} catch (ParseException e) {
						throw new InterceptorException("Dates of obligation invalid", e);
					}
				}
			}
		}
		return new TimePeriod();
	}

	/**
	 * @throws NoSuchElementException
	 *             if the parent has no child element of that local name
	 */
	protected Node getChildNodeByName(Node parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		throw new NoSuchElementException(localName);
	}

	/**
	 * Removes every element under the prefix whose local name equals the name, ignoring case,
	 * and whose text equals none of the URL-encoded allowed values.
	 */
	protected void removeNotAllowedParameters(Document doc, String name, List allowedParameters, String encoding,
			String prefix) {
		NodeList nodes = defineDefaultXmlPathCtx(doc).findIn(doc).all("//" + prefix + ":*").get();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getLocalName().equalsIgnoreCase(name)
					&& !allowedParameters.contains(urlEncode(encoding, node.getTextContent()))) {
				removeNode(node);
			}
		}
	}

	/**
	 * @return the URL-decoded values, joined by ","
	 */
	protected String listToStringAndDecodeParameterValues(List values, String encoding) {
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				joined.append(",");
			}
			joined.append(urlDecode(encoding, (String) values.get(i)));
		}
		return joined.toString();
	}

	/**
	 * Adds the question whether the subject may perform the interceptor's action on the
	 * resource of the type with the (URL-encoded) id.
	 */
	protected void addPDPRequest(Subject subject, String checkedBaseUrl, PDPRequestCollection pdpRequests,
			String id, int resourceType) {
		pdpRequests.add(new PDPRequest(new Target(subject, getResourceId(checkedBaseUrl, resourceType, id),
			getActionId(checkedBaseUrl))));
	}

	protected String getResourceId(String checkedBaseUrl, int resourceType, String id) {
		return new StringBuffer(checkedBaseUrl).append(getResourceTypeName(resourceType)).append("/").append(id)
			.toString();
	}

	protected String getResourceTypeName(int resourceType) {
		return SOSInterceptorGlobals.ResourceTypes.getName(resourceType);
	}

	private Document parse(Payload payload) {
		return DOMParser.createNew().parse(new InputSource(payload.getAsStream()));
	}

}
