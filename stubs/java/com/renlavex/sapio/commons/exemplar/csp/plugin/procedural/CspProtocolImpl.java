/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.csp.plugin.procedural;

/**
 * A procedural (CSP) protocol kept among the context properties of a plug-in run under
 * {@link #CSP_PROTOCOL}.
 */
public class CspProtocolImpl {

	/**
	 * A typed key of a context property.
	 */
	public static final class ContextKey<T> {
		private final String key;

		public ContextKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	public static final ContextKey<CspProtocolImpl> CSP_PROTOCOL = new ContextKey<>("CspProtocol");

	public void storeChanges() {
		throw new UnsupportedOperationException("Not supported by the host stand-in: CspProtocolImpl.storeChanges");
	}
}
