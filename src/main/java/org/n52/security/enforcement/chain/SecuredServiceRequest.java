package org.n52.security.enforcement.chain;

import java.util.Map;

import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;

/**
 * A client request on its way to the secured service, with that service's URL.
 */
public class SecuredServiceRequest extends Transferable {

	private final String serviceUrl;

	public SecuredServiceRequest(Payload payload, Map attributes, String serviceUrl) {
		super(payload, attributes);
		this.serviceUrl = serviceUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

}
