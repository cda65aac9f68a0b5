/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The related models handed back by a record model's get; a mutable list that the caller owns.
 */
public class Relationships<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public Relationships() {
	}

	public Relationships(Collection<? extends T> models) {
		super(models);
	}
}
