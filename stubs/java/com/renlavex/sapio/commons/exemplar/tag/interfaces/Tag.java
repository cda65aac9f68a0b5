/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * Marker for tag classes that the host finds among the plug-ins.
 */
public interface Tag {}
