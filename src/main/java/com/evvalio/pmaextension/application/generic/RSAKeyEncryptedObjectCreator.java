package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

class RSAKeyEncryptedObjectCreator implements EncryptedObjectCreatable
{
	private EncryptedObjectDescriptor encObjectdesc;

	/**
	 * Static, so it is shared by every instance and overwritten on each call; getNextOffset does
	 * not read it.
	 */
	private static int nextOffset = 0;

	public RSAKeyEncryptedObjectCreator()
	{
	}

	/**
	 * This method proxies construction of the object 
	 * descriptor, adjusting the offset passed in.
	 */
	public EncryptedObjectDescriptor getEncryptedObject(
		SCIKey key, int algorithmId, int offset, int keyLength
	)
	{
		// If the bytes that represent the key size are fewer than 2, the offset gets one extra byte
	    int keySize = keyLength;
	    byte [] modifiedOffsetBytes = UTIL.byteify(String.valueOf(keySize));
	    
	    int modifiedOffset;

	    // The offset always moves by at least 2: a one-byte size still adds 2.
	    if(modifiedOffsetBytes.length < 2)
	    {
		    modifiedOffset = modifiedOffsetBytes.length + 1 + offset;
	    }
	    else
	    {
		    modifiedOffset =modifiedOffsetBytes.length + offset;
	    }
	    
		EncryptedObjectDescriptor encDataDescModified =
			new EncryptedObjectDescriptor(algorithmId, modifiedOffset,keyLength);

		encDataDescModified.setEncryptedObject(key);

		this.encObjectdesc = encDataDescModified;

		// Keep track of the location of next offset
		nextOffset = modifiedOffset + encDataDescModified.getLength();

		return encDataDescModified;
	}

	/**
	 * This method returns the value of the next offset.
	 */
	public int getNextOffset()
	{
		// Derived from this instance's last descriptor, so getEncryptedObject must be called
		// first.
		return encObjectdesc.getLength() + encObjectdesc.getOffset();
	}

}
