package com.evvalio.pmaextension.security.visamastercard;

/**
 * An exception that can be thrown while generating a PVV.
 * <p>
 *
*/

public class PvvException extends Exception
{
	/**
	 * Package-private constructor, so only classes in this package can create it.
	 */
	PvvException(String msg)
	{
		super(msg);

	}

}
