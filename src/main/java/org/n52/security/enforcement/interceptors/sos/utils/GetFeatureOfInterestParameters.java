package org.n52.security.enforcement.interceptors.sos.utils;

/**
 * The features, procedures and observed properties a GetFeatureOfInterest request names.
 */
public class GetFeatureOfInterestParameters extends GetDataAvailabilityParameters {

}
