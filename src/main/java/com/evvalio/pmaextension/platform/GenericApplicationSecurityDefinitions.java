package com.evvalio.pmaextension.platform;

/**
 * <p>
 * This class defines the constants for possible elements of the applets
 * Pre-installation and Pre-Personalisation data.These constants are used to
 * unwrap incoming data for an applet.
 * </p>
 * 
 * 
 */

public class GenericApplicationSecurityDefinitions {

	/**
	 * The Applet Identifier
	 */
	public static final String AID = "AID";

	/**
	 * File Control Information
	 */
	public static final String FCI = "FCI";

	/**
	 * Directory File
	 */
	public static final String DIR = "DIR";

}
