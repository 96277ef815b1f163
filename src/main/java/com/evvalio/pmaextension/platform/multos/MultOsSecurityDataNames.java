package com.evvalio.pmaextension.platform.multos;

/**
 * MultOs specific security data names
 */
public class MultOsSecurityDataNames {
	//
	// Security data names for security data for all MULTOS plugins
	//
	/**
	 * Use application load certificate
	 */
	public static final String ALC = "ALC";
	/**
	 * Use application delete certificate
	 */
	public static final String ADC = "ADC";
	/**
	 * Name holding key for hashing
	 */
	public static final String HMNAME = "MultosHashKeyName";
	/**
	 * Key used for hashing
	 */
	public static final String HM = "MultosHashKey";
	/**
	 * Name of key for ciphering
	 */
	public static final String TKCKNAME = "MultosTkCkPkName";
	/**
	 * Key for ciphering
	 */
	public static final String TKCK = "MultosTkCkPk";
	/**
	 * Name of App Provider Key
	 */
	public static final String APP_PROVIDER_KEY = "AppProviderKeyName";
	/** Length of App Provider Key */
	public static final String APP_PROVIDER_KEY_LENGTH = "AppProviderKeyLength";
    /**
     * Name of MCD Number
     */
    public static final String MCDNUMBER = "McdNumber";

}
