package org.n52.security.enforcement.interceptors.sos.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The features, procedures and observed properties a request names. A category that is not set
 * is null, so "not asked for" differs from an empty selection.
 */
public class GetDataAvailabilityParameters {

	private List features;

	private List procedures;

	private List observedProperties;

	public void setFeatures(String[] features) {
		this.features = toList(features);
	}

	public void setProcedures(String[] procedures) {
		this.procedures = toList(procedures);
	}

	public void setObservedProperties(String[] observedProperties) {
		this.observedProperties = toList(observedProperties);
	}

	public List getFeatures() {
		return features;
	}

	public List getProcedures() {
		return procedures;
	}

	public List getObservedProperties() {
		return observedProperties;
	}

	public boolean isSetFeatures() {
		return features != null;
	}

	public boolean isSetProcedures() {
		return procedures != null;
	}

	public boolean isSetObservedProperties() {
		return observedProperties != null;
	}

	public void addFeature(String feature) {
		features = add(features, feature);
	}

	public void addProcedure(String procedure) {
		procedures = add(procedures, procedure);
	}

	public void addObservedProperty(String observedProperty) {
		observedProperties = add(observedProperties, observedProperty);
	}

	/**
	 * @return true if no category is set
	 */
	public boolean isEmpty() {
		return !isSetFeatures() && !isSetProcedures() && !isSetObservedProperties();
	}

	/** a null or empty array leaves the category unset */
	private List toList(String[] values) {
		return values == null || values.length == 0 ? null : new ArrayList(Arrays.asList(values));
	}

	private List add(List values, String value) {
		List result = values == null ? new ArrayList() : values;
		result.add(value);
		return result;
	}

}
