/*
 * Enforces access rules on SOS GetFeatureOfInterest traffic by asking the decision service about
 * each requested feature, procedure and observed property and then rewriting the payload to match
 * the answers. doRequest sends SOS 2.0 requests, given as query string or XML, through
 * filterSos20Request. That method builds one PDP request per value, keeps the permitted values,
 * applies any bounding-box obligation and rewrites the payload. Other textual requests take the
 * SOS 1.0 path, which either inserts the obligation's bounding box or removes denied
 * FeatureOfInterestId elements. doResponse removes denied featureMember entries from SOS 2.0
 * responses. Values go out as resource ids from getResourceId, and permitted values are recovered
 * by cutting off the prefix that getResourceId builds for an empty value.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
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
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.sos.utils.GetFeatureOfInterestParameters;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorGlobals;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorUtilities;
import org.n52.security.enforcement.interceptors.wms.simplepermission.TargetItem;
import org.n52.security.enforcement.interceptors.wms.simplepermission.TargetItemCollection;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The fields declared here are all static constants, so per-request data passes between the
 * methods only as arguments and through the mutated request, response and DOM objects.
 */
public class SOSGetFeatureOfInterestInterceptor extends SosInterceptor {

    private static final String OPERATION_NAME = "GetFeatureOfInterest";

    private static final Log LOG = LogFactory.getLog(SOSGetFeatureOfInterestInterceptor.class);

    private static final String FEATURE_OF_INTEREST = "featureOfInterest";

    private static final String NAMESPACES = "nameSpaces";

    private static final String OBSERVED_PROPERTY = "observedProperty";

    private static final String PROCEDURE = "procedure";

    private static final String SPATIAL_FILTER = "spatialFilter";

    /**
     * Positions of the corner coordinates in the comma-split spatialFilter query value. Position 0
     * holds the value reference, and an optional last entry holds the SRS.
     */
    private static final int MIN_X = 1;

    private static final int MIN_Y = 2;

    private static final int MAX_X = 3;

    private static final int MAX_Y = 4;

    public SOSGetFeatureOfInterestInterceptor(Map props) {
        super(props);
        LOG.info("Initialized SOS GetFeatureOfInterest Interceptor");
    }

    @Override
    public SecuredServiceRequest doRequest(Subject subject,
                                            InterceptorRequest interceptorRequest) throws InterceptorException,
            EnforcementServiceException {

        Payload reqPayload = interceptorRequest.getRequest().getPayload();

        // Requests for any other operation pass through unchanged, so this interceptor can sit in
        // a chain shared with other SOS operations.
        if (!getOperationFromPayload(reqPayload).equalsIgnoreCase(OPERATION_NAME)) {
            LOG.debug("Response is not a GetFeatureOfInterest request -> returning.");
            return interceptorRequest.getRequest();
        }

        // The 2.0 check comes first, so a textual 2.0 request takes the 2.0 path; only textual
        // payloads that are not 2.0 fall through to the 1.0 filter.
        if (isSos20(reqPayload)) {
            return filterSos20Request(subject, interceptorRequest);
        }

        if (reqPayload instanceof TextualPayload) {
            return filterSos10Request(subject, interceptorRequest);
        }

        throw new EnforcementServiceException("Unsupported request type");
    }

    @Override
    public Transferable doResponse(Subject subject,
                                InterceptorResponse response) throws InterceptorException,
            EnforcementServiceException {

        // The operation is read from the original request, because the response payload itself
        // does not name the operation.
        if (!getOperationFromPayload(response.getRequest().getPayload()).equalsIgnoreCase(OPERATION_NAME)) {
            LOG.debug("Request is not a GetFeatureOfInterest response -> returning.");
            return response.getResponse();
        }

        LOG.debug("Intercepting GetFeatureOfInterest response");

        Document doc = null;

        try {
            // The whole response body is parsed into a DOM so that denied feature members can be
            // removed and the result serialized again.
            doc = DOMParser.createNew().parse(new InputSource(response.getResponse().getPayload().getAsStream()));
        } catch (DOMParserException e) {
            throw new EnforcementServiceException("Could not parse response document as XML.", e);
        }

        if (doc == null) {
            throw new EnforcementServiceException("Could not process server response. XML based response expected.");
        }

        // Only SOS 2.0 response documents are filtered; any other parsed response is returned as
        // the server sent it.
        if (isSos20(doc)) {
            List featureIdentifier = getFeatureIdentifierFromResponse(doc);
            // The response charset is used both to URL-encode identifiers for the PDP resource ids
            // and to encode the rewritten payload.
            String encoding = (String) response.getResponse().getAttributeValue("Content-Charset");
            List notAllowedFeatureIdentifier = getNotAllowedFeatureIdentifier(featureIdentifier, subject, getCheckedBaseUrl(response), encoding);

            // The payload is only replaced when something was removed, so fully permitted
            // responses keep their original bytes.
            if(!notAllowedFeatureIdentifier.isEmpty()) {
            	removeNotAllowedFeatures(notAllowedFeatureIdentifier, doc);
            	response.getResponse().setPayload(new TextualPayload(DOMSerializer.createNew().serializeToString(doc),encoding));
            }
        }
        
        return response.getResponse();
    }

