/*
 * STAND-IN for the enforcement service (the security proxy) that loads the interceptors in
 * production, a server that cannot be had here. It does the loading program's part and no more.
 */
package org.n52.security.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.interceptors.sos.simplepermission.SosInterceptor;

import com.sun.security.auth.UserPrincipal;

/**
 * Runs one request, and optionally the service's response to it, through one interceptor and
 * prints what goes on or the refusal. Arguments: interceptor class (a simple name is taken from
 * the simplepermission package), permissions file, user, service URL, request (a query string,
 * or the path of an XML file for a POST body), and optionally the path of the response file.
 */
public class StandInHost {

	private static final String PACKAGE = "org.n52.security.enforcement.interceptors.sos.simplepermission.";

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.out.println("Arguments: interceptor permissions-file user service-url request [response-file]");
			return;
		}
		String className = args[0].indexOf('.') < 0 ? PACKAGE + args[0] : args[0];
		SosInterceptor interceptor = (SosInterceptor) Class.forName(className).getConstructor(Map.class)
			.newInstance(new HashMap());
		interceptor.setDecisionService(new StandInDecisionService(new File(args[1])));

		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(args[2]));
		Map attributes = new HashMap();
		attributes.put("Content-Charset", "UTF-8");
		File body = new File(args[4]);
		Payload payload = body.isFile() ? new TextualPayload(read(body), "UTF-8")
			: new QueryStringPayload(args[4], "UTF-8");

		try {
			SecuredServiceRequest forwarded = interceptor.doRequest(subject,
				new InterceptorRequest(new SecuredServiceRequest(payload, attributes, args[3])));
			System.out.println("FORWARDED " + text(forwarded));
			if (args.length > 5) {
				Transferable response = new Transferable(new TextualPayload(read(new File(args[5])), "UTF-8"),
					attributes);
				Transferable returned = interceptor.doResponse(subject, new InterceptorResponse(forwarded, response));
				System.out.println("RESPONSE " + text(returned));
			}
		} catch (Exception e) {
			System.out.println("REFUSED " + e.getMessage());
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** a query string is shown after the service URL, any other payload as it is */
	private static String text(Transferable transferable) throws IOException {
		String text = new String(transferable.getPayload().getAsStream().readAllBytes(), StandardCharsets.UTF_8);
		if (transferable instanceof SecuredServiceRequest && transferable.getPayload() instanceof QueryStringPayload) {
			return ((SecuredServiceRequest) transferable).getServiceUrl() + "?" + text;
		}
		return text;
	}

}
