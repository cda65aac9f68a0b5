/*
 * A checked exception that carries a message, a wrapped cause, or both.
 */
package com.renlavex.sapioutils.shared.matrixrack;

public class MatrixRackException extends Exception {
	public MatrixRackException(String message) {
		super(message);
	}
	
	public MatrixRackException(Exception e) {
		super(e);
	}
	
	public MatrixRackException(String message, Exception e) {
		super(message, e);
	}
}
