package com.evvalio.pmaextension.security.visamastercard;

import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyException;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A helper class for generating CVV/CVC.
 * <p>
 * This class can be changed in order to implement CVV/CVC for another type of application.
 * 
*/
public class CvvCvcHelper
{
	private static Logger logger = Logger.getLogger(CvvCvcHelper.class.getName());

	/**
	 * Instance of secure crypto engine
	 */
	private AffinaSCI sce;

	/**
	 * Singleton pattern instance: this value changes when the class is initialized.
	 */
	private static CvvCvcHelper instance = null;

	/**
	 * Guards lazy creation of the single instance.
	 */
	private static Object lock = new Object();

	/**
	 * Creates an instance of CvvCvcHelper.  As CvvCvcHelper follows the
	 * Singleton pattern, this constructor will be private.
	 */
	private CvvCvcHelper()
	    throws CvvCvcException
	{
	    try
	    {
	       // If no engine can be located, instance stays null and the next call to instance()
	       // tries again.
	       this.sce = AffinaSCILocator.locate();
	    }
	    catch (SCILocatorException excp)
	    {
	       throw new CvvCvcException (excp.toString() + " thrown while connecting to secure crypto engine.");
	    }
	}


	/**
	 * Obtains instance of CvvCvcHelper.
	 *
	 * @return CvvCvcHelper
	 * @throws CvvCvcException The tries to create a CvvCvcHelper instance failed
	 */
	public static CvvCvcHelper instance()
	    throws CvvCvcException
	{
	    // Check and create happen under one lock, so two threads never build two helpers.
	    synchronized (lock)
	    {
	    	if (instance == null)
	    	    instance = new CvvCvcHelper ();
	    }

	    return instance;
	}

	/**
	 * Generates CVC
	 *
	 * @param   pan    card pan
	 * @param   expiryDate Expiry date of the card in YYMM format
	 * @param   desiredDateFormat format the expiry date is converted to before hashing
	 * @param   cardType Card Type Verification Value or Card Type code
	 * @param   key Key
	 * @return  CVC
	 * @throws  CvvCvcException Failure occured when trying to generate CVC
	 */
	public String generateCVC (String pan, String expiryDate, String desiredDateFormat, 
		String cardType, SCIKey key )
		throws CvvCvcException
	{
		// The date is converted before the PAN is checked, so a bad date is reported even when the
		// PAN is also bad.
		String expiryDateFormatted = getDate(desiredDateFormat, expiryDate );

		// Check Length of PAN
		if((pan.length() != 16) && (pan.length() !=18) )
			throw new CvvCvcException( "PAN has incorrect length: " + pan );

		// Concatenate PAN, Expiry Date, Card Type Verification value to form block
		String completeBlock = pan.concat( expiryDateFormatted ).concat( cardType );

		// Add Trailing Zeros
		for(int count = completeBlock.length(); count < 32; count++) {
			// Pads to 32 characters, e.g. 16-digit PAN + 4-character date + 3-character card type
			// = 23, so nine zeros. A block already 32 or longer gets none.
			completeBlock = completeBlock+"0";
        }

		// Check Card Type Verification value / code Length
		if( cardType.length() != 3) {
			// Checked after the block is built; padding length does not depend on this check.
			throw new CvvCvcException( "card type has wrong format (length is not 3): " + cardType );
        }

		//Separate left and right part.
		String inputBlock;
		// The two halves are joined back unchanged, so inputBlock equals completeBlock.
		inputBlock = completeBlock.substring(0,16) + completeBlock.substring(16);

		String cvvHash = null;
		// Hashing is delegated to the secure crypto engine.
		try {
			SCIHashParams hashParams = new SCIHashParams (new SCIHashAlgorithm(0, 2, 8), key );

			// The block is read as hex digits, so PAN, formatted date and card type must contain
			// only hex characters; 32 characters give 16 bytes. The hash comes back as a hex
			// string.
			cvvHash = ByteArrayUtilities.stringify_nospaces(sce.buildHash (ByteArrayUtilities.byteify_nospaces(inputBlock), hashParams ));

			} catch (SecureCryptoException e) {
				throw new CvvCvcException( "Crytography exception generating CVV/CVC: " + e );
			} catch (SCIKeyException e) {
				throw new CvvCvcException( "Crytography exception generating CVV/CVC: " + e );
			}

			// The CVC is the first three characters of the decimalized hash.
			return extractCvvFromHash(cvvHash, 0, 3);
		}


