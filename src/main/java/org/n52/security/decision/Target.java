package org.n52.security.decision;

import javax.security.auth.Subject;

/**
 * What a decision is asked about: may the subject perform the action on the resource.
 */
public class Target {

	private final Subject subject;

	private final String resourceId;

	private final String actionId;

	public Target(Subject subject, String resourceId, String actionId) {
		this.subject = subject;
		this.resourceId = resourceId;
		this.actionId = actionId;
	}

	public Subject getSubject() {
		return subject;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getActionId() {
		return actionId;
	}

}
