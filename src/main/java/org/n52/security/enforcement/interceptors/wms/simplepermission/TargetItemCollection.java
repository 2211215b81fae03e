package org.n52.security.enforcement.interceptors.wms.simplepermission;

import java.util.HashMap;
import java.util.Map;

/**
 * Target items by resource id.
 */
public class TargetItemCollection {

	private final Map items = new HashMap();

	public void addItem(TargetItem item) {
		items.put(item.getResourceId(), item);
	}

	/**
	 * @return the item added for the resource id, or null
	 */
	public TargetItem getItem(String resourceId) {
		return (TargetItem) items.get(resourceId);
	}

}
