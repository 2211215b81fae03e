/*
 * Enforces access rules on SOS GetDataAvailability traffic by asking a decision service which
 * feature, procedure and observed-property ids the subject may use. On the request path, ids are
 * read from a query string or an XML body, each id is sent to the decision service, and the
 * request is rejected or cut down to the permitted ids. On the response path, ids are read from
 * xlink:href attributes in the XML answer, denied entries are removed, and time periods are
 * checked against a temporal obligation before the document is reserialized. Throughout the code,
 * resource types are integer codes: 1 is procedure, 2 is feature of interest and 3 is observed
 * property.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserException;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.XMLPathCtx;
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
import org.n52.security.enforcement.interceptors.sos.utils.GetDataAvailabilityParameters;
import org.n52.security.enforcement.interceptors.sos.utils.GetFeatureOfInterestParameters;
import org.n52.security.enforcement.interceptors.sos.utils.TimePeriod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Interceptor for the operation GetDataAvailability which is part of the
 * SOS-Specification.
 */
public class SOSGetDataAvailabilityInterceptor extends SosInterceptor {

    /**
     * Matched case-insensitively against the operation named in a payload, and used to build the
     * action id that the decision service checks.
     */
    private static final String OPERATION_NAME = "GetDataAvailability";

    private static final Log LOG = LogFactory.getLog(SOSGetDataAvailabilityInterceptor.class);

    /**
     * Query-string key for feature ids; it is also passed as the parameter name when denied
     * elements are removed from an XML body.
     */
    private static final String FEATURE_OF_INTEREST = "FEATUREOFINTEREST";

    private static final String OBSERVED_PROPERTY = "OBSERVEDPROPERTY";

    private static final String PROCEDURE = "PROCEDURE";

    /**
     * Constructor
     * 
     * @param config
     *            the config
     */
    public SOSGetDataAvailabilityInterceptor(Map config) {
        // The configuration map goes unchanged to the superclass, which supplies the shared SOS
        // helpers used below.
        super(config);
        LOG.info("Initialized SOSGetDataAvailability Interceptor");
    }

