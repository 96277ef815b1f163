/*
 * Appends 0x80 and then zeros to reach a multiple of 8, always adding at least one byte: 5 bytes
 * become 8 and 8 become 16.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

class DFC1Paddable extends DataPaddable {

	public byte[] addPadding(byte[] data) {
		return addGenericPadding(data);
	}

	@Override
	protected byte[] addGenericPadding(byte[] data) {
		int length = data.length;
		int paddingLength = 8 - (length % 8);
		byte[] padding = new byte[paddingLength];
		padding[0] = (byte) 0x80;

		data = ByteArrayUtilities.addByteArrays(data, padding);

		return data;
	}

}
