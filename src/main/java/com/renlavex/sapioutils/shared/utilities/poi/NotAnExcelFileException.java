/*
 * Exception subclassing PoiException, built from a message, a cause, or both.
 */
package com.renlavex.sapioutils.shared.utilities.poi;

public class NotAnExcelFileException extends PoiException
{

	public NotAnExcelFileException(String message)
	{
		super(message);
	}

	public NotAnExcelFileException(Throwable throwable)
	{
		// Reuses the cause's message; a null cause throws NullPointerException here.
		this(throwable.getMessage(), throwable);
	}

	public NotAnExcelFileException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
