/*
 * Checked exception for processors and the launcher, carrying a message, a wrapped cause such as
 * an IOException, or both.
 */
package com.renlavex.sapioutils.shared.io.istreamprocessor;

public class InputStreamProcessorException extends Exception {

	public InputStreamProcessorException(String s) {
		super(s);
	}

	public InputStreamProcessorException(Throwable throwable) {
		super(throwable);
	}

	public InputStreamProcessorException(String s, Throwable throwable) {
		super(s, throwable);
	}
	
}
