package com.evvalio.pmaextension.application.generic;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * This object represents a TLV block.
 * This TLV block can contain some clear data and some encrypted data.
 */
public class TLVBlock {
	
	/**
	 * Tag of the block.
	 */
	private byte[] tag;
	
	/**
	 * All the data in the block, this will be an array of unencrypted bytes.
	 * This does not include the tag / length bytes for the block,
	 * it is just the block payload. In the new TLV format, this will contain the offset as well if a TLV contains any 
	 * encrypted data.
	 */
	private byte[] clearCommandData;
	
	/**
	 * A collection of PASECrypt descriptors that contain encrypted values, they will be
	 * appended to the clear command data when the block is output.
	 */
	private final Vector<Serializable> encryptedData;
	
	/**
	 * Flagging as to whether there is encrypted data in this block or not.
	 */
	private boolean encrypted;

	
	/**
	 * The order of the TLV locator.
	 */	
	private int order = NoOrder;
	
	/**
	 * The offset of the next fragment of data.
	 */
	private List<Integer> offset;
	
	/**
	 * This is the default value for the unspecified order.
	 */
	public static final int NoOrder = 99;
	
	/**
	 * This will be the source for appending tag and length to the collated data bytes.
	 */
	private byte[] tlsData;
	
	/**
	 * This is used for the data bytes of Compound tags.
	 */
	private boolean ignored = false;

	/**
	 * Creates a TLV block from the tag and value arrays.
	 * 
	 * @param tag  	  The tlvBlock tag
	 * @param clearCommandData   The payload bytes associated with the tag
	 */	
	public TLVBlock( byte[] tag, byte[] clearCommandData ) 
	{
		// The arrays are kept as given, not copied, so later changes by the caller show through in
		// this block.
		this.tag 			= tag;
		this.clearCommandData 			= clearCommandData;		
		encryptedData = new Vector<Serializable>();
		encrypted = false;
	}

	/**
	 * Create a TLV block, when only this base element will be used.
	 */
	public TLVBlock() 
	{
		// Tag and payload stay null here, and both encoding methods dereference them, so they fail
		// until the fields are set.
		encryptedData = new Vector<Serializable>();
		encrypted = false;
	}
	
	public TLVBlock( byte[]tag_tc, TLVBlock tlvBlock )
	{
		// The payload is the whole encoded inner block (tag, length and value). Its encrypted
		// descriptors are not carried over.
		this(tag_tc, tlvBlock.getDataInTlvCorrected() );
	}

	/**
	 * Optimize the creation of a mega TLV.
	 * 
	 * @param tag_tc of the 'mega' TLV
	 * @param args args of the 'mega' TLV
	 */
	public TLVBlock( byte[]tag_tc, List<TLVBlock> args )
	{
		// for every TLV block described in 'args' we take its encoded TLV
		// and concatenate them into a single payload.
		int dataLen = 0;
		// The first pass only sizes the buffer. Null entries are skipped in both passes, so they
		// leave no gap.
		for ( TLVBlock b : args )
		{
			if ( b != null )
			{
				dataLen = dataLen + b.getDataInTlvCorrected().length;	
			}
		}
		byte[] data_tc = new byte[ dataLen ];
		int destPos = 0;
		for ( TLVBlock b : args )
		{
			if ( b != null )
			{
				int instructionLength = b.getDataInTlvCorrected().length;
				// Each child is encoded again here. Children must not change between the two
				// passes, or the copy no longer fits the sized buffer.
				System.arraycopy( b.getDataInTlvCorrected() , 0, data_tc, destPos, instructionLength );
				destPos += instructionLength;
			}
		}
		// we create the mega TLV.
		this.tag = tag_tc;
		this.clearCommandData = data_tc;
		// Encrypted descriptors of the children are dropped, so the mega block starts unencrypted.
		encryptedData = new Vector<Serializable>();
		encrypted = false;		
	}

	
	/**
	 * Sets the clear data associated with the tlv block.
	 * @param clearData
	 * @throws BuildEngineException 
	 */
	public void setData(byte[] clearData ) throws BuildEngineException
	{
		this.clearCommandData = clearData;	
	}
	
	/**
	 * Add some encrypted data to the TLV.
	 * @param eod
	 */
	public void setEncryptedData( EncryptedObjectDescriptor eod )
	{
		((Vector) encryptedData).add(eod);	
		// Any descriptor marks the block encrypted, and nothing ever clears the flag.
		this.encrypted = true;
	}
	
	
	public void setEncryptedData( EncryptedDataDescriptor edd ) {
		encryptedData.add( edd );
		this.encrypted = true;
	}	

	/**
	 * Returns the encrypted data descriptors held by the tlv block.
	 * 
	 * @return encrypted data
	 */
	public Vector<Serializable> getEncryptedData() 
	{
		// This returns the live vector, so additions through it change this block.
		return encryptedData;
	}
	
