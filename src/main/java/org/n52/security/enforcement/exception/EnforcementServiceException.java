package org.n52.security.enforcement.exception;

/**
 * The enforcement service refuses the request or response.
 */
public class EnforcementServiceException extends Exception {

	public EnforcementServiceException(String message) {
		super(message);
	}

	public EnforcementServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
