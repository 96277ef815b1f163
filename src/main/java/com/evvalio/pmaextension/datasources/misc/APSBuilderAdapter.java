/*
 * Supplies data functions that build the smart card data of an APS record from hex strings.
 * Callers fill the public i_ fields, call execute and read the o_ fields. createTLVBinary and
 * createTLVAscii encode one tag-length-value item using getDERLength, and addTLVs joins up to four
 * hex strings. createAPSTLVData wraps a data field in a DF-prefixed block, and
 * createAPSSmartCardData places PIX, BIN, format and KEK version in a 20-byte header followed by a
 * TLV block. The functions share no state other than the static logger.
 */
package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * APS Builder Adapter supplies Data Functions which will create the Smart Card Data of the
 * APS Record
 * 
 */
public class APSBuilderAdapter extends BasicDataSource
{
	private static Logger logger = 
		Logger.getLogger(APSBuilderAdapter.class.getName());	

	private static final byte DF = (byte)0xdf;

	
	/**
	 * APSBuilderAdapter
	 * 
	 * @param dsName
	 * @throws DataSourceConfigurationException
	 */
	public APSBuilderAdapter(String dsName)
		throws DataSourceConfigurationException
	{
		super(dsName);
	}


	/**
	 * Create the smart card data 
	 */
	public class createAPSSmartCardData implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = 
			"Creates the Smart Card Data for APS";
		
		public String i_aid;
		public String i_bin;
		public String i_format;
		public String i_kekVersion;
		public String i_tlv;

		public byte[] o_scData;
		
