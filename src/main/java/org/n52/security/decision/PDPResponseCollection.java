package org.n52.security.decision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The decision service's answers to one call, one per request.
 */
public class PDPResponseCollection {

	private final List responses = new ArrayList();

	public void add(PDPResponse response) {
		responses.add(response);
	}

	public int size() {
		return responses.size();
	}

	public boolean isEmpty() {
		return responses.isEmpty();
	}

	public Iterator iterator() {
		return responses.iterator();
	}

}
