package com.renlavex.sapioutils.shared.utilities.reportiterable;

/**
 * Checked exception for lookups against a custom report, thrown when a requested column does not
 * exist.
 */
public class CustomReportException extends Exception {
	
	public CustomReportException() {
		
	}
	
	/**
	 * Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
	 * @param message
	 */
	public CustomReportException( String message ) {
		super( message );
	}
	/**
	 * Constructs a new exception with the specified cause and a
     * detail message of {@code (cause==null ? null : cause.toString())}
     * (which typically contains the class and detail message of {@code cause}). 
	 * @param cause
	 */
	public CustomReportException( Throwable cause ) {
		super(cause);
	}
	/**
	 * Constructs a new exception with the specified detail message and
     * cause.  
     *  
	 * @param message Detail message 
	 * @param cause Cause
	 */
	public CustomReportException( String message, Throwable cause ) {
		super(message, cause);
	}
}
