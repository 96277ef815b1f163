/*
 * Wraps an SCIKey in a new EncryptedObjectDescriptor and remembers where the next object would
 * start.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

class DESKeyEncryptedObjectCreator implements
		EncryptedObjectCreatable {
	int keySize = 0;
	int keyOffset = 0;
	public DESKeyEncryptedObjectCreator() {
		
	}

	public EncryptedObjectDescriptor getEncryptedObject(SCIKey key, int algorithmId, int offset, int keyLength) {
		EncryptedObjectDescriptor encDataDescModified=new EncryptedObjectDescriptor(algorithmId, offset, keyLength);
		encDataDescModified.setEncryptedObject(key);
		keySize = encDataDescModified.getEncryptedObject().getKeySize();
        keyOffset=offset;
        
        return encDataDescModified;
	}

	public int getNextOffset() {
		// Meaningful only after getEncryptedObject has run; for example a key size of 128 at
		// offset 16 gives 32.
		return (keySize / 8) + keyOffset;
	}

}
