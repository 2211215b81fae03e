package org.n52.security.enforcement.artifact;

import java.io.InputStream;

/**
 * The body of a request or response as it travels through the interceptor chain.
 */
public interface Payload {

	InputStream getAsStream();

}
