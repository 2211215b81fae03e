package org.n52.security.enforcement.chain;

/**
 * An interceptor failed while processing a request or response.
 */
public class InterceptorException extends RuntimeException {

	public InterceptorException(String message) {
		super(message);
	}

	public InterceptorException(String message, Throwable cause) {
		super(message, cause);
	}

}
