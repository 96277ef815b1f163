package com.evvalio.pmaextension.configbeans;

/**
 * Entry held by EMVBinDataRegistryBean. clone() is shallow, so a copy shares its byte arrays with
 * the original. Writing into an array from a getter changes both.
 */
public class EMVBinDataBean implements Cloneable {
	
	/* This should be unique per BIN/AID combination.  The BIN/AID combination can be duplicated, since the same BIN can exists in various AIDs and the same AID can exists in various BINs.  However, the combination of BIN/AID should not be dupliated */
	private String name;
	private String dki;
	private String capki;
	private byte[] IPKCertificate;
	private byte[] IPKExponent;
	private byte[] IPKRemainder;
	/* Issuer Dynamic Signature (ISDA) Header */
	private byte[] ISDAHeader;
	/*  Cryptogram Master Key name */
	private String CryptogramMasterKeyName;
	/** Issuer Public Key Key Name. */
	private String IPKKeyName;
	/** Secure Messaging Master Key name. */
	private String ISecureMessagingMasterKeyName;
	/*  Issuer PIN Master Key name */
	private String IPinMasterKeyName;
	
	public String getName() {
		return name;
	}
	public void setName(String aName) {
		this.name = aName;
	}
	/**
	 * A null value reads as an empty string here and in getCapki. The byte-array and key-name
	 * getters return null as it is.
	 */
	public String getDki() {
		if (dki != null)
			return dki;
		else
			return "";
	}
	public void setDki(String dki) {
		this.dki = dki;
	}
	public String getCapki() {
		if (capki != null)
			return capki;
		else
			return "";
	}
	public void setCapki(String capki) {
		this.capki = capki;
	}
	/**
	 * The byte-array getters and setters return and store the caller's array itself, with no copy.
	 */
	public byte[] getIPKCertificate() {
		return IPKCertificate;
	}
	public void setIPKCertificate(byte[] IPKCertificate) {
		this.IPKCertificate = IPKCertificate;
	}
	public byte[] getIPKExponent() {
		return IPKExponent;
	}
	public void setIPKExponent(byte[] IPKExponent) {
		this.IPKExponent = IPKExponent;
	}
	public byte[] getIPKRemainder() {
		return IPKRemainder;
	}
	public void setIPKRemainder(byte[] IPKRemainder) {
		this.IPKRemainder = IPKRemainder;
	}
	public byte[] getISDAHeader() {
		return ISDAHeader;
	}
	public void setISDAHeader(byte[] ISDAHeader) {
		this.ISDAHeader = ISDAHeader;
	}
	public String getIPinMasterKeyName() {
		return IPinMasterKeyName;
	}
	public void setIPinMasterKeyName(String IPinMasterKeyName) {
		this.IPinMasterKeyName = IPinMasterKeyName;
	}
	public String getCryptogramMasterKeyName() {
		return CryptogramMasterKeyName;
	}
	public void setCryptogramMasterKeyName(String CryptogramMasterKeyName) {
		this.CryptogramMasterKeyName = CryptogramMasterKeyName;
	}
	public String getIPKKeyName() {
		return IPKKeyName;
	}
	public void setIPKKeyName(String IPKKeyName) {
		this.IPKKeyName = IPKKeyName;
	}
	public String getISecureMessagingMasterKeyName() {
		return ISecureMessagingMasterKeyName;
	}
	public void setISecureMessagingMasterKeyName(
			String ISecureMessagingMasterKeyName) {
		this.ISecureMessagingMasterKeyName = ISecureMessagingMasterKeyName;
	}
	/**
	 * Public so EMVBinDataRegistryBean can copy each entry in its own clone().
	 */
	public Object clone() throws CloneNotSupportedException { 
		return super.clone();
	}	
}
