/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * Common supertype of the task set type enums.
 */
public interface TaskSetTypeSup {}
