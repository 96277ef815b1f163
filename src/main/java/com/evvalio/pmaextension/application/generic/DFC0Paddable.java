/*
 * Padding variant that returns the data unchanged, adding nothing.
 */
package com.evvalio.pmaextension.application.generic;

class DFC0Paddable extends DataPaddable {

	public byte[] addPadding(byte[] data) {
		return data;
	}

}
