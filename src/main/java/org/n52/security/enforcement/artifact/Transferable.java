package org.n52.security.enforcement.artifact;

import java.util.Map;

/**
 * A message passed along the interceptor chain: its payload and the attributes (such as
 * "Content-Charset") that the enforcement service set when it received it.
 */
public class Transferable {

	private Payload payload;

	private final Map attributes;

	public Transferable(Payload payload, Map attributes) {
		this.payload = payload;
		this.attributes = attributes;
	}

	public Payload getPayload() {
		return payload;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	/**
	 * @return the attribute's value, or null if it is not set
	 */
	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

}
