package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A text body, such as an XML document, held with the charset it is sent in. Without a charset
 * UTF-8 is used.
 */
public class TextualPayload implements Payload {

	private final String text;

	private final String encoding;

	public TextualPayload(String text, String encoding) {
		this.text = text;
		this.encoding = encoding == null ? "UTF-8" : encoding;
	}

	public InputStream getAsStream() {
		return new ByteArrayInputStream(text.getBytes(Charset.forName(encoding)));
	}

}
