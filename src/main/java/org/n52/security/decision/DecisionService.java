package org.n52.security.decision;

/**
 * A policy decision point. The enforcement service hands one to each interceptor.
 */
public interface DecisionService {

	/**
	 * @return one response per request, in the same order, each naming its request
	 */
	PDPResponseCollection request(PDPRequestCollection requests) throws DecisionProcessingException;

}
