/*
 * Holds PDPRequests in insertion order, duplicates included; the one-argument constructor starts
 * it with a single request, and iterator returns the list's own iterator.
 */
package org.n52.security.decision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The questions sent to the decision service in one call.
 */
public class PDPRequestCollection {

	private final List requests = new ArrayList();

	public PDPRequestCollection() {

	}

	public PDPRequestCollection(PDPRequest request) {
		add(request);
	}

	public void add(PDPRequest request) {
		requests.add(request);
	}

	public int size() {
		return requests.size();
	}

	public Iterator iterator() {
		return requests.iterator();
	}

}
