package org.n52.security.enforcement.interceptors.wms.simplepermission;

/**
 * Ties an identifier as the request names it (the application item) to the resource id that the
 * decision service was asked about.
 */
public class TargetItem {

	private final String appItem;

	private final String resourceId;

	public TargetItem(String appItem, String resourceId) {
		this.appItem = appItem;
		this.resourceId = resourceId;
	}

	public String getAppItem() {
		return appItem;
	}

	public String getResourceId() {
		return resourceId;
	}

}