        public void execute(UnitOfWork uow)
			throws DataCollectionException
        {
            logger.trace("Enter createAPSSmartCardData");
        	// The header starts zero-filled, and bytes 10 to 12 are never written. Layout: 0-3
        	// PIX, 4-5 element length, 6-9 BIN, 13 format, 14-17 KEK version, 18-19 TLV length,
        	// then the TLV bytes.
        	o_scData = new byte[20];

			/* PIX -- 4 octets, taken from the AID after its first 10 digits */
			try
			{
				// The PIX starts after the first 10 characters. An AID of exactly 10 characters
				// therefore gets an all-zero PIX.
				if (i_aid.length() < 10)
				{
					String msg = "AID is invalid: Must be more than 10 digits";
					logFunctionError("createAPSSmartCardData", msg);
					throw new DataCollectionException(msg);	
				}
					
				/*
				 * Pad i_aid with zeroes - this means that the PIX is 
				 * padded with \0\0\0\0 if no PIX is specified
				 */
				i_aid = i_aid.concat("00000000");
				// For example, AID A0000000011234 is padded to A000000001123400000000, and
				// characters 10 to 17, 12340000, give PIX bytes 12 34 00 00. Characters past the
				// eighth PIX digit are dropped.
				byte[] pix = ByteArrayUtilities.byteify_nospaces(i_aid.substring(10, 18));		
				System.arraycopy(pix, 0, o_scData, 0, 4);
				
				if (logger.isDebugEnabled())
				{
					logger.debug("PIX = " + ByteArrayUtilities.stringify(pix));
				}
			}
			catch(StringIndexOutOfBoundsException e)
			{
				// Any StringIndexOutOfBoundsException in this block is logged and reported as a
				// DataCollectionException.
				String msg = "AID is invalid: ".concat(e.getMessage());
				logFunctionError("createAPSSmartCardData", msg);
				throw new DataCollectionException(msg);	
			}

			/* BIN  -- 4 octets 	*/
			// Pad the BIN with F digits
			i_bin = i_bin.concat("FFFFFFFF");
			// The BIN is padded on the right with F and cut to 8 digits. For example, 123456 gives
			// bytes 12 34 56 FF, and a 10-digit BIN keeps only its first 8 digits.
			byte[] bin = ByteArrayUtilities.byteify_nospaces(i_bin.substring(0, 8));		
			System.arraycopy(bin, 0, o_scData, 6, 4);
			
			if (logger.isDebugEnabled())
			{
				logger.debug("BIN = " + ByteArrayUtilities.stringify(bin));
			}

			/* Smart Card Data Format -- 1 octets */
			if (i_format.length() != 2)
			{
				logFunctionWarn("createAPSSmartCardData", 
					"Smart Card Data Format invalid : Using BER-TLV");
				// A format that is not two characters is replaced by 00 and processing continues.
				// A two-character value is written to byte 13 without further checks.
				i_format = "00";
			}
			byte[] format = ByteArrayUtilities.byteify_nospaces(i_format);		
			System.arraycopy(format, 0, o_scData, 13, 1);

			/* KEK Version -- 4 octets */
			if (i_kekVersion.length() != 8)
			{
				logFunctionError("createAPSSmartCardData", 
					"KEK Version invalid : Using Default");
				// Although this is logged as an error, a KEK version that is not 8 characters is
				// replaced by 00000000 and processing continues.
				i_kekVersion = "00000000";
			}
			byte[] kek = ByteArrayUtilities.byteify_nospaces(i_kekVersion);		
			
			if (logger.isDebugEnabled())
			{
				logger.debug("KEK Version" + i_kekVersion);				
			}

			System.arraycopy(kek, 0, o_scData, 14, 4);

			/* Smart Card Data
			 * Bytes 18 and 19 length of TLV
			 * ---------------------------------------------
			 * 		variable TLV  -- as defined in previous function */
			byte[] tlvData = ByteArrayUtilities.byteify_nospaces(i_tlv);
			// The TLV byte count is written big-endian into bytes 18 and 19, keeping only its low
			// 16 bits; for example, 300 bytes gives 01 2C.
			o_scData[18] = (byte)(tlvData.length >> 8);
			o_scData[19] = (byte)(tlvData.length);
			// addByteArrays returns a new array, so the element length must be computed after this
			// line. It counts everything after byte 5: with 300 TLV bytes the total is 320, so
			// bytes 4 and 5 hold 314, which is 01 3A.
			o_scData = ByteArrayUtilities.addByteArrays(o_scData, tlvData);
				
			/* 	Element length bytes 4 -5*/
			o_scData[4] = (byte)((o_scData.length - 6) >> 8);
			o_scData[5] = (byte)(o_scData.length - 6);
			
		    logger.trace("Exit createAPSSmartCardData");
		}
		
	}


	/**
	 * Create the TLV data 
	 */
	public class createAPSTLVData implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = 
			"Creates the TLV/DGI Data for APS";
		
		public String i_dataField;
		public String i_format;
		public String o_tlvData;		
		
        public void execute(UnitOfWork uow)
			throws DataCollectionException
        {
           logger.trace("Enter createAPSTLVData");
			/* 
			 * Smart Card Data 
			 * 
			 * Byte 1 		Smart Card Data format
			 * --------------------------------------
			 * 00	BER-TLV format
			 * ff	DGI format
			 */
			if (i_format.length() != 2)
			{
				logFunctionWarn("createAPSTLVData", 
					"Smart Card Data Format invalid : Using BER-TLV");
				i_format = "00";
			}

			// The format only chooses which trace message is logged, and the output is the same
			// for every format. compareTo is case-sensitive, so a lowercase ff takes the
			// unrecognised branch.
			if (i_format.compareTo("00") == 0)
			{
				logger.trace("Smart Card Data Format = BER-TLV");
			}
			else if (i_format.compareTo("FF") == 0)
			{
				logger.trace("Smart Card Data Format = DGI");
			}					
			else
			{
				logger.warn("Smart Card Data Format Not Recognised");
			}
	
			/*
			 * Bytes 2 and 3 		Length of TLV data
			 * 
			 * -------------------------------------------------
			 * Variable Length of TLV encoding 	*/
			byte[] data;

			// An empty data field yields an empty output string, not a DF element with a zero
			// length.
			if (i_dataField.length() == 0)
			{
				logger.trace("No Data Field Present");
				data = new byte[0];
			}
			else
			{
				logger.trace("Data Field Present");
				byte[] tlvData = ByteArrayUtilities.byteify_nospaces(i_dataField);		

				// For example, data field 9F1001AB is 4 bytes, so the block becomes DF 00 04 9F 10
				// 01 AB: the 0xDF marker, a two-byte big-endian length, then the bytes.
				data = new byte[3 + tlvData.length];
				data[0] = (byte)(0xdf);
				data[1] = (byte)(tlvData.length >> 8);
				data[2] = (byte)(tlvData.length);
				System.arraycopy(tlvData, 0, data, 3, tlvData.length);
			}

			o_tlvData = ByteArrayUtilities.stringify_nospaces(data);
			
		    logger.trace("Exit createAPSTLVData");
		}
	}
	
	
	/**
	 * createBinaryTLV 
	 */
	public class createTLVBinary implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = "Creates the TLV item";
		
		public String i_tag; 	//hexdata
		public String i_data;	//hexdata
		public String o_tlvData;		
		
        public void execute(UnitOfWork uow)
			throws DataCollectionException
        {
            logger.trace("Enter createTLVBinary");

			// Tag and data are hex strings with two digits per byte, so odd lengths are rejected
			// before half the data length is taken as the byte count.
			if ((i_tag.length() % 2) != 0)
			{
				String msg = "createTLVBinary data function: Tag data must consist of an even number of digits";
				logFunctionError("createTLVBinary", msg);
				throw new DataCollectionException(msg);
			}

			if ((i_data.length() % 2) != 0)
			{
				String msg = "Input data must consist of an even number of digits";
				logFunctionError("createTLVBinary", msg);
				throw new DataCollectionException(msg);
			}
			
			String length = getDERLength(i_data.length() / 2);
			// For example, tag 5F20 and data 414243 (3 bytes) give length 03 and the output
			// 5F2003414243.
			o_tlvData = i_tag.concat(length).concat(i_data);
			
		    logger.trace("Exit createTLVBinary");
		}
	}
	
	
	/**
	 * Create TLV ASCII
	 */
	public class createTLVAscii implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = "Creates the TLV item";
		
		public String i_tag; 	//hexdata
		public String i_data;	//ascii!
		public String o_tlvData;		

        public void execute(UnitOfWork uow)
			throws DataCollectionException
        {
            logger.trace("Enter createTLVAscii");

			if ((i_tag.length() % 2) != 0)
			{
				String msg = "Tag must have even digits!";
				logFunctionError("createTLVAscii", msg);
				throw new DataCollectionException(msg);
			}

			// getBytes uses the platform default charset, and the length counts the resulting
			// bytes, so a character that encodes to several bytes adds more than one. With tag
			// 5F20, the text ABC gives 5F2003414243.
			byte[] data = i_data.getBytes();
			String length = getDERLength(data.length);					
			o_tlvData = i_tag.concat(length).concat(
				ByteArrayUtilities.stringify_nospaces(data));

            logger.trace("Exit createTLVAscii");
		}
	}

	
	/**
	 * Add TLVs
	 */
	public class addTLVs implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = "Concatenates TLV items";
		
		public String i_baseData; 	//hexdata
		public String i_newData1;	//hexdata
		public String i_newData2;  //hexdata
		public String i_newData3;  //hexdata
		
		public String o_tlvData;		

        public void execute(UnitOfWork uow)
			throws DataCollectionException
        {
            logger.trace("Enter addTLVs");

			// Each null input becomes an empty string so it simply drops out of the result, and
			// only a missing base is logged. The pieces are not checked for TLV structure.
			if (i_baseData == null)
			{
				logger.warn("No base data");
				i_baseData = "";
			}

			if (i_newData1 == null)
			{
				i_newData1 = "";
			}

			if (i_newData2 == null)
			{
				i_newData2 = "";
			}

			if (i_newData3 == null)
			{
				i_newData3 = "";
			}

			// The pieces are joined in a fixed order: base, then first, second and third
			// additions.
			o_tlvData = i_baseData.concat(i_newData1)
						.concat(i_newData2)
						.concat(i_newData3);
			
            logger.trace("Exit addTLVs");
		}
	}

	 

	/*
		------------------------------------------------------------------------------------ 
	     UTILITIES
		------------------------------------------------------------------------------------ 
	 */

	/**
	 * Provides the length of the TLV field.
	 * @param length calculated length
	 * @return appropriate OCTETS for the length
	 */
	private static String getDERLength(int length)
	{		
		// TODO: test cases where length >= 128
		byte[] lengthBytes = null;

		// Lengths below 128 use one byte, for example 5 gives 05. Lengths from 128 to 255 use 81
		// plus one byte, for example 200 gives 81 C8. Lengths up to 65535 use 82 plus two bytes,
		// for example 300 gives 82 01 2C.
		if (length < 128)
		{
			lengthBytes = new byte[1];
			lengthBytes[0] = (byte)length;
		}
		else if ((128 <= length) & (length < 256))
		{
			lengthBytes = new byte[2];
			lengthBytes[0] = (byte)0x81;
			lengthBytes[1] = (byte)length;						
		}			
		else if (length < 65536)
		{
			lengthBytes = new byte[3];
			lengthBytes[0] = (byte)0x82;
			lengthBytes[1] = (byte)(length >> 8);
			lengthBytes[2] = (byte)length;
		}
		else
		{
			// For 65536 and above only a debug message is logged, and lengthBytes is still null
			// when it is passed to stringify_nospaces.
			logger.debug("Lengths > 65535 not catered for!");
		}

		return ByteArrayUtilities.stringify_nospaces(lengthBytes);
	}
	
	
	/**
	 * Tags each logged message with the data function name, so messages from the nested functions
	 * can be told apart.
	 */
	private static void logFunctionError(String functionName, String errorMsg)
	{
		logger.error("Function: " + functionName + "  Error: " + errorMsg);
	}
	
	
	private static void logFunctionWarn(String functionName, String warnMsg)
	{
		logger.warn("Function: " + functionName + "  Warning: " + warnMsg);
	}

}
