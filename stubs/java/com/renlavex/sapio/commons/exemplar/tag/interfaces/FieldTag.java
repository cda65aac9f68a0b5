/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import java.util.List;

/**
 * A tag found in field definitions, restricted to some field types.
 */
public interface FieldTag extends AbstractTagComponent {

	List<Short> getValidFieldTypes();

	void setValidFieldTypes(List<Short> newVal);

	void addValidFieldType(Short fieldType);

	void addValidFieldTypes(Short... fieldType);
}
