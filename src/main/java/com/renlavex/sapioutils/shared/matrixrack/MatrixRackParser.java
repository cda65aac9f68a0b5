/*
 * Declares one no-argument parse operation that may throw any exception.
 */
package com.renlavex.sapioutils.shared.matrixrack;

public interface MatrixRackParser {
	public void parseFile() throws Exception;
}
