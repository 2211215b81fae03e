package org.n52.security.enforcement.interceptors.sos.utils;

/**
 * Names shared by the SOS interceptors.
 */
public class SOSInterceptorGlobals {

	/**
	 * The resource types by code: 1 procedure, 2 feature of interest, 3 observed property, and 4
	 * for the operations, which only name actions.
	 */
	public static class ResourceTypes {

		private static final String[] NAMES = {null, "procedures", "featuresOfInterest",
			"observedProperties", "operations"};

		private static final String[] ELEMENT_NAMES = {null, "procedure", "featureOfInterest",
			"observedProperty"};

		/**
		 * @return the path segment of the type in resource and action ids
		 */
		public static String getName(int resourceType) {
			return NAMES[resourceType];
		}

		/**
		 * @return the local name of the request element that carries ids of the type
		 */
		public static String getElementName(int resourceType) {
			return ELEMENT_NAMES[resourceType];
		}
	}

}
