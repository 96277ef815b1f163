package com.evvalio.pmaextension.datasources;

import com.evvalio.standardinfrastructure.datastorage.DataStoreElementValue;

import java.security.Key;

public class StoredKey implements Key, DataStoreElementValue {
	static final long serialVersionUID = -5530938524377770134L;

	/**
	 *  Key Algorithm
	 */
	private String alg;
	
	/**
	 *  Key encoding format
	 */
	private String format;
	
	/**
	 *  Key Data
	 */
	private byte[] encoded;
	
	/**
	 *  Key
	 */
	private Key key;
	
	/**
	 *  Constructor
	 */
	public StoredKey(String alg, String format, byte[] encoded) {
	    this.alg = alg;
	    this.format = format;
	    // The array is stored as given. getEncoded and getEncodedKey both return this same array,
	    // so a caller's changes show up in the key.
	    this.encoded = encoded;
	}
	
	/**
	 *  Returns the algorithm name given for this key.
	 *
	 *  @return The name of the algorithm associated with this key.
	 */
	public String getAlgorithm() {
	    return this.alg;
	}
	
	/**
	 *  Returns the name of the encoding format given for this key.
	 *
	 *  @return The name of the encoding format for this key.
	 */
	public String getFormat() {
	    return this.format;
	}
	
	/**
	 *  Returns the encoded key data.
	 *
	 *  @return The encoded key
	 */
	public byte[] getEncoded() {
	    return this.encoded;
	}


	/**
	 *  Returns this stored key as the data store element value.
	 *
	 *  @return this object
	 */
	public Object getValue() 
	{
	     // The key is itself the value held in the data store.
	     return this;
	}
	
	public byte[] getEncodedKey() {
		return encoded;
	}
	
}
