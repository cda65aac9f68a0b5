/*
 * Five ordering levels whose integer ranks rise from FIRST at 5 to LAST at 100.
 */
package com.renlavex.sapioutils.shared.enums;

public enum PluginOrder {
	FIRST(5), 
	EARLY(30), 
	MIDDLE(50), 
	LATE(80), 
	LAST(100);
	
	private int order;
	
	private PluginOrder(int order) {
		this.order = order;
	}
	
	public int getOrder() {
		return this.order;
	}
}
