/*
 * Forwards both interface calls to a wrapped creator, which is either passed in or created by name
 * through its no-argument constructor.
 */
package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

class EncryptedObjectCreatorContext implements EncryptedObjectCreatable {

	private EncryptedObjectCreatable encObject;

	public EncryptedObjectCreatorContext(final EncryptedObjectCreatable creatable) {
		encObject = creatable;
	}

	public EncryptedObjectCreatorContext(final String className) {
		try {
			// If loading or creating the class fails, the stack trace is printed and encObject
			// stays null, so a later call throws NullPointerException.
			encObject = (EncryptedObjectCreatable) Class.forName(className)
			.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public EncryptedObjectDescriptor getEncryptedObject(final SCIKey key,
			final int algorithmId, final int offset, final int keyLength) {

		return encObject.getEncryptedObject(key, algorithmId, offset, keyLength);
	}

	public int getNextOffset() {
		return encObject.getNextOffset();
	}

}
