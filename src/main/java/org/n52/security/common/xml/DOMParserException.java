package org.n52.security.common.xml;

/**
 * A document could not be parsed as XML.
 */
public class DOMParserException extends RuntimeException {

	public DOMParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
