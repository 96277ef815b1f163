package com.evvalio.pmaextension.utility;

/**
 * Successive getNextPossibleBin calls walk the PAN's prefixes from 6 characters down to 3, then
 * null. For "3412345678" they yield "341234", "34123", "3412", "341", null. A PAN shorter than 6
 * characters throws StringIndexOutOfBoundsException.
 */
public class Pan {
	
	// the private class attributes
	private String pan; //the pan
	private static int MINBINLENGTH = 3; //minimum bin length
	private static int MAXBINLENGTH = 6; //maximum bin length
	// valid issuer pan prefixes
	private String[] issuerPanIds = {"34", "37"};
	
	/**
	 * Constructor for the PAN validation class
	 * @param pan the PAN to validate
	 */
	public Pan(String pan) {
		this.pan = pan;
	}
	
	/**
	 * Determines the next BIN to check, taken from the PAN
	 * @param actualBin the last BIN value
	 * @return either the next possible BIN value or null
	 */
	public String getNextPossibleBin(String actualBin) {

		// check if we search for the maximum range of BIN
		if ((actualBin == null) || (actualBin.length() > MAXBINLENGTH)) {
			// then return the highest BIN from pan
			actualBin = pan.substring(0, MAXBINLENGTH);
		} else {
			// Lengths of 3 or less, including an empty string, end the walk. The next prefix is
			// always cut from pan, not from actualBin.
			if (actualBin.length() <= MINBINLENGTH) {
				// we have already checked the smallest BIN
				actualBin = null;				
			} else {
				//get next smaller bin value from the PAN
				actualBin = pan.substring(0, actualBin.length()-1);
			}
		}
		// return either the next possible bin or null if the last one was the minimum
		return actualBin;
	}
	
	/**
	 * is the PAN valid
	 * @return true if the PAN starts with one of the issuer PAN ids
	 */
	public boolean isPanValid() {
		boolean ret = false;
		for (int x = 0; x < issuerPanIds.length; x++) {
            // All prefixes are tried with no early exit. A PAN shorter than a prefix throws
            // StringIndexOutOfBoundsException.
            if (pan.substring(0, issuerPanIds[x].length()).equals(issuerPanIds[x])) {
            	ret = true;
            }
		}
		return ret;
	}
}
