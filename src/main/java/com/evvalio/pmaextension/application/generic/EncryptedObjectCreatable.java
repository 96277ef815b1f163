/*
 * Contract for building an encrypted-object descriptor from a key and for reporting the offset
 * where the following object starts.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

interface EncryptedObjectCreatable {
	public EncryptedObjectDescriptor getEncryptedObject(SCIKey key,
			int algorithmId, int offset, int keyLength);

	public int getNextOffset();
}
