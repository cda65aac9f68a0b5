/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A key among the options of a workflow.
 */
public interface WorkflowKey extends AbstractTagComponent {}
