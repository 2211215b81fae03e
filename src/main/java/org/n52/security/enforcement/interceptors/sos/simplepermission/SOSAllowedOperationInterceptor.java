/*
 * Gates each SOS request on whether its operation is allowed for the calling subject. doRequest
 * reads the operation name from the payload and takes the checked base URL, then builds one
 * resource id and one action id from them. It sends a single-request collection to the decision
 * service and lets the request through on any permit among the responses. A failure while building
 * or sending the decision request becomes an InterceptorException, and no permit ends in an
 * EnforcementServiceException naming the operation.
 */
package org.n52.security.enforcement.interceptors.sos.simplepermission;

import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.sos.utils.SOSInterceptorGlobals;

public class SOSAllowedOperationInterceptor extends RequestInterceptor {

	/** the class specific logger */
	private static final Log LOG = LogFactory.getLog(SOSAllowedOperationInterceptor.class);

	public SOSAllowedOperationInterceptor(Map props) {
		super(props);
		LOG.info("Initialized SOS AllowedOperation Interceptor");
	}

	public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest interceptorRequest) 
			throws InterceptorException, EnforcementServiceException {

		// get request payload
		Payload reqPayload = interceptorRequest.getRequest().getPayload();
		
		// extract the operation name from request
		String sosOperation = getOperationFromPayload(reqPayload);
		
		// extract the service-url from request and do some preprocesing
		String checkedBaseUrl = getCheckedBaseUrl(interceptorRequest);
		
		// The action id is the prefix from getActionId followed by the operation name, so each
		// operation maps to its own action.
		String actionId = new StringBuffer(
			getActionId(checkedBaseUrl))
			.append(sosOperation)
			.toString();

		// 1. construct the policy decision request
		PDPRequestCollection reqCollection = null;
		PDPResponseCollection resCollection;
		try {
			// Example: a checked base B and the operation GetCapabilities give
			// BallowedOperations/GetCapabilities, appended with no separator of its own.
			String resourceId = new StringBuffer(checkedBaseUrl)
				.append("allowedOperations/")
				.append(sosOperation)
				.toString();
			
			Target target = new Target(subject, resourceId, actionId);
			
			PDPRequest request = new PDPRequest(target);

			reqCollection = new PDPRequestCollection(request);
		} catch (Exception e) {
			throw new InterceptorException("Error while requesting policy decision!", e);
		}

		// 2. request the decision service
		try {
			resCollection = getDecisionService().request(reqCollection);
		} catch (DecisionProcessingException e) {
			throw new InterceptorException("Exception during policy decision request", e);
		}

		// 3. enforce the decision
		if (resCollection != null && resCollection.size() > 0) {
			Iterator resIterator = resCollection.iterator();
			while (resIterator.hasNext()) {
				PDPResponse response = (PDPResponse) resIterator.next();
				if (response.isPermit()) {
					// return immediately if result is permit!
					return interceptorRequest.getRequest();
				}
			}
		}
		
		throw new EnforcementServiceException(new StringBuffer("Operation <")
			.append(sosOperation)
			.append("> is not permitted!").toString());
	}

	@Override
	protected String getActionId (String checkedBaseUrl) {
		// Action prefix: the checked base URL, the name at index 4 of
		// SOSInterceptorGlobals.ResourceTypes, and a slash. doRequest appends the operation after
		// it.
		return new StringBuffer(checkedBaseUrl)
			.append(SOSInterceptorGlobals.ResourceTypes.getName(4))
			.append("/")
			.toString();
	}
}
