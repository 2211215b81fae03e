package org.n52.security.decision;

/**
 * One question to the decision service.
 */
public class PDPRequest {

	private final Target target;

	public PDPRequest(Target target) {
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}

}