    /**
     * Requests for other operations pass through untouched; only GetDataAvailability requests are
     * parsed, authorized and filtered.
     */
    @Override
    public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest request) throws InterceptorException,
            EnforcementServiceException {
        Payload reqPayload = request.getRequest().getPayload();
        if (!getOperationFromPayload(reqPayload).equalsIgnoreCase(OPERATION_NAME)) {
            LOG.debug("Request is not a GetDataAvailability request -> returning.");
            return request.getRequest();
        }

        LOG.debug("Intercepting GetDataAvailability request");
        GetDataAvailabilityParameters parameters = new GetDataAvailabilityParameters();
        // The request's charset is used both to URL-encode ids for the decision service and to
        // reserialize a rewritten XML body.
        String encoding = (String) request.getRequest().getAttributeValue("Content-Charset");
        if (reqPayload instanceof QueryStringPayload) {
            parameters = processQueryString((QueryStringPayload) reqPayload);
        } else if (reqPayload instanceof TextualPayload) {
            parameters = processXmlBasedPayload(reqPayload, encoding);
        } else {
            throw new EnforcementServiceException("Unsupported request type");
        }

        // A request naming no ids at all asks for every resource, so it is allowed only when the
        // subject holds wildcard permission on all three resource types.
        String checkedBaseUrl = getCheckedBaseUrl(request);
        if (parameters.isEmpty()) {
            if (isEmptyRequestAllowed(subject, parameters, checkedBaseUrl)) {
                return request.getRequest();
            } else {
                throw new EnforcementServiceException("Empty request is not allowed for this user");
            }
        }

        // The permitted ids come back in the URL-encoded form sent to the decision service, not in
        // the form the request used.
        GetDataAvailabilityParameters allowedParameters = processParameters(subject, parameters, encoding,
                                                                            checkedBaseUrl);
        // The && terms bind before the || terms: the request is refused when nothing requested was
        // permitted, or when any requested category lost all its ids. Example: features [a, b] and
        // procedure [p] with only a permitted leaves procedures unset, so it throws; if p is also
        // permitted, the request goes on with b removed.
        if (!parameters.isEmpty() && allowedParameters.isEmpty() || parameters.isSetFeatures()
                && !allowedParameters.isSetFeatures() || parameters.isSetProcedures()
                && !allowedParameters.isSetProcedures() || parameters.isSetObservedProperties()
                && !allowedParameters.isSetObservedProperties()) {
            throw new EnforcementServiceException("Request not authorized!");
        } else {
            // Only categories with at least one permitted id are rewritten; categories the request
            // never named stay absent.
            if (reqPayload instanceof QueryStringPayload) {
                return filterQueryString(request, allowedParameters, encoding);
            } else if (reqPayload instanceof TextualPayload) {
                return filterXmlBasedPayload(request, allowedParameters, encoding);
            }
        }

        return request.getRequest();
    }

    /**
     * Responses are filtered only when the original request was a GetDataAvailability call; the
     * check reads the request's payload, not the response's.
     */
    @Override
    public Transferable doResponse(Subject subject, InterceptorResponse response) throws InterceptorException,
            EnforcementServiceException {
        if (!getOperationFromPayload(response.getRequest().getPayload()).equalsIgnoreCase(OPERATION_NAME)) {
            LOG.debug("Request is not a GetDataAvailability response -> returning.");
            return response.getResponse();
        }

        LOG.debug("Intercepting GetDataAvailability response");

        Document doc;
        try {
            doc = DOMParser.createNew().parse(new InputSource(response.getResponse().getPayload().getAsStream()));
        } catch (DOMParserException e1) {
            throw new EnforcementServiceException("Could not parse response document as XML.", e1);
        }
        // The base URL and charset come from the response object so that the resource ids built
        // here match those built on the request path.
        String checkedBaseUrl = getCheckedBaseUrl(response);
        String encoding = (String) response.getResponse().getAttributeValue("Content-Charset");

        // If the answer references no resources at all, the next check refuses it outright rather
        // than returning an empty document.
        GetDataAvailabilityParameters resourceIds = processResponsePayload(doc);

        if (resourceIds.isEmpty()) {
            throw new EnforcementServiceException("Request not authorized!");
        }

        GetDataAvailabilityParameters allowedResourceIds = processParameters(subject,
                                                                             resourceIds,
                                                                             encoding,
                                                                             checkedBaseUrl);

        // Unlike the request path, every one of the three categories must keep at least one
        // permitted id, or the whole response is refused.
        if (allowedResourceIds.isEmpty() || !allowedResourceIds.isSetFeatures()
                || !allowedResourceIds.isSetProcedures() || !allowedResourceIds.isSetObservedProperties()) {
            throw new EnforcementServiceException("Request not authorized!");
        }
        // process normally
        filterResources(resourceIds, allowedResourceIds, encoding, doc);
        // Time filtering runs after id filtering, so it sees only entries that survived the
        // permission check.
        filterPhenomenonTime(subject, doc, checkedBaseUrl);
        response.getResponse().setPayload(new TextualPayload(DOMSerializer.createNew().serializeToString(doc),
                                          encoding));
        return response.getResponse();
    }

    /**
     * Each call fills a different category, so the order of the three calls does not change the
     * result.
     */
    private GetDataAvailabilityParameters processResponsePayload(Document doc) {
        GetDataAvailabilityParameters parameters = new GetDataAvailabilityParameters();
        addResponseParameters(parameters, doc, 2);
        addResponseParameters(parameters, doc, 1);
        addResponseParameters(parameters, doc, 3);
        return parameters;

    }

    /**
     * Response entries point to resources by their xlink:href attribute, so the id is read from
     * that attribute rather than from the element text; empty ids are skipped.
     */
    private void addResponseParameters(GetDataAvailabilityParameters parameters, Document doc, int resourceType) {
        String resourceString = getElementNameBy(resourceType);
        String xpathQuery =
                new StringBuffer("//*/").append("gda").append(":").append(resourceString).toString();

        // The path context supplies the namespace bindings for the gda and xlink prefixes used in
        // the queries.
        XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);
        NodeList nodes = ctx.findIn(doc).all(xpathQuery).get();
        List resourceIds = new LinkedList();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String resourceId = n.getAttributes().getNamedItemNS("http://www.w3.org/1999/xlink", "href").getTextContent();
            if (resourceId != null && !resourceId.isEmpty()) {
                resourceIds.add(resourceId);
            }
        }
        // A category with no ids found is left unset, which the authorization checks treat as not
        // present.
        setIds(parameters, resourceType, resourceIds);
    }

    /**
     * Only categories that kept permitted ids are filtered; doResponse has already refused any
     * case where a category has none.
     */
    private void filterResources(GetDataAvailabilityParameters allResourceIds,
            GetDataAvailabilityParameters allowedResourceIds, String encoding, Document doc) {
        XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);
        if (allowedResourceIds.isSetFeatures()) {
            filterResourceHelper(encoding,
                                 doc,
                                 ctx,
                                 allResourceIds.getFeatures(),
                                 allowedResourceIds.getFeatures(),
                                 2);
        }
        if (allowedResourceIds.isSetObservedProperties()) {
            filterResourceHelper(encoding,
                                 doc,
                                 ctx,
                                 allResourceIds.getObservedProperties(),
                                 allowedResourceIds.getObservedProperties(),
                                 3);
        }
        if (allowedResourceIds.isSetProcedures()) {
            filterResourceHelper(encoding,
                                 doc,
                                 ctx,
                                 allResourceIds.getProcedures(),
                                 allowedResourceIds.getProcedures(),
                                 1);
        }
    }

    /**
     * The allowed list holds URL-encoded ids, so each raw id from the document is encoded the same
     * way before the lookup. Example: a raw id containing a colon is found only if its
     * percent-encoded form was permitted.
     */
    private void filterResourceHelper(String encoding, Document doc, XMLPathCtx ctx, List allResourceList,
            List allowedResourcesList, int resourceType) {
        for (int i = 0; i < allResourceList.size(); i++) {
            String resourceIdToCheck = (String) allResourceList.get(i);
            // A denied id causes the parent of the referencing element to be removed, which drops
            // the entire availability entry, not just the reference.
            if (!allowedResourcesList.contains(urlEncode(encoding, resourceIdToCheck))) {
                // remove not allowed resource id
                String xpath =
                        new StringBuffer("//*/").append("gda").append(":").append(getElementNameBy(resourceType))
                                .append("[@xlink:href=\"")
                                .append(resourceIdToCheck).append("\"]/..").toString();
                // A single node is requested per denied id, so the lookup is repeated for each id
                // in the list.
                Node nodeToRemove = ctx.findIn(doc).node(xpath).get();
                if (nodeToRemove != null) {
                    removeNode(nodeToRemove);
                }
            }
        }
    }

    /**
     * The permitted time range comes from the decision service as an obligation; an empty range
     * means no time restriction applies, so the document is left as is.
     */
    private void filterPhenomenonTime(Subject subject, Document doc, String checkedBaseUrl) {
        TimePeriod allowedTimes = getTemporalObligationFromPDP(checkedBaseUrl, subject, OPERATION_NAME);

        if (allowedTimes.isEmpty()) { // nothing to do
            return;
        }

        // get all TimePeriods and remove them if not allowed
        String xpath = new StringBuffer("//*/").append("gml").append(":").append("TimePeriod").toString();
        NodeList timePeriods = defineDefaultXmlPathCtx(doc).findIn(doc).all(xpath).get();
        if (timePeriods != null && timePeriods.getLength() > 0) {
            for (int i = 0; i < timePeriods.getLength(); i++) {
                // The parent is captured before any change, because the else branch removes the
                // parent's parent, that is, the availability entry holding this time period.
                Node parent = timePeriods.item(i).getParentNode();
                try {
                    // When restrictTime returns true the entry is kept, and its valueCount sibling
                    // (a child of the time period's grandparent) is dropped; a missing valueCount
                    // is only logged.
                    if (restrictTime(timePeriods.item(i), allowedTimes.getStart(), allowedTimes.getEnd())) {
                        Node valueCount = null;
                        try {
                            valueCount = getChildNodeByName(timePeriods.item(i).getParentNode().getParentNode(),
                                                            "valueCount");
                            removeNode(valueCount);
                        } catch (NoSuchElementException e) {
                            LOG.debug("ValueCount element not found!", e);
                        }
                    } else {
                        // remove resource
                        if (parent != null && parent.getParentNode() != null) {
                            removeNode(parent.getParentNode());
                            LOG.debug("Removed parent of parent of timeperiod because it is removed");
                        }
                    }
                } catch (ParseException e) {
                    // A time period whose dates cannot be parsed aborts the response instead of
                    // being skipped.
                    throw new InterceptorException("GetDataAvailability states invalid date format in TimePeriod", e);
                }
            }
        }
    }

    /**
     * Processes the requested parameters consulting the PDP.
     * 
     * @param subject
     *            the subject
     * @param parameters
     *            the parameters from the request
     * @param encoding
     *            the presumed encoding
     * @param checkedBaseUrl
     *            the checked base URL
     * @return the allowed parameters
     * @throws EnforcementServiceException
     *             if an error occurred
     */
    private GetDataAvailabilityParameters processParameters(Subject subject, GetDataAvailabilityParameters parameters,
            String encoding, String checkedBaseUrl) throws EnforcementServiceException {
        // One decision request is built for each id, and the permitted ids are recovered from the
        // targets of the permit responses.
        PDPRequestCollection pdpRequests = createPDPRequests(subject, parameters, encoding, checkedBaseUrl);

        PDPResponseCollection pdpResponses = getDecisionService().request(pdpRequests);

        // The permitted-id collector starts empty; a category gets set only when at least one of
        // its ids is permitted.
        GetDataAvailabilityParameters allowedParameters = new GetFeatureOfInterestParameters();
        Iterator resIterator = pdpResponses.iterator();

        // Asking for a resource id with an empty local part yields the prefix for each type;
        // removing that prefix from a target's resource id leaves the encoded id. Example: with a
        // feature prefix P and target P + "x%3Ay", the feature "x%3Ay" is added.
        String featurePrefix = getResourceId(checkedBaseUrl, 2, "");
        int featurePrefixLength = featurePrefix.length();
        String procedurePrefix = getResourceId(checkedBaseUrl, 1, "");
        int procedurePrefixLength = procedurePrefix.length();
        String observedPropertyPrefix = getResourceId(checkedBaseUrl, 3, "");
        int observedPropertyPrefixLength = observedPropertyPrefix.length();

        while (resIterator.hasNext()) {
            PDPResponse response = (PDPResponse) resIterator.next();
            PDPRequest requestForResponse = response.getRequest();
            if (response.isPermit()) {
                Target t = requestForResponse.getTarget();
                String targetResource = t.getResourceId();
                // Targets are matched against the feature prefix first, then procedure, then
                // observed property, and each target lands in the first category whose prefix it
                // starts with.
                if (targetResource.startsWith(featurePrefix)) {
                    allowedParameters.addFeature(targetResource.substring(featurePrefixLength));
                } else if (targetResource.startsWith(procedurePrefix)) {
                    allowedParameters.addProcedure(targetResource.substring(procedurePrefixLength));
                } else if (targetResource.startsWith(observedPropertyPrefix)) {
                    allowedParameters.addObservedProperty(targetResource.substring(observedPropertyPrefixLength));
                }
            }
        }
        return allowedParameters;
    }

    /**
     * Ids are URL-encoded with the request charset before becoming resource ids, and
     * processParameters and filterResourceHelper compare against that encoded form.
     */
    private PDPRequestCollection createPDPRequests(Subject subject, GetDataAvailabilityParameters parameters,
            String encoding, String checkedBaseUrl) {
        PDPRequestCollection pdpRequests = new PDPRequestCollection();
        if (parameters.isSetFeatures()) {
            Iterator iterator = parameters.getFeatures().iterator();
            while (iterator.hasNext()) {
                String featureId = (String) iterator.next();
                addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding, featureId), 2);
            }
        }
        if (parameters.isSetProcedures()) {
            Iterator iterator = parameters.getProcedures().iterator();
            while (iterator.hasNext()) {
                String procedureId = (String) iterator.next();
                addPDPRequest(subject, checkedBaseUrl, pdpRequests, urlEncode(encoding, procedureId), 1);
            }
        }
        if (parameters.isSetObservedProperties()) {
            Iterator iterator = parameters.getObservedProperties().iterator();
            while (iterator.hasNext()) {
                String observedPropertyId = (String) iterator.next();
                addPDPRequest(subject,
                              checkedBaseUrl,
                              pdpRequests,
                              urlEncode(encoding, observedPropertyId),
                              3);
            }
        }

        return pdpRequests;
    }

    // QUERYSTRING

    private GetDataAvailabilityParameters processQueryString(QueryStringPayload queryString) {
        GetDataAvailabilityParameters parameters = new GetDataAvailabilityParameters();
        // A missing query parameter leaves its category as returned by getParameterValues; all
        // three keys are read from the same payload.
        parameters.setFeatures(queryString.getParameterValues(FEATURE_OF_INTEREST));
        parameters.setProcedures(queryString.getParameterValues(PROCEDURE));
        parameters.setObservedProperties(queryString.getParameterValues(OBSERVED_PROPERTY));
        return parameters;
    }

    /**
     * The query string payload is changed in place, and each permitted list is decoded back before
     * replacing the original parameter values.
     */
    private SecuredServiceRequest filterQueryString(InterceptorRequest interceptorRequest,
            GetDataAvailabilityParameters allowedParameters, String encoding) {
        QueryStringPayload queryString = ((QueryStringPayload) interceptorRequest.getRequest().getPayload());
        if (allowedParameters.isSetFeatures()) {
            queryString.replaceParameter(FEATURE_OF_INTEREST,
                                         listToStringAndDecodeParameterValues(allowedParameters.getFeatures(),
                                                                              encoding));
        }
        if (allowedParameters.isSetProcedures()) {
            queryString.replaceParameter(PROCEDURE,
                                         listToStringAndDecodeParameterValues(allowedParameters.getProcedures(),
                                                                              encoding));
        }
        if (allowedParameters.isSetObservedProperties()) {
            queryString.replaceParameter(OBSERVED_PROPERTY,
                                         listToStringAndDecodeParameterValues(allowedParameters.getObservedProperties(),
                                                                              encoding));
        }

        return interceptorRequest.getRequest();
    }

    // POST REQUEST

    private SecuredServiceRequest filterXmlBasedPayload(InterceptorRequest interceptorRequest,
            GetDataAvailabilityParameters allowedParameters, String encoding) {
        // The body is parsed a second time here because processXmlBasedPayload keeps only the
        // extracted ids, not the document.
        Document doc = DOMParser.createNew().parse(new InputSource(interceptorRequest.getRequest().getPayload().getAsStream()));
        if (allowedParameters.isSetFeatures()) {
            // All three categories use the gda namespace prefix when their denied elements are
            // located and removed.
            removeNotAllowedParameters(doc, FEATURE_OF_INTEREST, allowedParameters.getFeatures(), encoding, "gda");
        }
        if (allowedParameters.isSetProcedures()) {
            removeNotAllowedParameters(doc, PROCEDURE, allowedParameters.getProcedures(), encoding, "gda");
        }
        if (allowedParameters.isSetObservedProperties()) {
            removeNotAllowedParameters(doc,
                                       OBSERVED_PROPERTY,
                                       allowedParameters.getObservedProperties(),
                                       encoding,
                                       "gda");
        }

        // The filtered document replaces the original body as a textual payload in the request
        // charset.
        interceptorRequest.getRequest().setPayload(new TextualPayload(DOMSerializer.createNew().serializeToString(doc),
                                                   encoding));

        return interceptorRequest.getRequest();
    }

    private GetDataAvailabilityParameters processXmlBasedPayload(Payload reqPayload, String encoding)
            throws EnforcementServiceException {
        try {
            // Parse failures become an EnforcementServiceException, so a malformed body stops the
            // request instead of passing through unfiltered.
            Document doc = DOMParser.createNew().parse(new InputSource(reqPayload.getAsStream()));

            GetDataAvailabilityParameters parameters = new GetDataAvailabilityParameters();
            addParameters(parameters, doc, 2);
            addParameters(parameters, doc, 1);
            addParameters(parameters, doc, 3);
            return parameters;
        } catch (DOMParserException e) {
            throw new EnforcementServiceException("Could not parse request document", e);
        }
    }

    /**
     * Request bodies carry ids as element text, unlike responses, which carry them in xlink:href;
     * elements with empty text are ignored.
     */
    private void addParameters(GetDataAvailabilityParameters parameters, Document doc, int resourceType) {
        String resourceString = getElementNameBy(resourceType);
        String xpathQuery =
                new StringBuffer("//*/").append("gda").append(":").append(resourceString).toString();

        XMLPathCtx ctx = defineDefaultXmlPathCtx(doc);
        NodeList nodes = ctx.findIn(doc).all(xpathQuery).get();
        List resourceIds = new LinkedList();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String textContent = n.getTextContent();
            if (textContent != null && !textContent.isEmpty()) {
                resourceIds.add(textContent);
            }
        }
        setIds(parameters, resourceType, resourceIds);
    }

    // resource types: 1 = procedure, 2 = feature of interest, 3 = observed property
    private String getElementNameBy(int resourceType) {
        // Any code other than 1, 2 or 3 falls through and returns the empty string.
        String resourceString = "";
        switch (resourceType) {
        case 2:
            resourceString = "featureOfInterest";
            break;
        case 1:
            resourceString = "procedure";
            break;
        case 3:
            resourceString = "observedProperty";
            break;
        default:
        }
        return resourceString;
    }

    /**
     * An empty list changes nothing, so a category stays unset when no ids were found; unknown
     * type codes are ignored.
     */
    private void setIds(GetDataAvailabilityParameters parameters, int resourceType, List resourceIds) {
        if (!resourceIds.isEmpty()) {
            String[] resourceArray = (String[]) resourceIds.toArray(new String[resourceIds.size()]);
            switch (resourceType) {
            case 2:
                parameters.setFeatures(resourceArray);
                break;
            case 1:
                parameters.setProcedures(resourceArray);
                break;
            case 3:
                parameters.setObservedProperties(resourceArray);
                break;
            default:
            }
        }
    }

    /**
     * Method to check if an empty request to the SOS with the current
     * operationId is possible. This is the case if the user is allowed to call
     * the operation on each resource (feature, procedure and phenomenon).
     * 
     * @param subject
     *            The Subject object representing the user.
     * @param parameters
     *            The parameters from the request.
     * @param checkedBaseUrl
     *            The base url with the checked SOS resource id.
     * @return <code>true</code>, if an empty request with the current
     *         operationId is possible.
     * @throws EnforcementServiceException
     *             if anything goes wrong
     */
    private boolean isEmptyRequestAllowed(Subject subject, GetDataAvailabilityParameters parameters,
            String checkedBaseUrl) throws EnforcementServiceException {
        PDPRequestCollection pdpRequests = new PDPRequestCollection();
        String actionId = getActionId(checkedBaseUrl);
        String featuresResourceId =
                new StringBuffer(checkedBaseUrl).append(getResourceTypeName(2)).append("/*").toString();
        Target target = new Target(subject, featuresResourceId, actionId);
        PDPRequest request = new PDPRequest(target);
        pdpRequests.add(request);

        String proceduresResourceId =
                new StringBuffer(checkedBaseUrl).append(getResourceTypeName(1)).append("/*").toString();
        Target proceduresTarget = new Target(subject, proceduresResourceId, actionId);
        PDPRequest proceduresRequest = new PDPRequest(proceduresTarget);
        pdpRequests.add(proceduresRequest);

        String observedPropertiesResourceId =
                new StringBuffer(checkedBaseUrl).append(getResourceTypeName(3)).append("/*").toString();
        Target observedPropertiesTarget = new Target(subject, observedPropertiesResourceId, actionId);
        PDPRequest observedPropertiesRequest = new PDPRequest(observedPropertiesTarget);
        pdpRequests.add(observedPropertiesRequest);

        PDPResponseCollection pdpResponses = getDecisionService().request(pdpRequests);
        Iterator responses = pdpResponses.iterator();
        // The first response that is not a permit makes the empty request disallowed.
        while (responses.hasNext()) {
            if (!((PDPResponse) responses.next()).isPermit()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The action id is the checked base URL followed by "operations/" and the operation name; it
     * is protected, so a subclass can change the scheme.
     */
    protected String getActionId(String checkedBaseUrl) {
        return new StringBuffer(checkedBaseUrl).append("operations/").append(OPERATION_NAME).toString();
    }
}
