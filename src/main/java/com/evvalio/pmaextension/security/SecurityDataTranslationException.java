/*
 * Checked exception carrying an optional message for failed security data translation.
 */
package com.evvalio.pmaextension.security;

public class SecurityDataTranslationException extends Exception {

	public SecurityDataTranslationException( ) {
	}
	public SecurityDataTranslationException( String cause ) {
		super( cause );
	}
}
