/*
 * Default padding appends zero bytes up to the next multiple of 8, always adding at least one: 13
 * bytes become 16 and 16 become 24.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

class DataPaddable implements Paddable {

	public byte[] addPadding(byte[] data) {
		return addGenericPadding(data);
	}

	protected byte[] addGenericPadding(byte[] data) {
		int length = data.length;
		int paddingLength = 8 - (length % 8);
		byte[] padding = new byte[paddingLength];

		data = ByteArrayUtilities.addByteArrays(data, padding);

		return data;
	}

}