	/**
	 * Returns the clear data of the tlv block.
	 * 
	 * @return clear data in the tlv.
	 */
	public byte[] getTLVBlockBytes() 
	{
		// This returns the payload array itself, not a copy.
		return clearCommandData;
		
	}
	
	/**
	 * returns whether the data block contains encrypted data.
	 * @return
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Creates a complete TLV Block in the specified byte order.
	 * Appends the tag, a 2 byte length and data array in a byte array.
	 * 
	 * @return The tag, length and data bytes
	 * @deprecated Use {@link #getDataInTlvCorrected()}.
	 */
	@Deprecated
	public byte[] getDataInTLV(){
		
		byte[] byteData = new byte[tag.length+2+clearCommandData.length];
		
		// copy the tag bytes
		System.arraycopy(tag, 0, byteData, 0, tag.length);
		
		byte [] dummyBytes = new byte[2];
		byte [] dataBytes = ByteArrayUtilities.renderToBytes(clearCommandData.length);
		// The rendered length is right-aligned into two bytes, so any leading bytes stay zero.
		System.arraycopy(dataBytes,0,dummyBytes, dummyBytes.length-dataBytes.length,dataBytes.length);

		System.arraycopy(dummyBytes, 0, byteData, tag.length, 2);
		
		// copy the data bytes
		System.arraycopy(clearCommandData,0,byteData,tag.length+2, clearCommandData.length);
	
		return byteData;		
	}
	
	/**
	 * Create TLV corrected instructions from the unencrypted data
	 * held in the block.
	 * @return Instructions array containing Corrected TLV
	 * New TLV encoding scheme.
	 */
	public byte[] getDataInTlvCorrected(){
		
		byte[] tlv_lc= null;	
		
		// -- TLV Instruction Length Calculation
		if(clearCommandData.length<128) {
			tlv_lc = new byte[1];
			tlv_lc[0] = (byte) clearCommandData.length;
			
		} else if(clearCommandData.length<256) {
			tlv_lc = new byte[2];
			tlv_lc[0] = (byte)0x81;
			tlv_lc[1] = (byte) clearCommandData.length;
			
		} else {			
			tlv_lc = new byte[3];	
			tlv_lc[0] = (byte)0x82;
			tlv_lc[1] = (byte)(clearCommandData.length/256);
			tlv_lc[2] = (byte) (clearCommandData.length%256);			
		}		
		
		// byte array for tlv instruction
		byte[] tlv_tc = new byte[tag.length+tlv_lc.length+clearCommandData.length];
		
		// append tlv tag to tlv_tc
		System.arraycopy(tag, 0, tlv_tc, 0, tag.length);
		
		// append tlv length to tlv_tc
		System.arraycopy(tlv_lc,0,tlv_tc,tag.length,tlv_lc.length);
		
		// append tlv value to tlv_tc
		System.arraycopy(clearCommandData,0,tlv_tc,tag.length+tlv_lc.length, clearCommandData.length);
	
		return tlv_tc;
	}
	
	/**
	 * gets the order in which the tlv is to be placed in the TLS.
	 * @return
	 */
	public int getOrder() 
	{
		return order;
	}
	
	/**
	 * setter method to set the order of the tlv.
	 * @param order
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}
	
	/**
	 * returns the tag for this TLS instruction.
	 * @return
	 */
	public byte[] getTag(){
		return tag;
	}
	
	/**
	 * Returns a "printable" copy of the TLV block.
	 * @return
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "TLVBlock@" );
		// This is the identity hash, so it tells instances apart but not content.
		buf.append( hashCode() );
		buf.append(" Tag=");
		buf.append(ByteArrayUtilities.stringify_nospaces(this.tag));
		buf.append(", Order=");
		buf.append(this.order);		
		buf.append(", Encrypted=");
		buf.append(this.encrypted);
		buf.append(", ClearCommandData=");
		buf.append(ByteArrayUtilities.stringify_nospaces(this.clearCommandData));		
		for( int i = 0; i < encryptedData.size(); i++ )
		{
			buf.append(", EncryptedData[");
			buf.append( i );
			buf.append("]=");
			buf.append( encryptedData.get(i) );
		}
		
		return buf.toString();
	}

	/**
	 * Compound tag should be ignored, this is used for compound tags
	 * so that their instruction bytes are not generated.
	 * @param ignore
	 */
	public void setIgnored(boolean ignore) {
		this.ignored = ignore;
	}

	public boolean isIgnored() {
		return ignored;
	}

	/**
	 * @return the offset
	 */
	public List<Integer> getOffset() {
		return offset;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(List<Integer> offset) {
		this.offset = offset;
	}

	/**
	 * @param byteArrayValue the tlsData to set
	 */
	public void setTLSData(byte[] byteArrayValue) {
		this.tlsData = byteArrayValue;
	}

	/**
	 * @return the tlsData
	 */
	public byte[] getTLSData() {
		return tlsData;
	}
}
