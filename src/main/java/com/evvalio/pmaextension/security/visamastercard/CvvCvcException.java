package com.evvalio.pmaextension.security.visamastercard;

/**
 * An exception that can be thrown while generating a CVV/CVC.
 * <p>
 * This class can be changed in order to implement CVV/CVC for another type of application.
 * <p>
*/

public class CvvCvcException extends Exception
{
	/**
	 * Package-private constructor, so only classes in this package can create it.
	 */
	CvvCvcException(String msg)
	{
		super(msg);
	}
}