	private List getFeatureIdentifierFromResponse(Document doc) {
		String xpath = new StringBuffer("//*/")
				.append("sos").append(":featureMember/*/")
				.append("gml").append(":identifier")
				.toString();
		NodeList identifierNodes = defineDefaultXmlPathCtx(doc).findIn(doc).all(xpath).get();
    	if (identifierNodes != null && identifierNodes.getLength() != 0) {
    		List featureIdentifier = new ArrayList(identifierNodes.getLength()); 
    		for (int i = 0; i < identifierNodes.getLength(); i++) {
    			Node identifierNode = identifierNodes.item(i);
    			String textContent = identifierNode.getTextContent();
    			// Identifiers with empty text are skipped, so they are never sent to the decision
    			// service and their members are never removed.
    			if(textContent != null && !textContent.isEmpty()) {
    				featureIdentifier.add(textContent);
    			}
    		}
			return featureIdentifier;
    	}
		return Collections.emptyList();
	}

	private List getNotAllowedFeatureIdentifier(List featureIdentifiers, Subject subject,
			String checkedBaseUrl, String encoding) {
		
		// An empty list needs no decision-service call and yields an empty result, which
		// doResponse treats as nothing to remove.
		if (featureIdentifiers.isEmpty()) {
			return Collections.emptyList();
		}

		PDPRequestCollection pdpRequests = new PDPRequestCollection();

		for (int i = 0; i < featureIdentifiers.size(); i++) {
			String featureIdentifier = (String) featureIdentifiers.get(i);
			// Type code 2 is the one setIds maps to features; each identifier is URL-encoded
			// before it becomes part of a resource id.
			addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding,featureIdentifier), 2);
		}

		Iterator resIterator = getDecisionService().request(pdpRequests).iterator();
    	// Denied ids are recovered by cutting this prefix length off the resource id. For example,
    	// with prefix P and an id "a b" encoded as "a+b", the resource id is P + "a+b", and the
    	// substring is decoded back to "a b".
    	int featurePrefixLength = getResourceId(checkedBaseUrl, 2, "").length();
    	List notAllowedFeatures = new ArrayList(pdpRequests.size());
    	while (resIterator.hasNext()) {
    		PDPResponse response = (PDPResponse) resIterator.next();
    		if (!response.isPermit()) {
    			Target t = response.getRequest().getTarget();
    			String targetResource = t.getResourceId();
    			notAllowedFeatures.add(urlDecode(encoding, targetResource.substring(featurePrefixLength)));
    		}
    	}
		return notAllowedFeatures;
	}

	private void removeNotAllowedFeatures(List notAllowedFeatureIdentifiers, Document doc)
			throws EnforcementServiceException {

		// Returning early here also avoids the "no members left" check below, which would
		// otherwise reject any response.
		if (notAllowedFeatureIdentifiers.isEmpty()) {
			return;
		}
		
		XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);

		for (int i = 0; i < notAllowedFeatureIdentifiers.size(); i++) {
			String featureIdToRemove = (String) notAllowedFeatureIdentifiers.get(i);
			// identifier/../.. climbs from the gml:identifier through the feature element to its
			// sos:featureMember, so the whole member element is removed. Only the first match per
			// identifier is removed.
			String xpath = new StringBuffer("//*/")
					.append("sos").append(":featureMember/*/")
					.append("gml").append(":identifier[text()=\"").append(featureIdToRemove).append("\"]")
							.append("/..")
							.append("/..")
					.toString();
			Node nodeToRemove = ctx.findIn(doc).node(xpath).get();
			if (nodeToRemove != null) {
				removeNode(nodeToRemove);
			}
		}

		// If no featureMember remains after removal, the caller gets an error rather than an empty
		// feature collection.
		NodeList nodeList = ctx.findIn(doc).all(
				new StringBuffer("//*/").append("sos")
						.append(":featureMember").toString()
		).get();
		if (nodeList == null || nodeList.getLength() == 0) {
			throw new EnforcementServiceException("Access to requested features is not allowed.");
		}
	}

    private SecuredServiceRequest filterSos10Request(Subject subject, InterceptorRequest intreq) throws EnforcementServiceException {

        String baseUrl = getCheckedBaseUrl(intreq);
        Payload reqPayload = intreq.getRequest().getPayload();
        Document doc = null;
        PDPRequestCollection reqCollection;

        try {
            // The request collection is created only after a successful parse; a parse failure is
            // turned into an EnforcementServiceException.
            doc = DOMParser.createNew().parse(new InputSource(reqPayload.getAsStream()));
            reqCollection = new PDPRequestCollection();
        } catch (DOMParserException e) {
            throw new EnforcementServiceException("Could not parse request document", e);
        }

        try {

            // The lookup matches the literal tag name with the "ns" prefix, so identifiers written
            // under a different prefix are not found.
            NodeList nl = doc.getElementsByTagName("ns:FeatureOfInterestId");
            for (int i = 0; i < nl.getLength(); ++i) {
                String foiId = nl.item(i).getTextContent().trim();
                String resourceId = new StringBuffer(baseUrl).append(getResourceTypeName(2)).append("/").append(foiId).toString();
                String actionId = getActionId(baseUrl);
                Target target = new Target(subject, resourceId, actionId);
                PDPRequest request = new PDPRequest(target);
                reqCollection.add(request);
            }

        } catch (Exception e) {
            // Any failure while building the PDP requests is wrapped as an InterceptorException.
            throw new InterceptorException("Error while querying extend for offering!", e);
        }

        PDPResponseCollection resCollection = getDecisionService().request(reqCollection);
        // foiPart stays true until some permitted response carries a complete bounding-box
        // obligation. Only then is per-identifier filtering skipped in favour of a spatial
        // restriction.
        boolean foiPart = true;
        Element el = null;
        if (resCollection != null && resCollection.size() > 0) {
            Iterator resIterator = resCollection.iterator();
            while (resIterator.hasNext()) {
                PDPResponse response = (PDPResponse) resIterator.next();
                String lcString = "";
                String ucString = "";
                String srs = "";
                if (response.hasObligations()) {
                    if (response.getDecision() == PDPResponse.PERMIT) {
                        Iterator iterator = response.getObligations().iterator();
                        while (iterator.hasNext()) {
                            Obligation obligation = (Obligation) iterator.next();
                            // If several bounding-box obligations are present, the values of the
                            // last one win.
                            if (obligation.getId().equals("obligation:sos:extent:boundingbox")) {
                                srs = obligation.getAttribute("srs").getValue().getUnspecifiedValue().toString();
                                lcString = obligation.getAttribute("lowerCorner").getValue().getUnspecifiedValue().toString();
                                ucString = obligation.getAttribute("upperCorner").getValue().getUnspecifiedValue().toString();
                            }
                        }

                        // A spatial restriction is applied only when srs and both corners are all
                        // non-empty; otherwise this response has no effect.
                        if (lcString != null && ucString != null && srs != null && lcString.length() > 0 && ucString.length() > 0 && srs.length() > 0) {

                            Point2D allowedLowerCorner = SOSInterceptorUtilities.create2DPointFromString(lcString);
                            Point2D allowedUpperCorner = SOSInterceptorUtilities.create2DPointFromString(ucString);

                            NodeList locations = doc.getElementsByTagName("ns:location");

                            if (locations != null && locations.getLength() > 0) {
                                Node location = locations.item(0);
                                // The code expects the ogc:BBOX to be the second child node of the
                                // first ns:location and takes the fourth child node of the BBOX as
                                // the envelope to narrow to the allowed corners.
                                if (location.getFirstChild().getNextSibling().getNodeName().equals("ogc:BBOX")) {
                                    Node bBoxNode = location.getFirstChild().getNextSibling();
                                    Node envelopeNode = bBoxNode.getFirstChild().getNextSibling().getNextSibling().getNextSibling();

                                    // prüfen mit bounds, ob envelope passt
                                    envelopeNode = SOSInterceptorUtilities.restrictBoundingBox(envelopeNode, allowedUpperCorner, allowedLowerCorner);
                                }
                            } else {
                            	
                            	//get rid of old identifiers e. g. featureOfInterest conditions
                            	NodeList foiIds = doc.getElementsByTagName("ns:FeatureOfInterestId");
                                // getElementsByTagName returns a live list, so removing item 0
                                // shrinks it and the loop ends once every identifier is gone.
                                if (foiIds != null && foiIds.getLength() > 0) {
                                	while (foiIds.getLength() > 0) {
                                		Node foiId = foiIds.item(0);
                                		foiId.getParentNode().removeChild(foiId);
                                	}
                                }

                            	//create constraints according to obligation
                                Element foiNode = doc.createElement("ns:location");
                                foiNode.setAttribute("xmlns:ogc", "http://www.opengis.net/ogc");
                                foiNode.setAttribute("xmlns:gml", "http://www.opengis.net/gml");
                                Element bBoxNode = doc.createElement("ogc:BBOX");
                                Element propertyNameNode = doc.createElement("ogc:PropertyName");
                                propertyNameNode.setTextContent("urn:ogc:data:location");

                                Element envelopeNode = doc.createElement("gml:Envelope");
                                envelopeNode.setAttribute("srsName", srs);
                                Element lowerCornerNode = doc.createElement("gml:lowerCorner");
                                Element upperCornerNode = doc.createElement("gml:upperCorner");

                                lowerCornerNode.setTextContent(lcString);
                                upperCornerNode.setTextContent(ucString);

                                envelopeNode.appendChild(lowerCornerNode);
                                envelopeNode.appendChild(upperCornerNode);

                                bBoxNode.appendChild(propertyNameNode);
                                bBoxNode.appendChild(envelopeNode);

                                foiNode.appendChild(bBoxNode);

                                el = foiNode;

                            }

                            // Once a bounding-box obligation has been applied, the per-identifier
                            // check below is skipped for the whole request.
                            foiPart = false;
                        }
                    }
                }
            }
        }

        if (foiPart) {
            // A fresh collection is built because the first pass's requests have already been
            // answered; the identifiers are read again from the current document.
            reqCollection = new PDPRequestCollection();
            Node root = doc.getFirstChild();
            NodeList nl = doc.getElementsByTagName("ns:FeatureOfInterestId");
            String actionId = getActionId(baseUrl);
            TargetItemCollection fois = new TargetItemCollection();
            for (int i = 0; i < nl.getLength(); ++i) {
                String foiId = nl.item(i).getTextContent().trim();
                String resourceId = new StringBuffer(baseUrl).append(getResourceTypeName(2)).append("/").append(foiId).toString();
                // Each item pairs the trimmed identifier text with its resource id so that a
                // denied response can be traced back to its element.
                TargetItem item = new TargetItem(foiId, resourceId);
                fois.addItem(item);
                Target target = new Target(subject, resourceId, actionId);
                PDPRequest request = new PDPRequest(target);
                reqCollection.add(request);
            }
            resCollection = getDecisionService().request(reqCollection);
            Iterator resIterator = resCollection.iterator();
            while (resIterator.hasNext()) {
                PDPResponse response = (PDPResponse) resIterator.next();
                PDPRequest requestForResponse = response.getRequest();
                if (!response.isPermit()) {
                    Target t = requestForResponse.getTarget();
                    String targetResource = t.getResourceId();
                    for (int i = 0; i < nl.getLength(); ++i) {
                        Node node = nl.item(i);
                        // The identifier registered for the denied resource id is compared with
                        // each element's trimmed text, and only the first matching element is
                        // removed from the root.
                        if (fois.getItem(targetResource).getAppItem().equals(node.getTextContent().trim())) {
                            root.removeChild(node);
                            break;
                        }
                    }
                }
            }

            // Rejects the request when every identifier was denied, since forwarding it without
            // any would widen the query.
            if (doc.getElementsByTagName("ns:FeatureOfInterestId").getLength() == 0) {
                throw new EnforcementServiceException("Feature of interest(s) denied!");
            }
        }

        // el is set only when the obligation path built a new location element; it is appended as
        // the last child of the first ns:GetFeatureOfInterest element.
        if (el != null) {
            NodeList nl = doc.getElementsByTagName("ns:GetFeatureOfInterest");
            if (nl != null && nl.getLength() > 0) {
                Node getFOINode = nl.item(0);
                getFOINode.appendChild(el);
            }
        }

        try {
            String requestStr = DOMSerializer.createNew().serializeToString(doc);
            // This 1.0 path always writes the rewritten request as UTF-8, while the 2.0 path uses
            // the request's charset.
            TextualPayload tp = new TextualPayload(requestStr, "UTF-8");
            intreq.getRequest().setPayload(tp);
            return intreq.getRequest();
        } catch (Exception e) {
            throw new InterceptorException("Error while transforming request document to string!", e);
        }
    }

    private SecuredServiceRequest filterSos20Request(Subject subject, InterceptorRequest interceptorRequest) throws EnforcementServiceException {
        Payload reqPayload = interceptorRequest.getRequest().getPayload();
        GetFeatureOfInterestParameters parameters = new GetFeatureOfInterestParameters();
        // The request charset is used for URL-encoding values into resource ids and for any
        // rewritten XML payload.
        String encoding = (String) interceptorRequest.getRequest().getAttributeValue("Content-Charset");

        if (reqPayload instanceof QueryStringPayload) {
            parameters = processQueryString((QueryStringPayload) reqPayload);
		} else if (reqPayload instanceof TextualPayload) {
			parameters = processSos20XmlBasedPayload(reqPayload, encoding);
        } else {
            throw new EnforcementServiceException("Unsupported request type");
        }

        String checkedBaseUrl = getCheckedBaseUrl(interceptorRequest);

        // A request with no feature, procedure or observed property is allowed only if the
        // wildcard feature resource is permitted; in that case the parameters object is mutated to
        // hold the single feature "*".
        if (parameters.isEmpty()) {
        	handleEmptyRequestCase(subject, parameters, checkedBaseUrl);
		}

        PDPRequestCollection pdpRequests = new PDPRequestCollection();

        if (parameters.isSetFeatures()) {
            Iterator iterator = parameters.getFeatures().iterator();
            while (iterator.hasNext()) {
                String featureId = (String) iterator.next();
                addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding,featureId), 2);
            }
        }

        if (parameters.isSetProcedures()) {
            Iterator iterator = parameters.getProcedures().iterator();
            while (iterator.hasNext()) {
                String procedureId = (String) iterator.next();
                addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding,procedureId), 1);
            }
        }

        if (parameters.isSetObservedProperties()) {
            Iterator iterator = parameters.getObservedProperties().iterator();
            while (iterator.hasNext()) {
                String observedPropertyId = (String) iterator.next();
                addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding,observedPropertyId), 3);
            }
        }

        PDPResponseCollection pdpResponses = getDecisionService().request(pdpRequests);
        GetFeatureOfInterestParameters allowedParameters = new GetFeatureOfInterestParameters();
        Iterator resIterator = pdpResponses.iterator();
        // The prefixes come from getResourceId with an empty value, matching how addPDPRequest
        // formed each resource id. A permitted id is sorted by the first prefix it starts with,
        // tested in the order feature, procedure, observed property.
        String featurePrefix = getResourceId(checkedBaseUrl, 2, "");
        int featurePrefixLength = featurePrefix.length();
        String procedurePrefix = getResourceId(checkedBaseUrl, 1, "");
        int procedurePrefixLength = procedurePrefix.length();
        String observedPropertyPrefix = getResourceId(checkedBaseUrl, 3, "");
        int observedPropertyPrefixLength = observedPropertyPrefix.length();

        // the resource type of each permitted target is derived from its resource id prefix
        while (resIterator.hasNext()) {
            PDPResponse response = (PDPResponse) resIterator.next();
            PDPRequest requestForResponse = response.getRequest();
            if (response.isPermit()) {
                Target t = requestForResponse.getTarget();
                String targetResource = t.getResourceId();
                if (targetResource.startsWith(featurePrefix)) {
                    allowedParameters.addFeature(targetResource.substring(featurePrefixLength));
                } else if (targetResource.startsWith(procedurePrefix)) {
                    allowedParameters.addProcedure(targetResource.substring(procedurePrefixLength));
                } else if (targetResource.startsWith(observedPropertyPrefix)) {
                    allowedParameters.addObservedProperty(targetResource.substring(observedPropertyPrefixLength));
                }
            }
        }

        //case (1): all are declined
        //case (2): a parameter type is requested, but none of its values is allowed
        if ((!parameters.isEmpty() && allowedParameters.isEmpty()) ||
			(parameters.isSetFeatures() && !allowedParameters.isSetFeatures()) ||
			(parameters.isSetProcedures() && !allowedParameters.isSetProcedures()) ||
			(parameters.isSetObservedProperties() && !allowedParameters.isSetObservedProperties())) {
        	throw new EnforcementServiceException("Request not authorized!");
        }

        // Spatial obligations are applied before the parameter filtering. Both filter methods
        // below read the payload again, so they see the payload this step may have replaced.
        filterSpatialObligations(subject, interceptorRequest, encoding, checkedBaseUrl);
        
        if (reqPayload instanceof QueryStringPayload) {
            return filterQueryString(interceptorRequest, allowedParameters, encoding);
		} else if (reqPayload instanceof TextualPayload) {
			return filterSos20XmlBasedPayload(interceptorRequest, allowedParameters, encoding);
        } else {
        	return interceptorRequest.getRequest();
        }
    }


    private void filterSpatialObligations(Subject subject, InterceptorRequest interceptorRequest, String encoding, String checkedBaseUrl) {
        // A single request for the wildcard feature resource fetches the bounding-box obligation
        // that applies to the whole operation.
        PDPResponseCollection obligationResponse = getDecisionService().request(new PDPRequestCollection(new PDPRequest(new Target(subject,
                getResourceId(checkedBaseUrl, 2, "*"), getActionId(checkedBaseUrl)))));

        if (isSetObligations(obligationResponse)) {
            // isSetObligations has confirmed exactly one response, so taking the first one reads
            // that response.
            Iterator obligationIterator = ((PDPResponse) obligationResponse.iterator().next()).getObligations().iterator();
            String srs = null;
            String lowerCornerCoords = null;
            String upperCornerCoords = null;

			while (obligationIterator.hasNext()) {
                Obligation obligation = (Obligation) obligationIterator.next();

                if (obligation.getId().equals("obligation:sos:extent:boundingbox")) {
                    srs = obligation.getAttribute("srs")
                            .getValue().getUnspecifiedValue().toString();
                    lowerCornerCoords = obligation.getAttribute("lowerCorner")
                            .getValue().getUnspecifiedValue().toString();
                    upperCornerCoords = obligation.getAttribute("upperCorner")
                            .getValue().getUnspecifiedValue().toString();
                }
            }

            if (isBBoxObligationSet(lowerCornerCoords, upperCornerCoords, srs)) {
                Payload reqPayload = interceptorRequest.getRequest().getPayload();

                if (reqPayload instanceof TextualPayload) {
                    // An XML payload is parsed, restricted or extended and replaced by a new
                    // payload in the request's charset.
                    Document doc = applySpatialObligationToXmlBasedPayload(srs, lowerCornerCoords, upperCornerCoords, reqPayload);
                    interceptorRequest.getRequest().setPayload(new TextualPayload(DOMSerializer.createNew().serializeToString(doc), encoding));
				} else if (reqPayload instanceof QueryStringPayload) {
                    // A query-string payload is changed in place, so no new payload needs to be
                    // set.
                    applySpatialObligationToQueryStringPayload(srs, lowerCornerCoords, upperCornerCoords, (QueryStringPayload) reqPayload);
				}
            }
        }
    }

	private void applySpatialObligationToQueryStringPayload(String srs, String lowerCornerCoords, String upperCornerCoords, QueryStringPayload reqPayload) {
		if (isSpatialFilterSet(reqPayload)) {
			// Example: "ref,1,2,3,4,S" splits into 6 parts. Since the count is even, the last part
			// is read as the SRS. "ref,1,2,3,4" has 5 parts and so no SRS.
			String[] parameters = reqPayload.getParameterValue(SPATIAL_FILTER).split(",");
			boolean hasSRS = false;
			if (parameters.length % 2 == 0) {
				hasSRS = true;
			}
			//check if a srs is given and if it is allowed
			if (hasSRS && !parameters[parameters.length - 1].equals(srs)) {
				throw new InterceptorException(String.format("Spatial Reference Systems not matching: '%s', '%s'!",
					srs, parameters[parameters.length - 1]));
			}
			Point2D requestedLowerCorner = SOSInterceptorUtilities.create2DPointFromString(new StringBuffer()
					.append(parameters[MIN_X]).append(" ").append(parameters[MIN_Y]).toString());
			Point2D requestedUpperCorner = SOSInterceptorUtilities.create2DPointFromString(new StringBuffer()
					.append(parameters[MAX_X]).append(" ").append(parameters[MAX_Y]).toString());

			Point2D allowedLowerCorner = SOSInterceptorUtilities.create2DPointFromString(lowerCornerCoords);
			Point2D allowedUpperCorner = SOSInterceptorUtilities.create2DPointFromString(upperCornerCoords);

			// The format below writes element 1 of the result into the lower-corner slots and
			// element 0 into the upper-corner slots, so the array is read as upper corner then
			// lower corner.
			Point2D[] restrictedPoints = SOSInterceptorUtilities.restrictPoints(requestedUpperCorner, requestedLowerCorner, allowedUpperCorner, allowedLowerCorner);

			// Locale.US keeps the formatting locale-independent so the comma-separated value is
			// not altered by the default locale.
			String updatedSpatialFilter = String.format(Locale.US, "%s,%s,%s,%s,%s",
					parameters[0], Double.toString(restrictedPoints[1].getX()), Double.toString(restrictedPoints[1].getY()),
							Double.toString(restrictedPoints[0].getX()), Double.toString(restrictedPoints[0].getY()));

			//srs is an optional parameter
			if (hasSRS) {
				updatedSpatialFilter = String.format(Locale.US, "%s,%s", updatedSpatialFilter, parameters[parameters.length - 1]);
			}
			reqPayload.replaceParameter(SPATIAL_FILTER, updatedSpatialFilter);
		} else {
			String spatialFilter = new StringBuffer("om:featureOfInterest/*/sams:shape,")
					.append(lowerCornerCoords.replaceAll(" ", ",")).append(",")
					.append(upperCornerCoords.replaceAll(" ", ","))
					.append(",").append(srs)
					.toString();
			
			// The namespaces parameter declares the sams and om prefixes used in the value
			// reference of the added filter.
			String nameSpaces = "xmlns(sams,http://www.opengis.net/samplingSpatial/2.0),xmlns(om,http://www.opengis.net/om/2.0)";
			
			reqPayload.addParameter(SPATIAL_FILTER, spatialFilter);
			reqPayload.addParameter(NAMESPACES, nameSpaces);
		}
	}

	private boolean isSpatialFilterSet(QueryStringPayload reqPayload) {
		// A present but empty spatialFilter counts as unset, so the obligation's filter is added
		// in its place.
		return (reqPayload.getParameterValue(SPATIAL_FILTER) != null) &&
			   (!reqPayload.getParameterValue(SPATIAL_FILTER).isEmpty());
	}

    private Document applySpatialObligationToXmlBasedPayload(String srs, String lowerCornerCoords, String upperCornerCoords, Payload reqPayload) {

        Document doc = DOMParser.createNew().parse(new InputSource(reqPayload.getAsStream()));

        // The fes prefix is registered on top of the default context so that the BBOX path below
        // can be resolved.
        XMLPathCtx ctx = defineDefaultXmlPathCtx(doc)
                .addNamespace("fes", "http://www.opengis.net/fes/2.0");

        String xpath = new StringBuffer("//*/")
                .append("sos").append(":spatialFilter/")
                .append("fes").append(":BBOX/")
                .append("gml").append(":Envelope")
                .toString();

        // Only the first envelope under an sos:spatialFilter BBOX is narrowed to the allowed
        // corners.
        Node envelope = ctx.findIn(doc).node(xpath).get();

        if (envelope != null) {
            Point2D allowedLowerCorner = SOSInterceptorUtilities.create2DPointFromString(lowerCornerCoords);
            Point2D allowedUpperCorner = SOSInterceptorUtilities.create2DPointFromString(upperCornerCoords);
            envelope = SOSInterceptorUtilities.restrictBoundingBox(envelope, allowedUpperCorner, allowedLowerCorner);
        } else {
            String xpathGetFeatureOfInterestAsChild = new StringBuffer("//*/")
                    .append("sos").append(":GetFeatureOfInterest")
                    .toString();
            Node root = ctx.findIn(doc).node(xpathGetFeatureOfInterestAsChild).get();
            if (root == null) {
                String xpathGetFeatureOfInterestAsRoot = new StringBuffer("//")
                        .append("sos").append(":GetFeatureOfInterest")
                        .toString();
                root = ctx.findIn(doc).node(xpathGetFeatureOfInterestAsRoot).get();
            }

            // If no GetFeatureOfInterest element is found, the document is returned without a
            // spatial filter.
            if (root != null) {
	            Element valueReferenceNode = doc.createElementNS("http://www.opengis.net/fes/2.0",
	                    "fes:ValueReference");
	            valueReferenceNode.appendChild(doc.createTextNode("sams:shape"));

	            Element lowerCornerNode = doc.createElementNS("http://www.opengis.net/gml/3.2",
	                    "gml:lowerCorner");
	            lowerCornerNode.appendChild(doc.createTextNode(lowerCornerCoords));

	            Element upperCornerNode = doc.createElementNS("http://www.opengis.net/gml/3.2",
	                    "gml:upperCorner");
	            upperCornerNode.appendChild(doc.createTextNode(upperCornerCoords));

	            Element envelopeNode = doc.createElementNS("http://www.opengis.net/gml/3.2",
	                    "gml:Envelope");
	            Attr srsAttribute = doc.createAttribute("srsName");
	            srsAttribute.setNodeValue(srs);
	            envelopeNode.setAttributeNode(srsAttribute);
	            envelopeNode.appendChild(lowerCornerNode);
	            envelopeNode.appendChild(upperCornerNode);

	            Element bboxNode = doc.createElementNS("http://www.opengis.net/fes/2.0",
	                    "fes:BBOX");
	            bboxNode.appendChild(valueReferenceNode);
	            bboxNode.appendChild(envelopeNode);

	            Element spatialFilterNode = doc.createElementNS("http://www.opengis.net/sos/2.0",
	                    "sos:spatialFilter");
	            spatialFilterNode.appendChild(bboxNode);
	
	            // The new sos:spatialFilter is appended as the last child of the request element.
	            // It carries the obligation's corners and SRS unchanged and a fes:ValueReference
	            // of sams:shape.
	            root.appendChild(spatialFilterNode);
            }
        }
        return doc;
    }

	private boolean isSetObligations(PDPResponseCollection obligationResponse) {
		// Obligations are read only when the wildcard request produced exactly one response and
		// that response has obligations.
		return (obligationResponse.isEmpty() == false) && (obligationResponse.size() == 1) &&
				((PDPResponse) obligationResponse.iterator().next()).hasObligations();
	}


	private boolean isBBoxObligationSet(String lcString, String ucString, String srs) {
		return (lcString != null) && (ucString != null) && (srs != null) &&
				(lcString.length() > 0) && (ucString.length() > 0) && (srs.length() > 0);
	}

	private SecuredServiceRequest filterSos20XmlBasedPayload(InterceptorRequest interceptorRequest,
			GetFeatureOfInterestParameters allowedParameters, String encoding) {
		Document doc = DOMParser.createNew().parse(new InputSource(interceptorRequest.getRequest().getPayload().getAsStream()));

		if (allowedParameters.isSetFeatures()) {
			removeNotAllowedParameters(doc, FEATURE_OF_INTEREST, allowedParameters.getFeatures(), encoding);
		}

		if (allowedParameters.isSetProcedures()) {
			removeNotAllowedParameters(doc, PROCEDURE, allowedParameters.getProcedures(), encoding);
		}

		if (allowedParameters.isSetObservedProperties()) {
			removeNotAllowedParameters(doc, OBSERVED_PROPERTY, allowedParameters.getObservedProperties(), encoding);
		}

		interceptorRequest.getRequest().setPayload(new TextualPayload(DOMSerializer.createNew().serializeToString(doc), encoding));
		return interceptorRequest.getRequest();
	}

	private void removeNotAllowedParameters(Document doc, String elementName, List allowedParameters, String encoding) {
		// Finds every sos element of the given name, such as sos:procedure, that has a parent
		// element.
		String xpath = new StringBuffer("//*/sos:").append(elementName)
				.toString();
		NodeList parameterNodes = defineDefaultXmlPathCtx(doc).findIn(doc).all(xpath).get();
		if (parameterNodes != null && parameterNodes.getLength() > 0) {
			for (int i = 0; i < parameterNodes.getLength(); i++) {
				boolean found = false;
				Iterator iterator = allowedParameters.iterator();
				while (iterator.hasNext()) {
					// Allowed values still carry the URL encoding they had inside the resource
					// ids, so they are decoded before the comparison with the raw element text.
					String allowedParameter = urlDecode(encoding,(String) iterator.next());
					if (parameterNodes.item(i).getTextContent().equals(allowedParameter)) {
						found = true;
						break;
					}
				}
				// Elements whose exact text matches no permitted value are removed from the
				// document.
				if (!found) {
					removeNode(parameterNodes.item(i));
				}
			}
		}
	}

	private SecuredServiceRequest filterQueryString(InterceptorRequest interceptorRequest,
			GetFeatureOfInterestParameters allowedParameters, String encoding) {
		QueryStringPayload queryString = (QueryStringPayload) interceptorRequest.getRequest().getPayload();
		// A lone "*" comes from the empty-request case. It is not written back, so the forwarded
		// query keeps no featureOfInterest restriction instead of sending a literal "*".
		if (allowedParameters.isSetFeatures() && (allowedParameters.getFeatures().size() != 1 || !allowedParameters.getFeatures().get(0).equals("*"))) {
			queryString.replaceParameter(FEATURE_OF_INTEREST, listToStringAndDecodeParameterValues(allowedParameters.getFeatures(), encoding));
		}
		if (allowedParameters.isSetProcedures()) {
			// Each requested parameter is replaced by only its permitted values, decoded from
			// their resource-id form.
			queryString.replaceParameter(PROCEDURE, listToStringAndDecodeParameterValues(allowedParameters.getProcedures(), encoding));
		}
		if (allowedParameters.isSetObservedProperties()) {
			queryString.replaceParameter(OBSERVED_PROPERTY, listToStringAndDecodeParameterValues(allowedParameters.getObservedProperties(), encoding));
		}
		return interceptorRequest.getRequest();
	}

	private void handleEmptyRequestCase(Subject subject,
			GetFeatureOfInterestParameters parameters, String checkedBaseUrl) throws EnforcementServiceException {
		String actionId = getActionId(checkedBaseUrl);
		String resourceId = new StringBuffer(checkedBaseUrl).append(getResourceTypeName(2)).append("/*").toString();
		Target target = new Target(subject, resourceId, actionId);
		PDPRequest request = new PDPRequest(target);
		PDPRequestCollection pdpRequests = new PDPRequestCollection(request);
		PDPResponseCollection pdpResponses = getDecisionService().request(pdpRequests);
		Iterator responses = pdpResponses.iterator();
		// Only the first response is checked. With no response, or with a first response that does
		// not permit, the empty request is rejected.
		if (responses.hasNext() && ((PDPResponse) responses.next()).isPermit()) {
			parameters.setFeatures(new String[] {"*"});
			return;
		}
		throw new EnforcementServiceException("Empty request is not allowed for this user");
	}

	protected String getActionId(String checkedBaseUrl) {
		// Example: with base URL "B/", the action id is "B/operations/GetFeatureOfInterest".
		return new StringBuffer(checkedBaseUrl).append("operations/").append(OPERATION_NAME).toString();
	}

	private GetFeatureOfInterestParameters processSos20XmlBasedPayload(Payload reqPayload, String encoding) throws EnforcementServiceException {
		try {
			Document doc = DOMParser.createNew().parse(new InputSource(reqPayload.getAsStream()));
			GetFeatureOfInterestParameters parameters = new GetFeatureOfInterestParameters();
			// Each of the three type codes is read separately. setIds maps 2 to features, 1 to
			// procedures and 3 to observed properties.
			addParameters(parameters, doc, 2);
			addParameters(parameters, doc, 1);
			addParameters(parameters, doc, 3);
			return parameters;
		} catch (DOMParserException e) {
			throw new EnforcementServiceException("Could not parse request document", e);
		}
	}

	private void addParameters(GetFeatureOfInterestParameters parameters, Document doc, int resourceType) {
		String xpathQuery = new StringBuffer("//*/sos:")
				.append(SOSInterceptorGlobals.ResourceTypes.getElementName(resourceType)).toString();

		XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);
		NodeList nodes = ctx.findIn(doc).all(xpathQuery).get();
		List resourceIds = new LinkedList();

		for (int i = 0; i < nodes.getLength(); ++i) {
			String textContent = nodes.item(i).getTextContent();
			// Elements with empty text are ignored, so they neither count as requested values nor
			// reach the decision service.
			if (textContent != null && !textContent.isEmpty()) {
				resourceIds.add(textContent);
			}
		}
		setIds(parameters, resourceType, resourceIds);
	}

	private void setIds(GetFeatureOfInterestParameters parameters, int resourceType, List resourceIds) {
		// A setter is called only when at least one value was found, so types with no elements
		// stay unset in the parameters object.
		if (!resourceIds.isEmpty()) {
			String[] resourceArray = (String[]) resourceIds.toArray(new String[resourceIds.size()]);
			switch (resourceType) {
			case 1 :
				parameters.setProcedures(resourceArray);
				break;

			case 2 :
				parameters.setFeatures(resourceArray);
				break;

			case 3 :
				parameters.setObservedProperties(resourceArray);
				break;

			// Unknown type codes are silently ignored.
			default :
				break;
			}
		}
	}

	private GetFeatureOfInterestParameters processQueryString(QueryStringPayload queryString) {
		GetFeatureOfInterestParameters parameters = new GetFeatureOfInterestParameters();
		// Each parameter is taken as all of its values in the query string and left to
		// GetFeatureOfInterestParameters to mark set or unset.
		parameters.setFeatures(queryString.getParameterValues(FEATURE_OF_INTEREST));
		parameters.setProcedures(queryString.getParameterValues(PROCEDURE));
		parameters.setObservedProperties(queryString.getParameterValues(OBSERVED_PROPERTY));
		return parameters;
	}
}
