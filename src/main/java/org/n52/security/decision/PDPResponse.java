package org.n52.security.decision;

import java.util.List;

/**
 * The decision on one request, with the obligations that come with a permit.
 */
public class PDPResponse {

	/** the decision code of a permit */
	public static final int PERMIT = 2;

	/** the decision code of a deny */
	public static final int DENY = 1;

	private final PDPRequest request;

	private final int decision;

	private final List obligations;

	public PDPResponse(PDPRequest request, int decision, List obligations) {
		this.request = request;
		this.decision = decision;
		this.obligations = obligations;
	}

	public PDPRequest getRequest() {
		return request;
	}

	public int getDecision() {
		return decision;
	}

	public boolean isPermit() {
		return decision == PERMIT;
	}

	public boolean hasObligations() {
		return !obligations.isEmpty();
	}

	/**
	 * @return the {@link Obligation}s
	 */
	public List getObligations() {
		return obligations;
	}

}
