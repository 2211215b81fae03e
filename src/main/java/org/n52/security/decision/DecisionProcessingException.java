package org.n52.security.decision;

/**
 * The decision service could not reach a decision.
 */
public class DecisionProcessingException extends RuntimeException {

	public DecisionProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

}