	/**
	 * Generates CVC
	 *
	 * @param   pan  card pan
	 * @param   expiryDate Expiry date of the card in YYMM format
	 * @param   serviceCode Service Code
	 * @param   key Key
	 * @return  CVC
	 * @throws  CvvCvcException Failure occured when trying to generate CVC
	 */
	public String genCVC (String pan, String expiryDate, String serviceCode, SCIKey key )
   		throws CvvCvcException
	{
		// Check YY and MM of the Expiry date.
		if( expiryDate.length() != 4 ) {
			// Only the length is checked here; content is checked below.
			throw new CvvCvcException( "Expiry date has wrong format (not YYMM): " + expiryDate );
        }

		// Non-digit month characters throw NumberFormatException, not CvvCvcException. Month 00
		// passes, as only values above 12 are rejected.
		Integer mm = new Integer( expiryDate.substring( 2, 4 ) );
		if( mm.intValue() > 12 ) {
			throw new CvvCvcException( "Expiry date (Month) has wrong value: " + expiryDate );
        }

		// Concatenate PAN, Expiry Date, Service Code to form block
		String completeBlock = pan.concat( expiryDate ).concat( serviceCode );
		// Add Trailing Zeros
		for(int count = completeBlock.length(); count < 32; count++) {
			// Same padding as generateCVC: 16 + 4 + 3 = 23 characters, so nine zeros.
			completeBlock = completeBlock+"0";
		}

		// Check Service Code Length
		if( serviceCode.length() != 3) {
			throw new CvvCvcException( "Service Code has wrong format (length is not 3): " + serviceCode );
		}

		//Separate left and right part.
		String inputBlock = completeBlock.substring(0,16) + completeBlock.substring(16);

		String cvvHash = null;
		// Callers get only this fixed message; the underlying exception appears only in the error
		// log.
		String msg = "Cryptography exception generating CVV/CVC: ";
		try
		{
			SCIHashParams hashParams = new SCIHashParams (new SCIHashAlgorithm(0, 2, 8), key );
			cvvHash = ByteArrayUtilities.stringify_nospaces(sce.buildHash (ByteArrayUtilities.byteify_nospaces(inputBlock), hashParams ));
		} catch (SecureCryptoException e) {
			logger.error(msg + e);
			throw new CvvCvcException(msg);
		} catch (SCIKeyException e) {
			logger.error(msg + e);
			throw new CvvCvcException(msg);
		}

		return extractCvvFromHash(cvvHash, 0, 3);
	}

	/**
	 * Determines if a character is alphabetical (or a space/control character)
	 *
	 * @param   c character to inspect
	 * @return  if the character is alphabetical
	 */
	private static boolean isAlphabetical( char c ) {
		// Anything at or below 32 (space and control characters) counts as alphabetical, so it
		// takes the letter branch and, matching none of A-F, is dropped.
		return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c <= 32;
	}

