/*
 * Contract for a callback that consumes one InputStream and reports failures as
 * InputStreamProcessorException.
 */
package com.renlavex.sapioutils.shared.io.istreamprocessor;

import java.io.InputStream;

public interface InputStreamProcessor {

	public void process(InputStream inStream) throws InputStreamProcessorException;
	
}
