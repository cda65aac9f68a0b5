/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.fielddefinition;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;

/** A parent-link field (type 11); its values are record ids. */
public class VeloxParentLinkFieldDefinition extends VeloxFieldDefinition<Long> {
	private static final long serialVersionUID = 1L;

	public VeloxParentLinkFieldDefinition(DataFieldDefinition definition, Boolean uniqueValue) {
		super(definition, uniqueValue);
	}
}