	/**
	 * Extract numerals from the given hash.
	 *
	 * @param   hash string to inspect
	 * @param   start start position
	 * @param   end end position
	 * @return  string
	 */
	private String extractCvvFromHash( String hash, int start, int end)
	{
		// Spaces are removed first so they do not count toward positions.
		String newString = "";
		for(int i=0;i<hash.length();i++)
		{
			if(!(hash.substring(i,i+1).equals(" ")))
			{
				newString = newString + hash.substring(i,i+1);
			}
		}
		// Upper-casing lets lowercase hex letters match A-F below.
		newString = newString.toUpperCase();

		StringBuffer numerals = new StringBuffer();
		StringBuffer alphabets = new StringBuffer();
		// Keep numerals in order; map letters A-F to digits 0-5 and append them after
		for(int count=0;count< newString.length();count++)
		{
			// Decimalization: digits keep their order, then A-F map to 0-5 and follow them. E.g.
			// "A1B2C3" gives "123" + "012" = "123012", so the first three are "123". Letters G-Z
			// are dropped; other non-letters count as numerals.
			if( !isAlphabetical(newString.charAt( count )) ) {
				numerals.append( newString.charAt(count) );
		    }
			else
			{
				if((newString.substring(count,count+1)).equals("A")) {
					alphabets.append( 0 );
			    }
				else if((newString.substring(count,count+1)).equals("B")) {
					alphabets.append( 1 );
			    }
				else if((newString.substring(count,count+1)).equals("C")) {
					alphabets.append( 2 );
			    }
				else if((newString.substring(count,count+1)).equals("D")) {
					alphabets.append( 3 );
			    }
				else if((newString.substring(count,count+1)).equals("E")) {
					alphabets.append( 4 );
			    }
				else if((newString.substring(count,count+1)).equals("F")) {
					alphabets.append( 5 );
			    }
			}
		}
		String finalResult = numerals.toString() + alphabets.toString();
		logger.trace("Extract "+ finalResult.length() + " digits" );
		// Throws StringIndexOutOfBoundsException if fewer than end characters remain.
		return finalResult.substring( start, end );
	}

	/**
	 * Obtains date in the desired date format.
	 * <p>
	 * Two-digit years are interpreted as starting at the current time.
	 * @param   desiredDateFormat the format to be converted to
	 * @param   givenDateString yymm format
	 * @return  the desired date format
	 * @throws  CvvCvcException Failure occured when converting the date to the desired date format
	 */
	public static String getDate(String desiredDateFormat, String givenDateString )
		throws CvvCvcException {

		//=================
		// Instantiate the default date format, upon which we will parse the date
		SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyMM");

		// Holds the result of the date transformation
		String resultDate = "";

		// Initialize the givenDate to the current server time
		Date givenDate = Calendar.getInstance().getTime();

		// Two-digit years start at the current time.
		// This will be used for matching while parsing.
		defaultDateFormat.set2DigitYearStart(givenDate);

		//=================
		// Validate the desiredDateFormat, and change the Y to lowercase or M to uppercase

		if(desiredDateFormat == null)
			throw new CvvCvcException("Error on CVV/CC generation: Expiry date format is not specified");

		// change the Y to lowercase
		desiredDateFormat = desiredDateFormat.replace('Y', 'y');

		// change the M to uppercase
		desiredDateFormat = desiredDateFormat.replace('m', 'M');

		// Checked after the format is normalized; either null stops before any parsing.
		if(givenDateString == null)
			throw new CvvCvcException("Error on CVV/CC generation: Expiry date is not specified");

		//=================
		// Try to parse the date
		try{
			// Parse using the default format

			defaultDateFormat.setLenient(false);
			// Non-lenient "yyMM" rejects months such as 13. With the two-digit year start set to
			// now, years already past map a century ahead.
			givenDate = defaultDateFormat.parse(givenDateString);

			// ======
			// Format it to the desiredDateFormat

			SimpleDateFormat resultFormat = new SimpleDateFormat(desiredDateFormat);
			resultFormat.setLenient(false);
			// Affects only the parse below, not format.
			resultFormat.set2DigitYearStart(givenDate);
			// The format runs after the parse, so the result always comes from a valid date.
			resultDate = resultFormat.format(givenDate);

			// Check that the result parses in the desired format
			resultFormat.parse(resultDate);

		} catch(ParseException pe)
		{
			// Raised when the given string is not yyMM, or when the formatted result does not
			// parse back in the desired format.
			throw new CvvCvcException("Error on CVV/CC generation: " + pe.getMessage() + " does not conform to format " + desiredDateFormat);

		} catch(IllegalArgumentException iae)
		{
			// new SimpleDateFormat throws this for pattern letters it does not know. Y and m were
			// rewritten above, so "YYMM" and "mmyy" are accepted.
			throw new CvvCvcException("Error on CVV/CC generation: " + iae.getMessage() + " expiryDateFormat. Acceptable yyMM or MMyy. But not " + desiredDateFormat );
		}

		return resultDate;
	}
}
