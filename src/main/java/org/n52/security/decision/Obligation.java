package org.n52.security.decision;

import java.util.Map;

/**
 * Something the enforcement service must do when it follows a permit, such as narrowing a time
 * range. Its attributes are named values.
 */
public class Obligation {

	private final String id;

	private final Map attributes;

	public Obligation(String id, Map attributes) {
		this.id = id;
		this.attributes = attributes;
	}

	public String getId() {
		return id;
	}

	public Attribute getAttribute(String name) {
		return new Attribute(new AttributeValue(attributes.get(name)));
	}

	public static class Attribute {

		private final AttributeValue value;

		private Attribute(AttributeValue value) {
			this.value = value;
		}

		public AttributeValue getValue() {
			return value;
		}
	}

	public static class AttributeValue {

		private final Object value;

		private AttributeValue(Object value) {
			this.value = value;
		}

		/** the value as given, without a data type */
		public Object getUnspecifiedValue() {
			return value;
		}
	}

}
