/*
 * STAND-IN for the policy decision point (PDP) that the enforcement service asks in production,
 * a server that cannot be had here. It decides from a plain permissions file; see the README.
 */
package org.n52.security.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.DecisionService;
import org.n52.security.decision.Obligation;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.decision.Target;

/**
 * Answers each request with a permit, carrying the obligations of the first rule that matches
 * it, or with a deny. A rule line reads
 * <code>subject resource action [obligation-id name=value ...][; obligation-id ...]</code>; the
 * subject "*" matches anyone, and a resource ending in "*" matches every resource id with that
 * prefix. The file is read on every call.
 */
public class StandInDecisionService implements DecisionService {

	private final File permissionsFile;

	public StandInDecisionService(File permissionsFile) {
		this.permissionsFile = permissionsFile;
	}

	public PDPResponseCollection request(PDPRequestCollection requests) throws DecisionProcessingException {
		List rules = readRules();
		PDPResponseCollection responses = new PDPResponseCollection();
		Iterator iterator = requests.iterator();
		while (iterator.hasNext()) {
			PDPRequest request = (PDPRequest) iterator.next();
			String[] rule = findRule(rules, request.getTarget());
			responses.add(rule == null
				? new PDPResponse(request, PDPResponse.DENY, new ArrayList())
				: new PDPResponse(request, PDPResponse.PERMIT, parseObligations(rule[3])));
		}
		return responses;
	}

	private List readRules() {
		List rules = new ArrayList();
		try {
			Iterator lines = Files.readAllLines(permissionsFile.toPath()).iterator();
			while (lines.hasNext()) {
				String line = ((String) lines.next()).trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					String[] fields = line.split("\\s+", 4);
					rules.add(new String[] {fields[0], fields[1], fields[2], fields.length > 3 ? fields[3] : ""});
				}
			}
		} catch (IOException e) {
			throw new DecisionProcessingException("Cannot read permissions file " + permissionsFile, e);
		}
		return rules;
	}

	private String[] findRule(List rules, Target target) {
		Iterator iterator = rules.iterator();
		while (iterator.hasNext()) {
			String[] rule = (String[]) iterator.next();
			String resource = rule[1];
			boolean resourceMatches = resource.endsWith("*")
				? target.getResourceId().startsWith(resource.substring(0, resource.length() - 1))
				: target.getResourceId().equals(resource);
			if (resourceMatches && rule[2].equals(target.getActionId()) && subjectMatches(rule[0], target)) {
				return rule;
			}
		}
		return null;
	}

	private boolean subjectMatches(String subject, Target target) {
		if (subject.equals("*")) {
			return true;
		}
		Iterator principals = target.getSubject().getPrincipals().iterator();
		while (principals.hasNext()) {
			if (((Principal) principals.next()).getName().equals(subject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Obligations are separated by ";". Each is an id followed by name=value attributes; a value
	 * may hold spaces ("lowerCorner=7.0 51.0") up to the next name=.
	 */
	private List parseObligations(String text) {
		List obligations = new ArrayList();
		String[] parts = text.split(";");
		for (int i = 0; i < parts.length; i++) {
			String[] tokens = parts[i].trim().split("\\s+(?=[^\\s=]+=)");
			if (tokens[0].isEmpty()) {
				continue;
			}
			Map attributes = new HashMap();
			for (int j = 1; j < tokens.length; j++) {
				int separator = tokens[j].indexOf('=');
				attributes.put(tokens[j].substring(0, separator), tokens[j].substring(separator + 1));
			}
			obligations.add(new Obligation(tokens[0], attributes));
		}
		return obligations;
	}

}
