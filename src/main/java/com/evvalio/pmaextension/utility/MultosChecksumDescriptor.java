/*
 * Serializable holder for four ints, address, length, checksumAddress and checksumLength, which
 * are read and written only through plain getters, setters and the constructor. No value is
 * checked, so negative or overlapping numbers are stored as given.
 */
package com.evvalio.pmaextension.utility;

import java.io.Serializable;

public class MultosChecksumDescriptor implements Serializable {
	
	/**
	 * All four fields start at 0, and the no-argument constructor leaves them so.
	 */
	private int address = 0;
	private int length = 0;
	private int checksumAddress = 0;
	private int checksumLength = 0;
	
	/*
	 * constructor
	 */
	public MultosChecksumDescriptor(int address, int length, int checksumAddress, int checksumLength) {
		this.address = address;
		this.length = length;
		this.checksumAddress = checksumAddress;
		this.checksumLength = checksumLength;
	}

	/*
	 * default constructor
	 */
	public MultosChecksumDescriptor() {
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public void setChecksumAddress(int checksumAddress) {
		this.checksumAddress = checksumAddress;
	}

	public int getChecksumAddress() {
		return checksumAddress;
	}

	public void setChecksumLength(int checksumLength) {
		this.checksumLength = checksumLength;
	}

	public int getChecksumLength() {
		return checksumLength;
	}

}
