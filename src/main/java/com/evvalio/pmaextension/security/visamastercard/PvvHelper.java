package com.evvalio.pmaextension.security.visamastercard;

import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

/**
 * The purpose of PvvHelper is to generate a PVV.
 *
 * @see PvvException
 **/
public class PvvHelper {

	/**
	 * Set once in the private constructor. Every PVV request goes through this one engine handle.
	 */
	private AffinaSCI sce;
	private static PvvHelper instance = null;
  private static Object lock = new Object();
  
  /**
   * Constructor
   **/
    private PvvHelper() throws PvvException {
      super ();
      try {
        sce = AffinaSCILocator.locate();
      } catch (SCILocatorException excp) {
        throw new PvvException(excp.toString() + " thrown while connecting to secure crypto engine.");
      }
    }

    /**
     * Creates the single instance on first call. If locating the engine fails, the exception
     * propagates, instance stays null and the next call tries again.
     */
    public static PvvHelper instance() throws PvvException
  {
    synchronized (lock)
    {
      if (instance == null) instance = new PvvHelper();
    }
    return instance;
  }
    
    /**
	   * Generate a PVV
	   * 
	   * @param transportKey Key used during key translation
	   * @param pvvMK  The PVV master key under which the PVK is encrypted
	   * @param pin	An encrypted form of the PIN
	   * @param pinBlockFormat The format of the pinblock from which the PIN to generate the PVV should be derived
	   * @param pan The Pan
	   * @param pvki The PVKI
	   * @return The PVV value
	   * @throws PvvException If the PAN is not 16 characters long or the PVV generation fails
	   **/
    public String generatePVV(SCIKey transportKey, SCIKey pvvMK, String pin, PINBlockFormat pinBlockFormat, String pan,
			String pvki) throws PvvException {
		// Only a 16-character PAN is accepted. A null PAN fails here with NullPointerException.
		if (pan.length() != 16) {
			throw new PvvException("PAN has wrong format (length is not 16): " + pan.length());
		}
		String pvvHash;
		// For 16 characters this is substring(3, 15). The first three characters and the last one
		// are dropped, leaving 12. Example: "1234567890123456" gives "456789012345".
		String modifiedPAN = pan
				.substring(pan.length() - 13, pan.length() - 1);
		try {

            // new Integer parses pvki as decimal. A non-numeric pvki throws NumberFormatException,
            // which is not wrapped in PvvException.
            byte[] pvv = sce.generatePVV(transportKey, pvvMK, ByteArrayUtilities.byteify_nospaces(pin), pinBlockFormat, modifiedPAN, new Integer(pvki));
            pvvHash =  ByteArrayUtilities.stringify_nospaces(pvv);
		} catch (SecureCryptoException e) {
			throw new PvvException("Crytography exception generating PVV: " + e);
		}
		// pvki is prepended before extraction, so its digits lead the result.
		return extractPvvFromHash(pvki+pvvHash);
	}
    
    /**
     * Checks whether the character passed to it is a letter or a space/control character.
     * @param pChar
     * @return true if the character is a letter or not above a space
     */
    private static boolean isAlphabetical(char pChar){
    	// Anything at or below a space counts as alphabetical here, control characters included.
    	// Such a character goes to the letter branch, matches no A-F there and is dropped.
    	return ((('a'<=pChar) && (pChar<='z')) || (('A' <= pChar) && (pChar <= 'Z')) || pChar <= ' ');
    }
    
    /**
     * This method is used to generate the PVV from the hash resulted in processing of the keying materials used.
     * Digits are kept in order, followed by the letters A-F mapped to 0-5.
     * @param hash
     * @return pvv
     */
    private  String extractPvvFromHash(String hash){
        String newString = "";
       	   for(int i=0;i<hash.length();i++){
       		   // Spaces are removed first, so separators in the stringified bytes add nothing.
       		   if(!hash.substring(i,i+1).equals(" "))newString += hash.substring(i,i+1);
       	}
        // Upper-casing lets lowercase a-f map like A-F.
        newString = newString.toUpperCase();
        StringBuffer numerals = new StringBuffer();
        StringBuffer alphabets = new StringBuffer();
        char currentChar;
        for (int count=0;count<newString.length();count++){
        	currentChar = newString.charAt(count);
        	// Example: "1" + "3A9F" gives the digits "139" and the letters A->0, F->5, so "13905".
        	// Letters G-Z are dropped.
        	if (!isAlphabetical(currentChar)){
        		numerals.append(newString.charAt(count));
        	}
        	else{
        		if(newString.substring(count,count+1).equals("A")){
        			alphabets.append(0);
        		}
        		else if(newString.substring(count,count+1).equals("B")){
        			alphabets.append(1);
        		}
        		else if(newString.substring(count,count+1).equals("C")){
        			alphabets.append(2);
        		}
        		else if(newString.substring(count,count+1).equals("D")){
        			alphabets.append(3);
        		}
        		else if(newString.substring(count,count+1).equals("E")){
        			alphabets.append(4);
        		}
        		else if(newString.substring(count,count+1).equals("F")){
        			alphabets.append(5);
        		}
        	}
        }
        // All digits come before all mapped letters. Order within each group is kept.
        String finalResult = numerals.toString() + alphabets.toString();
        return finalResult;
        }

}
