package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The key-value parameters of a GET request. Names match ignoring case and values are read
 * URL-decoded. Commas separate the items of a list value, as the OGC key-value encoding has it.
 */
public class QueryStringPayload implements Payload {

	private final List names = new ArrayList();

	/** the values as they stand in the query string, still URL-encoded */
	private final List values = new ArrayList();

	private final Charset charset;

	public QueryStringPayload(String queryString, String encoding) {
		this.charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
		String[] pairs = queryString.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].isEmpty()) {
				continue;
			}
			int separator = pairs[i].indexOf('=');
			names.add(separator < 0 ? pairs[i] : pairs[i].substring(0, separator));
			values.add(separator < 0 ? "" : pairs[i].substring(separator + 1));
		}
	}

	/**
	 * @return the decoded value of the first parameter of that name, or null if there is none
	 */
	public String getParameterValue(String name) {
		int index = indexOf(name);
		return index < 0 ? null : decode((String) values.get(index));
	}

	/**
	 * @return the decoded items of the parameter's comma list, or null if there is no such
	 *         parameter
	 */
	public String[] getParameterValues(String name) {
		int index = indexOf(name);
		if (index < 0) {
			return null;
		}
		String[] items = ((String) values.get(index)).split(",");
		for (int i = 0; i < items.length; i++) {
			items[i] = decode(items[i]);
		}
		return items;
	}

	/**
	 * Gives the parameter a new value; its commas stay list separators.
	 */
	public void replaceParameter(String name, String value) {
		int index = indexOf(name);
		if (index >= 0) {
			values.set(index, encode(value));
		}
	}

	public void addParameter(String name, String value) {
		names.add(name);
		values.add(encode(value));
	}

	public InputStream getAsStream() {
		StringBuffer queryString = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				queryString.append("&");
			}
			queryString.append(names.get(i)).append("=").append(values.get(i));
		}
		return new ByteArrayInputStream(queryString.toString().getBytes(charset));
	}

	private int indexOf(String name) {
		for (int i = 0; i < names.size(); i++) {
			if (((String) names.get(i)).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private String decode(String value) {
		return URLDecoder.decode(value, charset);
	}

	/** commas, colons and slashes are left as they are */
	private String encode(String value) {
		return URLEncoder.encode(value, charset).replaceAll("%2C", ",").replaceAll("%3A", ":")
			.replaceAll("%2F", "/");
	}

}
