package com.evvalio.pmaextension.application.generic;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

/**
 * static utility class to handle some PASE oriented functions.
 */
class UTIL 
{

	/**
	 * This function converts a hex string representation of a byte array
	 * into a byte array. An odd length string is prefixed with "0".
	 * @param data
	 * @return
	 */
	public static byte[] byteify(String data) 
	{
		// An odd-length string gets a leading zero, e.g. "ABC" becomes "0ABC", giving 0A BC.
		if ( data.length() % 2 != 0 )
		{
			data = "0" + data;
		}
		
		return( ByteArrayUtilities.byteify_nospaces( data ) );
	}

}
