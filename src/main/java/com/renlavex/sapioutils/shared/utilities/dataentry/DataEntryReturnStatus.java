/*
 * Defines three fixed return status values: submitted, cancelled, or error.
 */
package com.renlavex.sapioutils.shared.utilities.dataentry;

public enum DataEntryReturnStatus {
	SUBMITTED,
	CANCELLED,
	ERROR;
}
