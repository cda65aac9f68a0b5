/*
 * Yields a list of arbitrary values; callers must handle any Throwable.
 */
package com.renlavex.sapioutils.shared.utilities.selectionlist;

import java.util.List;

public interface SelectionListPopulator {
	List<Object> getValues() throws Throwable;
}
