/*
 * Parses XML into DOM documents through one namespace-aware factory set up at construction. Each
 * parse call builds a fresh document builder, and any failure is rethrown as DOMParserException.
 */
package org.n52.security.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML into a namespace-aware DOM document.
 */
public class DOMParser {

	private final DocumentBuilderFactory factory;

	private DOMParser() {
		factory = DocumentBuilderFactory.newInstance();
		// Without this, elements get a null local name and no namespace URI, so prefixed XPath
		// queries match nothing.
		factory.setNamespaceAware(true);
	}

	public static DOMParser createNew() {
		return new DOMParser();
	}

	public Document parse(InputSource source) throws DOMParserException {
		try {
			return factory.newDocumentBuilder().parse(source);
		} catch (Exception e) {
			throw new DOMParserException("Could not parse XML: " + e.getMessage(), e);
		}
	}

}
