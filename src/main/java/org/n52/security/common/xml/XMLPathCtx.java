/*
 * Evaluates XPath expressions against DOM nodes, resolving prefixes from the map that addNamespace
 * fills. findIn wraps a context node in a Finder, and its node or all call builds a Result holding
 * the expression and the return type. Nothing is evaluated until get, which creates a new
 * evaluator bound to this context, so namespaces added before get are seen.
 */
package org.n52.security.common.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions with the namespace prefixes added to it, as in
 * <code>ctx.findIn(doc).node("//*&#47;gml:TimePeriod").get()</code>.
 */
public class XMLPathCtx implements NamespaceContext {

	private final Map namespaces = new HashMap();

	public XMLPathCtx addNamespace(String prefix, String namespaceUri) {
		namespaces.put(prefix, namespaceUri);
		return this;
	}

	public Finder findIn(Node context) {
		return new Finder(context);
	}

	public String getNamespaceURI(String prefix) {
		String namespaceUri = (String) namespaces.get(prefix);
		// An unbound prefix yields the empty no-namespace URI rather than null.
		return namespaceUri == null ? XMLConstants.NULL_NS_URI : namespaceUri;
	}

	public String getPrefix(String namespaceUri) {
		// Only prefix-to-URI lookup is supported; both reverse lookups throw.
		throw new UnsupportedOperationException();
	}

	public Iterator getPrefixes(String namespaceUri) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The queries on one context node.
	 */
	public class Finder {

		private final Node context;

		private Finder(Node context) {
			this.context = context;
		}

		/** the first node the expression selects, or null */
		public Result<Node> node(String xpath) {
			return new Result<Node>(context, xpath, XPathConstants.NODE);
		}

		/** all nodes the expression selects */
		public Result<NodeList> all(String xpath) {
			return new Result<NodeList>(context, xpath, XPathConstants.NODESET);
		}
	}

	/**
	 * One query, evaluated by get().
	 */
	public class Result<T> {

		private final Node context;

		private final String xpath;

		private final QName type;

		private Result(Node context, String xpath, QName type) {
			this.context = context;
			this.xpath = xpath;
			this.type = type;
		}

		public T get() {
			XPath evaluator = XPathFactory.newInstance().newXPath();
			evaluator.setNamespaceContext(XMLPathCtx.this);
			try {
				// The cast is unchecked: T must fit the type, NODE giving a Node (null if nothing
				// matches) and NODESET a NodeList, as Finder pairs them.
				return (T) evaluator.evaluate(xpath, context, type);
			} catch (XPathExpressionException e) {
				// A malformed expression, or one that fails on evaluation, is rethrown unchecked
				// with its text.
				throw new IllegalArgumentException("Invalid XPath expression " + xpath, e);
			}
		}
	}

}
