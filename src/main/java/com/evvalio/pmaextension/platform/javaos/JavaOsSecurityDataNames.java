/*
 * Holds string constants used as data element names for security data, pairing a name constant
 * with a value constant for the MAC, auth, DAP and KEK entries, plus DAP value and check-value
 * names.
 */
package com.evvalio.pmaextension.platform.javaos;

public class JavaOsSecurityDataNames
{

	public static final String KMACNAME = "VOPMKMACKeyName";
	public static final String KMAC = "VOPMKMACKey"; 

	public static final String KAUTHNAME = "VOPMKauthKeyName";
	public static final String KAUTH = "VOPMKauthKey";

	public static final String DAPKEYNAME = "DAPKeyName";
	public static final String DAPKEY = "DAPKEY";
	public static final String KEKNAME = "KekName";
	public static final String KEK = "KEKKEY";
	public static final String DAPVALUE = "DAPVALUE";
	public static final String DAPCHECKVALUE = "DAPKEY_CHECK";

}
