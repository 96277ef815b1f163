package com.evvalio.pmaextension.security.visamastercard;

/**
 * An exception that can be thrown while generating a DES key.
 * <p>
 * This class can be changed in order to implement DES key for another type of application.
 * <p>
*/

public class DesKeyException extends Exception
{
	DesKeyException(String msg)
	{
		super(msg);
	}
}
