/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin.directive;

/**
 * Something a plug-in asks the host to do after it ran, handed back in its PluginResult.
 */
public interface PluginDirective {
}
