package com.evvalio.util;

/**
 * Central location for constants concerning PMA extensions
 * 
 */
public class PMAExtensionConstants {

	/**
	 * Data Store Element Alias for "MSA Update ISIN"
	 */
	public static final String MSA_UPDATE_ISIN = "MSAUpdateIsin";

}
