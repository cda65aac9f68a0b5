/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A value of a tag key.
 */
public interface TagValue extends AbstractTagComponent {}
