package com.renlavex.sapioutils.shared.utilities.poi;

/**
 * Checked exception for a workbook that cannot be opened, read or written.
 */
public class PoiException extends Exception
{

	public PoiException(String message)
	{
		super(message);
	}

	public PoiException(String message, Throwable throwable)
	{
		super(message, throwable);
	}

}
