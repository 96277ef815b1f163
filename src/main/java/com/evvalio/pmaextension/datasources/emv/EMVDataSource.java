/*
 * Collects card-personalisation data through inner function classes, each of which reads public
 * fields prefixed i_, runs execute, and leaves its results in public fields prefixed o_. Some
 * functions parse magnetic-stripe Track 1 and Track 2 strings through the private Track1 and
 * Track2 classes, which find the PAN, expiry, service code and discretionary data from sentinel
 * and delimiter offsets. They then return those parts as strings, rebuilt tracks or packed EMV
 * bytes. Other functions turn up to ten generic values into hex text through getInputDataValue,
 * then shape it through getOutputDataValue, which can add a tag and a DER length. The rest build
 * SDA and FCI bytes with EMVBuilderHelper, a SHA-1-based serial number, or a CVV through
 * CvvCvcHelper.
 */
package com.evvalio.pmaextension.datasources.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pmaextension.application.emv.EMVBuilderHelper;
import com.evvalio.pmaextension.application.emv.EMVDataElements;
import com.evvalio.pmaextension.application.emv.VSDCDataElements;
import com.evvalio.pmaextension.security.visamastercard.CvvCvcException;
import com.evvalio.pmaextension.security.visamastercard.CvvCvcHelper;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * The EMVDataSource implements data collection methods for
 * magnetic stripe cards 
 *
 */
public class EMVDataSource extends BasicDataSource {
	
	/**
	 * One logger is shared by the outer class and every inner function and track parser.
	 */
	private static Logger logger = Logger.getLogger(EMVDataSource.class);
	/**
	 * Sentinels and the field separator of the two track formats. Track1 and the component
	 * functions parse and rebuild tracks with these, while Track2 uses the literals ';', '=' and
	 * '?', which have the same values.
	 */
	private static final String TRACK1_START = "%";
	private static final String TRACK1_DELIMETER = "^";
	private static final String TRACK_END = "?";
	private static final String TRACK2_START = ";";
	private static final char TRACK2_DELIMETER = '=';

	
	/**
	 * The name is passed unchanged to BasicDataSource, which can reject it with
	 * DataSourceConfigurationException.
	 */
	public EMVDataSource(String dsName)throws DataSourceConfigurationException
	{
		super(dsName);
	}
	
	/**
	 * Hashes the PAN, PSN, extra data and the current time in milliseconds with SHA-1 and keeps
	 * the leading i_iLengthByte bytes of the digest as o_oCertSN. Because the clock is part of the
	 * hashed text, two calls with identical inputs normally give different serial numbers.
	 */
	public class GenerateCertificateSerialNumber implements IDataFunction{
		public static final String version="1.0";
		public static final String description="GenerateCertificateSerialNumber";

		/**
		 * Input (optional): Card PAN number in hex format 
		 */
		public String i_iPan = null;
		
		/**
		 * Input (optional): Card Sequence Number in hex format 
		 */
		public String i_iPsn = null;

		/**
		 * Input (optional): An extra set of data
		 */
		public String i_iData = null;
		
		/**
		 * Input (optional): An integer that indicates the number of bytes returned
		 */
		public int i_iLengthByte = 0;
		
		/**
		 * Output: the leading bytes of the digest, set by execute.
		 */
		public byte[] o_oCertSN = null;
		
		@Override
		public void execute(UnitOfWork uow)throws DataCollectionException
		{
			if (logger.isTraceEnabled()){
				logger.debug("GenerateCertificateSerialNumber");
				logger.debug("i_iPan: " + i_iPan);
				logger.debug("i_iPsn: " + i_iPsn);
				logger.debug("i_iData: " + i_iData);
				logger.debug("i_iLengthByte: " + i_iLengthByte);
			}
			
			// String concatenation turns a null input into the text "null", so PAN "4111", PSN
			// "01", no extra data and time 1000 hash the text "4111:01:null:1000".
			String newString = i_iPan + ":" + i_iPsn + ":" + i_iData + ":" + System.currentTimeMillis();

			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently on different platforms.
			byte[] tobeHashed = newString.getBytes();
			MessageDigest md;
			try {
				// A missing digest algorithm is reported as a DataCollectionException that carries
				// only the original message.
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException ex) {
				throw new DataCollectionException(ex.getMessage());
		 	}
			md.update(tobeHashed);
			byte[] digest = md.digest();
			// A SHA-1 digest is 20 bytes long, so the serial number is cut from those 20 bytes;
			// for example, a length of 8 keeps digest bytes 0 to 7.
			o_oCertSN = ByteArrayUtilities.copyOfRange(digest, 0, i_iLengthByte);
			
			if (logger.isTraceEnabled()){
				logger.debug("GenerateCertificateSerialNumber");
				logger.debug("o_oCertSN: " + ByteArrayUtilities.stringify_nospaces(o_oCertSN));
			}
			return;
		}

	}
	
	/**
	 * Converts each of ten value slots on its own: slot n takes the n-th entries of the input type
	 * list, the output type list and the tag list, and its result goes to o_oValue_n. Both type
	 * lists must be non-blank. The tag list is optional, and any slot past the end of a list gets
	 * an empty type or tag. i_iMetaData is only logged.
	 */
	public class GetMultipleBuildData implements IDataFunction{
		public static final String version="1.0";
		public static final String description="GetMultipleBuildData";
		
		/**
		 * Meta data to be added into the appended data
		 */
		public String i_iMetaData;
		
		/**
		 * A list of data types for the inputs. The data type falls into one of the
		 * categories {byteArray, string, hex}.
		 * The value of an item can be empty, meaning no modification will be applied to its corresponding input
		 */
		public String i_iDataTypeList = null;
		/**
		 * Inputs for slots 1 to 10; each is converted according to its entry in i_iDataTypeList.
		 */
		public Object i_iValue_1 = null;
		public Object i_iValue_2 = null;
		public Object i_iValue_3 = null;
		public Object i_iValue_4 = null;
		public Object i_iValue_5 = null;
		public Object i_iValue_6 = null;
		public Object i_iValue_7 = null;
		public Object i_iValue_8 = null;
		public Object i_iValue_9 = null;
		public Object i_iValue_10 = null;

		/**
		 * A list of data types for the outputs. The data type falls into one of the
		 * categories {byteArray, string, hex}
		 */
		public String i_oDataTypeList = null;
		
		/**
		 * A list of tag data for the corresponding tag.value_x data field
		 */
		public String i_oDataTagList = null;
		
		/**
		 * Outputs for slots 1 to 10, in the form chosen by the matching entry in i_oDataTypeList.
		 */
		public Object o_oValue_1 = null;
		public Object o_oValue_2 = null;
		public Object o_oValue_3 = null;
		public Object o_oValue_4 = null;
		public Object o_oValue_5 = null;
		public Object o_oValue_6 = null;
		public Object o_oValue_7 = null;
		public Object o_oValue_8 = null;
		public Object o_oValue_9 = null;
		public Object o_oValue_10 = null;
		
		@Override
		public void execute(UnitOfWork uow)throws DataCollectionException
		{
			if (logger.isTraceEnabled()){
				logger.debug("GetMultipleBuildData");
				logger.debug("i_iMetaData: " + i_iMetaData);
				logger.debug("i_iDataTypeList: " + i_iDataTypeList);
				logger.debug("i_iValue_1: " + i_iValue_1);
				logger.debug("i_iValue_2: " + i_iValue_2);
				logger.debug("i_iValue_3: " + i_iValue_3);
				logger.debug("i_iValue_4: " + i_iValue_4);
				logger.debug("i_iValue_5: " + i_iValue_5);
				logger.debug("i_iValue_6: " + i_iValue_6);
				logger.debug("i_iValue_7: " + i_iValue_7);
				logger.debug("i_iValue_8: " + i_iValue_8);
				logger.debug("i_iValue_9: " + i_iValue_9);
				logger.debug("i_iValue_10: " + i_iValue_10);
				logger.debug("i_oDataTypeList: " + i_oDataTypeList);
				logger.debug("i_oDataTagList: " + i_oDataTagList);
			}
				
			/** This map contains tag's look up key = name of iValue_x, 
			 * value = AppBuildObject. Maps are used to lookup the input and output objects by their name
			 */
			HashMap<String, AppBuildObject> map = new HashMap<String, AppBuildObject>();
			// Each slot holder pairs an input with its later output under the key "Value_n", so
			// the loop can find the slot by its 1-based index.
			map.put("Value_1", new AppBuildObject(1,i_iValue_1));
			map.put("Value_2", new AppBuildObject(2,i_iValue_2));
			map.put("Value_3", new AppBuildObject(3,i_iValue_3));
			map.put("Value_4", new AppBuildObject(4,i_iValue_4));
			map.put("Value_5", new AppBuildObject(5,i_iValue_5));
			map.put("Value_6", new AppBuildObject(6,i_iValue_6));
			map.put("Value_7", new AppBuildObject(7,i_iValue_7));
			map.put("Value_8", new AppBuildObject(8,i_iValue_8));
			map.put("Value_9", new AppBuildObject(9,i_iValue_9));
			map.put("Value_10", new AppBuildObject(10,i_iValue_10));

			// The true flag makes a null or blank type list throw. The tag list passes false, so a
			// missing tag list becomes an empty array and every slot gets no tag.
			String[] inputDataTypes = getSplittedValue(i_iDataTypeList, map.size(), true);
			String[] outputDataTypes = getSplittedValue(i_oDataTypeList, map.size(), true);
			String[] outputDataTags = getSplittedValue(i_oDataTagList, map.size(), false);
				
			// The loop always covers all ten slots, whatever the list lengths. A slot whose type
			// is empty passes through String.valueOf, so a null input becomes the text "null".
			for (int i=0; i<map.size(); i++){
				int index = i+1;
				String inputDataType = (i < inputDataTypes.length) ? inputDataTypes[i] : "";
				AppBuildObject appBuildObject = map.get("Value_" + index);
				// For example, type "string" with value "AB" gives the hex text "4142", and type
				// "hex" with "9F02" keeps "9F02".
				String inputDataValue = getInputDataValue(index, inputDataType, appBuildObject.getiValue());

				String outputDataType = (i < outputDataTypes.length) ? outputDataTypes[i] : "";
				String outputDataTag = (i < outputDataTags.length) ? outputDataTags[i] : "";
				// For example, output type "byteArray" with tag "5F20" and hex "4142" (two bytes)
				// becomes the bytes of "5F20" + "02" + "4142", because DER writes a length below
				// 128 as one byte.
				Object outputDataValue = getOutputDataValue(index, outputDataType, inputDataValue, outputDataTag);
				appBuildObject.setoValue(outputDataValue);
			}
			
			// Results are copied from the slot holders back to the public output fields, which the
			// framework reads after execute.
			o_oValue_1 = map.get("Value_1").getoValue();
			o_oValue_2 = map.get("Value_2").getoValue();
			o_oValue_3 = map.get("Value_3").getoValue();
			o_oValue_4 = map.get("Value_4").getoValue();
			o_oValue_5 = map.get("Value_5").getoValue();
			o_oValue_6 = map.get("Value_6").getoValue();
			o_oValue_7 = map.get("Value_7").getoValue();
			o_oValue_8 = map.get("Value_8").getoValue();
			o_oValue_9 = map.get("Value_9").getoValue();
			o_oValue_10 = map.get("Value_10").getoValue();
			
			if (logger.isTraceEnabled()){
				logger.debug("GetMultipleBuildData");
				logger.debug("o_oValue_1: " + o_oValue_1);
				logger.debug("o_oValue_2: " + o_oValue_2);
				logger.debug("o_oValue_3: " + o_oValue_3);
				logger.debug("o_oValue_4: " + o_oValue_4);
				logger.debug("o_oValue_5: " + o_oValue_5);
				logger.debug("o_oValue_6: " + o_oValue_6);
				logger.debug("o_oValue_7: " + o_oValue_7);
				logger.debug("o_oValue_8: " + o_oValue_8);
				logger.debug("o_oValue_9: " + o_oValue_9);
				logger.debug("o_oValue_10: " + o_oValue_10);
			}
			return;
		}
	}
		
	/**
	 * Converts values in slot order, appends their hex texts into one string, and then shapes that
	 * string once with i_oDataType and i_oTag into o_appendedData. The number of entries in
	 * i_iDataTypeList decides how many slots are appended, starting from slot 1. i_iMetaData is
	 * only logged.
	 */
	public class GenerateAppendedDataListWithTypes implements IDataFunction{
		public static final String version="1.0";
		public static final String description="GenerateAppendedDataListWithTypes";
		
		/**
		 * Meta data to be added into the appended data
		 */
		public String i_iMetaData;
		
		/**
		 * A list of data types for the inputs. The data type falls into one of the
		 * categories {byteArray, string, hex}.
		 * The value of an item can be empty, meaning no modification will be applied to its corresponding input
		 */
		public String i_iDataTypeList = null;
		public Object i_iValue_1 = null;
		public Object i_iValue_2 = null;
		public Object i_iValue_3 = null;
		public Object i_iValue_4 = null;
		public Object i_iValue_5 = null;
		public Object i_iValue_6 = null;
		public Object i_iValue_7 = null;
		public Object i_iValue_8 = null;
		public Object i_iValue_9 = null;
		public Object i_iValue_10 = null;

		/**
		 * The data type for the output. The data type falls into one of the
		 * categories {byteArray, string, hex}
		 */
		public String i_oDataType = null;
		
		/**
		 * The tag data for the appended output data
		 */
		public String i_oTag = null;
		
		/**
		 * Output: the appended hex text of all converted slots, shaped by i_oDataType and i_oTag.
		 */
		public Object o_appendedData = null;
		
		@Override
		public void execute(UnitOfWork uow)throws DataCollectionException
		{
			if (logger.isTraceEnabled()){
				logger.debug("GenerateAppendedDataListWithTypes");
				logger.debug("i_iMetaData: " + i_iMetaData);
				logger.debug("i_iDataTypeList: " + i_iDataTypeList);
				logger.debug("i_iValue_1: " + i_iValue_1);
				logger.debug("i_iValue_2: " + i_iValue_2);
				logger.debug("i_iValue_3: " + i_iValue_3);
				logger.debug("i_iValue_4: " + i_iValue_4);
				logger.debug("i_iValue_5: " + i_iValue_5);
				logger.debug("i_iValue_6: " + i_iValue_6);
				logger.debug("i_iValue_7: " + i_iValue_7);
				logger.debug("i_iValue_8: " + i_iValue_8);
				logger.debug("i_iValue_9: " + i_iValue_9);
				logger.debug("i_iValue_10: " + i_iValue_10);
				logger.debug("i_oDataType: " + i_oDataType);
				logger.debug("i_oTag: " + i_oTag);
			}
				
			/** This map contains tag's look up key = name of iValue_x, 
			 * value = AppBuildObject. Maps are used to lookup the input and output objects by their name
			 */
			HashMap<String, AppBuildObject> map = new HashMap<String, AppBuildObject>();
			// The same slot map as in GetMultipleBuildData; here only the inputs are read from it.
			map.put("Value_1", new AppBuildObject(1,i_iValue_1));
			map.put("Value_2", new AppBuildObject(2,i_iValue_2));
			map.put("Value_3", new AppBuildObject(3,i_iValue_3));
			map.put("Value_4", new AppBuildObject(4,i_iValue_4));
			map.put("Value_5", new AppBuildObject(5,i_iValue_5));
			map.put("Value_6", new AppBuildObject(6,i_iValue_6));
			map.put("Value_7", new AppBuildObject(7,i_iValue_7));
			map.put("Value_8", new AppBuildObject(8,i_iValue_8));
			map.put("Value_9", new AppBuildObject(9,i_iValue_9));
			map.put("Value_10", new AppBuildObject(10,i_iValue_10));

			// A blank type list throws, so at least one entry is needed. A list such as
			// "hex,string" appends slots 1 and 2 only.
			String[] inputDataTypes = getSplittedValue(i_iDataTypeList, map.size(), true);
			
			StringBuffer sb = new StringBuffer();
			// For example, types "hex,string" with values "9F02" and "A" append "9F02" and "41",
			// giving "9F0241".
			for (int i=0; i<inputDataTypes.length; i++){
				int index = i+1;
				String inputDataType = (i < inputDataTypes.length) ? inputDataTypes[i] : "";
				AppBuildObject appBuildObject = map.get("Value_" + index);
				String inputDataValue = getInputDataValue(index, inputDataType, appBuildObject.getiValue());
				
				sb.append(inputDataValue);
			}
			
			// Index 0 identifies the single output tag in any error message. Tag "70" with
			// "9F0241" (three bytes) gives "70" + "03" + "9F0241" when the output type is hex.
			o_appendedData = getOutputDataValue(0, i_oDataType, sb.toString(), i_oTag);
			if (logger.isTraceEnabled()){
				logger.debug("o_appendedData: " + o_appendedData);
			}
			return;
		}
	}
		
	
	/**
	 * Replaces a span of the input text with the mask text, turns the result into hex, and shapes
	 * it by output type. The optional tag and DER length are added only for byteArray and default
	 * (hex) output.
	 */
	public class GenerateMaskedData implements IDataFunction{
		public static final String version="1.0";
		public static final String description="GenerateMaskedData";
		
		/**
		 * Data Value to be masked
		 */
		public String i_iDataValue = null;
		
		/**
		 * Mask value that will be used as masking characters
		 */
		public String i_iMaskValue = null;
		
		
		/**
		 * Mask start index to mark the start position of the span that will be masked. The start position is inclusive.
		 */
		public int i_iMaskStartIndex;
		
		/**
		 * Mask end index to mark the end position of the span that will be masked. The end position is exclusive.
		 */
		public int i_iMaskEndIndex;
		
		/**
		 * The data type can be byteArray, hex or string. Default is empty + no tag length data applied  
		 */
		public String i_oDataType = null;
		
		/**
		 * The tag data - optional. If this is populated, tag length will be added automatically according to the data type 
		 */
		public String i_oTag = null;
		
		/**
		 * Output - masked data in the format of the type and tag length 
		 */
		public Object o_maskedData = null;
		
		/**
		 * Checks the input and mask span, masks the text, and builds o_maskedData in the requested
		 * format.
		 */
		@Override
		public void execute(UnitOfWork uow)throws DataCollectionException
		{
			if (logger.isTraceEnabled()){
				logger.debug("GenerateMaskedData");
				logger.debug("i_iDataValue: " + i_iDataValue);
				logger.debug("i_iMaskValue: " + i_iMaskValue);
				logger.debug("i_iMaskStartIndex: " + i_iMaskStartIndex);
				logger.debug("i_iMaskEndIndex: " + i_iMaskEndIndex);
				logger.debug("i_oDataType: " + i_oDataType);
				logger.debug("i_oTag: " + i_oTag);
			}
				
			// A null or blank value is rejected before its length is used in the span check.
			if (i_iDataValue == null || i_iDataValue.trim().length() == 0)
				throw new DataCollectionException("No input data value is assigned");
			
			// A start after the end is rejected, and the end may not exceed the trimmed length. An
			// end equal to the start replaces nothing and only inserts the mask.
			if (i_iMaskStartIndex > i_iMaskEndIndex || i_iMaskEndIndex > i_iDataValue.trim().length())
				throw new DataCollectionException("Invalid mask start and end positions found");
			
			// StringBuilder.replace removes the characters from start up to end and inserts the
			// whole mask, so the mask need not match the span length. For example,
			// "4111111111111111" with "******", 6 and 12 gives "411111******1111".
			String maskedDataValue = new StringBuilder(i_iDataValue).replace(i_iMaskStartIndex, i_iMaskEndIndex, i_iMaskValue).toString();
			
			// Every character becomes two hex digits, so the byte length used below is half the
			// hex length.
			String myValue = ByteArrayUtilities.convertStringToHex(maskedDataValue);
			
			// Since i_iDataValue can have any ASCII character, length will be in bytes format
			String myLength = ByteArrayUtilities.getDERLength(myValue.length() / 2);
			
			// An empty tag means no tag-length prefix. A tag must have an even number of hex
			// digits, e.g. "5F20".
			String myTagLength = "";
			if (i_oTag != null && i_oTag.trim().length()>0){
				if (i_oTag.trim().length() % 2 != 0) throw new DataCollectionException("Tag data must consist of an even number of digits");
				myTagLength = i_oTag.trim().concat(myLength);
			}
			
			// The type is compared without regard to case. A null or unknown type falls to the
			// else branch and yields hex text with any tag prefix.
			if ("byteArray".equalsIgnoreCase(i_oDataType)){
				o_maskedData = ByteArrayUtilities.byteify(myTagLength.concat(myValue));
			}
			else if ("string".equalsIgnoreCase(i_oDataType)){
				// String output converts only the masked value back to text, so a supplied tag is
				// not included.
				o_maskedData =  ByteArrayUtilities.convertHexToString(myValue);
			}
			else{
				o_maskedData = myTagLength.concat(myValue);
			}
			
			if (logger.isTraceEnabled()){
				logger.debug("o_maskedData: " + o_maskedData);
			}
			
			return;
		}
	}
	
	/**
	 * Parses the Track 1 and Track 2 inputs, optionally puts a supplied service code into both,
	 * and produces byte outputs: Track 1 discretionary data, the Track 2 discretionary part, Track
	 * 2 equivalent data, service code, cardholder name, PSN and PAN. i_cvvType, i_serviceCodeType,
	 * i_pvvType and i_iTrack1DiscretionaryData must be non-null, because methods are called on
	 * them.
	 */
	public class generateVsdcApplicationBuildData implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Generate application data for DataCard vsdc product";

		/**
		 * Optional replacement for the parsed Track 1 discretionary data; an empty string means
		 * the value parsed from the track is used.
		 */
		public String i_iTrack1DiscretionaryData;
		public String i_iTrack2ChipData;
		public String i_iTrack1Data;
		public String i_iTrack2Data;
		public String i_iapplicationPANSequenceNumber;
		public String i_iPan;
		
		public String i_cvvType;
		public String i_cvv;
		
		public String i_icvv;
		
		public String i_serviceCodeType;
		public String i_serviceCode;
		
		public String i_pvv;
		public String i_pvvType;

		/**
		 * Outputs, all set by execute when it completes.
		 */
		public byte[] o_oCardHolderName;
		public byte[] o_oTrack1Data;
		public byte[] o_oTrack2Data;
		public byte[] o_oTrack2EquivalentData;
		public byte[] o_oPan;
		public byte[] o_oapplicationPANSequenceNumber;
		public byte[] o_oTrack1DiscretionaryData;
		public byte[] o_oTrack2ChipData;
		public byte[] o_oServiceCode;
				
		@Override
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("generateVsdcApplicationBuildData");

			// Process Track1 Data
			
			Track1 track1 = new Track1(i_iTrack1Data);
			
			if (i_cvvType.equalsIgnoreCase("calculated")){
				if (logger.isDebugEnabled())
					logger.debug("Set CVV in Track1 Data to " + i_icvv);
			} else if (i_cvvType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set CVV in Track1 Data to " + i_cvv);
			} else {
				if (logger.isDebugEnabled())
					logger.debug("CVV left as is");
			}
			
			// Only the exact text "use supplied", in any case, replaces the code. The replacement
			// is spliced into the stored track, so the later getServiceCode call returns the new
			// value.
			if (i_serviceCodeType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set Service Code in Track1 Data to " + i_serviceCode);
				track1.setServiceCode(i_serviceCode);
			} else {
				logger.debug("Service Code left as is");
			}
			
			if (i_pvvType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set PVV in Track1 Data to " + i_pvv);
			} else {
				logger.debug("PVV left as is");
			}
					
			// Track1.track1DataToEmvEquivalent returns only the discretionary data as character
			// bytes, not the whole track.
			o_oTrack1Data = track1.track1DataToEmvEquivalent();
			
			// Set Discretionary Data
			
			if (i_iTrack1DiscretionaryData.compareTo("") != 0){
				if (logger.isDebugEnabled())
					logger.debug("Using Supplied Track 1 Discretionary Data: " + i_iTrack1DiscretionaryData);
				o_oTrack1DiscretionaryData = i_iTrack1DiscretionaryData.getBytes();
			} else {
	        	if (logger.isDebugEnabled())
	        		logger.debug("Using Discretionary Data from Track 1 : " + track1.discretionaryData);
				o_oTrack1DiscretionaryData = track1.discretionaryData.getBytes();				
			}
			
			// Process Track2 data
			
	        if (i_iTrack2Data.length() < 26){
	        	throw new DataCollectionException("Track 2 Data too short (less than 26 characters long)");
	        }
			
	        Track2 track2 = new Track2(i_iTrack2Data);
	        
			if (i_cvvType.equalsIgnoreCase("calculated")){
				if (logger.isDebugEnabled())
					logger.debug("Set CVV in Track2 Data to " + i_icvv);
			} else if (i_cvvType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set CVV in Track2 Data to " + i_cvv);
			} else {
				logger.debug("CVV left as is");
			}
			
			if (i_serviceCodeType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set Service Code in Track2 Data to " + i_serviceCode);
				// Splices the supplied code into Track 2 at its service code offset, so the later
				// getTrack2Data and track2DataToEmvEquivalent() calls see the new code.
				track2.setServiceCode(i_serviceCode);
			} else {
				logger.debug("Service Code left as is");
			}
						
			if (i_pvvType.equalsIgnoreCase("use supplied")){
				if (logger.isDebugEnabled())
					logger.debug("Set PVV in Track2 Data to " + i_pvv);
			} else {
				logger.debug("PVV left as is");
			}
					
			// o_service codes
			
			o_oServiceCode = track1.getServiceCode();
			if (logger.isDebugEnabled())
				logger.debug("oServiceCode : " + ByteArrayUtilities.stringify_nospaces(o_oServiceCode));
			
			// other track2 data

			o_oTrack2Data = track2.getTrack2Data();
			
			if (logger.isDebugEnabled())
				logger.debug("oTrack2Data : " + ByteArrayUtilities.stringify_nospaces(o_oTrack2Data));

			// Define oTrack2EquivalentData - if i_iTrack2ChipData is supplied, use it, else use data from Track2
			
			if (logger.isDebugEnabled())
				logger.debug("i_iTrack2ChipData : " + i_iTrack2ChipData);
			// Supplied chip data is converted in place of the stored track. Its first and last
			// characters are dropped like sentinels, so it must carry them.
			if (i_iTrack2ChipData != null && i_iTrack2ChipData.compareTo("") != 0){
				if (logger.isDebugEnabled())
					logger.debug("i_iTrack2ChipData : " + i_iTrack2ChipData);
				o_oTrack2EquivalentData = track2.track2DataToEmvEquivalent(i_iTrack2ChipData);
			} else {
				logger.debug("i_iTrack2ChipData : null ");
				// The stored track already includes any service code supplied above.
				o_oTrack2EquivalentData = track2.track2DataToEmvEquivalent();							
			}
		
			if (logger.isDebugEnabled())
				logger.debug("oTrack2EquivalentData : " + ByteArrayUtilities.stringify_nospaces(o_oTrack2EquivalentData));
			
			// Get other data
			
			o_oCardHolderName = track1.getCardHolderName().getBytes();
			if (logger.isDebugEnabled())
				logger.debug("o_oCardHolderName : " + ByteArrayUtilities.stringify_nospaces(o_oCardHolderName));
			
			// Get applicationPANSequenceNumber
			 int panSeqNum;
			// The value must be decimal text in 0 to 255; anything else, including null, fails
			// here.
			try{panSeqNum = Integer.parseInt(i_iapplicationPANSequenceNumber);
			} catch (NumberFormatException ne){
				throw new DataCollectionException("PAN Sequence needs to be number between 0 and 255");
			}
			
			if (panSeqNum < 0 || panSeqNum > 255)
				throw new DataCollectionException("Wrong PAN Sequence Number provided: " + i_iapplicationPANSequenceNumber);
			o_oapplicationPANSequenceNumber = new byte[1];
			// The digit text is packed as hex nibbles rather than as a binary number: "1" becomes
			// "01" (0x01), "12" becomes 0x12, and "123" becomes "0123", which is two bytes.
			if (i_iapplicationPANSequenceNumber.length() % 2 != 0)
				i_iapplicationPANSequenceNumber = "0" + i_iapplicationPANSequenceNumber;
			o_oapplicationPANSequenceNumber = ByteArrayUtilities.byteify_nospaces(i_iapplicationPANSequenceNumber);
			if (logger.isDebugEnabled())
				logger.debug("oapplicationPANSequenceNumber : " + ByteArrayUtilities.stringify_nospaces(o_oapplicationPANSequenceNumber));
			
			// pad an odd-length PAN with a trailing F nibble
			if ((i_iPan.length() / 2) * 2 != i_iPan.length())
				i_iPan = i_iPan.concat("f");
			// For example, a 13-digit PAN gains an "f" and packs into 7 bytes.
			o_oPan = ByteArrayUtilities.byteify_nospaces(i_iPan);
			if (logger.isDebugEnabled())
				logger.debug("oPan : " + ByteArrayUtilities.stringify_nospaces(o_oPan));
		}
	}
	
	/**
	 * Extracts the same EMV items as generateVsdcApplicationBuildData, but with no substitution:
	 * Track 2 equivalent data always comes from the given track, and Track 1 discretionary data
	 * always comes from Track 1.
	 */
	public class GetVsdcApplicationBuildData implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Get application data for VSDC";
		
		public String i_track1Data;
		public String i_track2Data;
		public String i_applicationPANSequenceNumber;
		public String i_pan;
		
		public byte[] o_CardHolderName;
		public byte[] o_Track2EquivalentData;
		public byte[] o_PAN;
		public byte[] o_PSN;
		public byte[] o_Track1DiscretionaryData;
		public byte[] o_ServiceCode;
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("getVsdcApplicationBuildData");
			
			// Track1
			
			Track1 track1 = new Track1(i_track1Data);
			
			o_CardHolderName = track1.getCardHolderName().getBytes();
			o_ServiceCode = track1.getServiceCode();
			// Discretionary data is returned as character bytes, not packed as hex digits.
			o_Track1DiscretionaryData = track1.discretionaryData.getBytes();
			
			if (logger.isDebugEnabled()){
				logger.debug("CardHolderName : " + ByteArrayUtilities.stringify_nospaces(o_CardHolderName));
				logger.debug("ServiceCode : " + ByteArrayUtilities.stringify_nospaces(o_ServiceCode));
				logger.debug("Track1DiscretionaryData : " + ByteArrayUtilities.stringify_nospaces(o_Track1DiscretionaryData));
			}
			
			// Track2
			
	        if (i_track2Data.length() < 26){
	        	throw new DataCollectionException("Track 2 Data too short (less than 26 characters long)");
	        }
			
	        Track2 track2 = new Track2(i_track2Data);
	        
	        o_Track2EquivalentData = track2.track2DataToEmvEquivalent();
			
			if (logger.isDebugEnabled())
				logger.debug("oTrack2EquivalentData : " + ByteArrayUtilities.stringify_nospaces(o_Track2EquivalentData));
			
			// Other Data ...
			
			// Get applicationPANSequenceNumber
			int panSeqNum;
			try{panSeqNum = Integer.parseInt(i_applicationPANSequenceNumber);
			} catch (NumberFormatException ne){
				throw new DataCollectionException("PAN Sequence needs to be number between 0 and 255");
			}
			
			if (panSeqNum < 0 || panSeqNum > 255)
				throw new DataCollectionException("Wrong PAN Sequence Number provided: " + i_applicationPANSequenceNumber);
			
			o_PSN = new byte[1];
			// Prefixing "00" and keeping the last two characters always yields two digits: "5"
			// becomes "05" (0x05). "123" passes the range check but keeps only "23".
			i_applicationPANSequenceNumber = "00" + i_applicationPANSequenceNumber;
			o_PSN = ByteArrayUtilities.byteify_nospaces(i_applicationPANSequenceNumber.substring(i_applicationPANSequenceNumber.length() - 2));
			if (logger.isDebugEnabled())
				logger.debug("oapplicationPANSequenceNumber : " + ByteArrayUtilities.stringify_nospaces(o_PSN));
			
			// An odd-length PAN gains an "f" pad nibble so it packs into whole bytes, e.g. 19
			// digits become 10 bytes.
			int panLength = i_pan.length();
			if ((panLength / 2) * 2 != panLength)
				i_pan = i_pan.concat("f");
			o_PAN = ByteArrayUtilities.byteify_nospaces(i_pan);
			if (logger.isDebugEnabled())
				logger.debug("oPan : " + ByteArrayUtilities.stringify_nospaces(o_PAN));
		}
	}
	
	/**
	 * Splits Track 1 into its string parts and also returns the text before the discretionary data
	 * as o_track1_part1. Nothing is converted to bytes.
	 */
	public class GetTrack1Components implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Deconstruct Track 1";
		
		public String i_track1Data;
		public String o_startSentinel;
		public String o_formatCode;
		public String o_pan;
		public String o_cardHolderName;
		public String o_expiryDate;
		public String o_serviceCode;
		public String o_Track1DiscretionaryData;
		public String o_endSentinel;
		public String o_track1_part1;
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("getTrack1Components");
			
			Track1 track1 = new Track1(i_track1Data);
			
			// The literal is the same value as TRACK1_START.
			o_startSentinel = "%";
			
			// getFormatCode logs a warning when the code is not "B" but still returns it, so other
			// format codes pass through.
			o_formatCode = track1.getFormatCode();
			if (logger.isDebugEnabled()) {
				logger.debug("Format Code " + o_formatCode);
			}
			o_pan = track1.getPanAsString();
			if (logger.isDebugEnabled())
				logger.debug("Primary Account Number " + o_pan);
			o_cardHolderName = track1.getCardHolderName();
			if (logger.isDebugEnabled()) {
				logger.debug("Cardholder Name : " + o_cardHolderName);
			}
			o_expiryDate = track1.expiryDate;
			o_serviceCode = track1.serviceCode;
			
			StringBuffer sb = new StringBuffer(TRACK1_START);
            // For "%B4111111111111111^CARD/HOLDER^2512101123?", this gives
            // "%B4111111111111111^CARD/HOLDER^2512101", which ends just before the discretionary
            // data.
            sb.append(track1.getFormatCode())
              .append(track1.pan)
              .append(TRACK1_DELIMETER).append(track1.cardHolderName).append(TRACK1_DELIMETER)
              .append(track1.expiryDate).append(track1.serviceCode);
            o_track1_part1 = sb.toString();
            if (logger.isDebugEnabled())
            	logger.debug(o_track1_part1);
            
            o_Track1DiscretionaryData = track1.discretionaryData;
            o_endSentinel = TRACK_END;
		}
	}
	
	/**
	 * Splits Track 2 into its string parts and also returns the text before the discretionary data
	 * as o_track2_part1.
	 */
	public class GetTrack2Components implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Deconstruct Track 2";
		
		public String i_track2Data;
		public String o_startSentinel;
		public String o_pan;
		public String o_expiryDate;
		public String o_serviceCode;
		public String o_Track2DiscretionaryData;
		public String o_endSentinel;
		public String o_track2_part1;
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("getTrack2Components");
			
			// Only the sentinels are checked here; there is no minimum-length check as in the VSDC
			// functions.
			Track2 track2 = new Track2(i_track2Data);
			
			o_startSentinel = TRACK2_START;
			o_pan = track2.pan;
			if (logger.isDebugEnabled())
				logger.debug("Primary Account Number " + o_pan);
			o_expiryDate = track2.expiryDate;
			o_serviceCode = track2.serviceCode;
			
			// For ";4111111111111111=25121010000012345?", this gives ";4111111111111111=2512101".
			StringBuffer sb = new StringBuffer(TRACK2_START);
            sb.append(track2.pan)
                .append(TRACK2_DELIMETER)
                .append(track2.expiryDate)
                .append(track2.serviceCode);
            o_track2_part1 = sb.toString();
            if (logger.isDebugEnabled())
            	logger.debug(o_track2_part1);

            o_Track2DiscretionaryData = track2.discretionaryData;
            o_endSentinel = TRACK_END;
		}
	}
	
	/**
	 * Parses Track 1, replaces its discretionary data and returns the track rebuilt from the
	 * parsed fields. The new data is not checked for length or content.
	 */
	public class SetTrack1DiscretionaryData implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Modify Track 1 Discretionary Data";
		
		public String i_track1Data;
		public String i_discretionaryData;
		public String o_track1; // Track 1 with amended Discretionary Data
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("SetTrack1DiscretionaryData");

			Track1 track1 = new Track1(i_track1Data);
			// Only the field changes; getTrack1 rebuilds from fields, so the new data appears
			// between the service code and '?'.
			track1.setDiscretionaryData(i_discretionaryData);
			
			o_track1 = track1.getTrack1();
		}
	}
	
	/**
	 * Parses Track 2, replaces its discretionary data and returns the track rebuilt from the
	 * parsed fields.
	 */
	public class SetTrack2DiscretionaryData implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Modify Track 2 Discretionary Data";
		
		public String i_track2Data;
		public String i_discretionaryData;
		public String o_track2; // Track 2 with amended Discretionary Data
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("SetTrack2DiscretionaryData");

			Track2 track2 = new Track2(i_track2Data);
			track2.setDiscretionaryData(i_discretionaryData);
			o_track2 = track2.getTrack2();
		}
	}
	
	/**
	 * Parses Track 1, replaces its service code and returns the rebuilt track. The code's length
	 * is not checked.
	 */
	public class SetTrack1ServiceCode implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Modify Track 1 Service Code";
		
		public String i_track1Data;
		public String i_ServiceCode;
		public String o_track1;
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("SetTrack2ServiceCode");

			Track1 track1 = new Track1(i_track1Data);
			// Updates both the field and the stored text; getTrack1 uses the field.
			track1.setServiceCode(i_ServiceCode);
			o_track1 = track1.getTrack1();
		}
	}
	
	/**
	 * Parses Track 2, replaces its service code and returns the track rebuilt from fields.
	 */
	public class SetTrack2ServiceCode implements IDataFunction{
		public static final String version="1.0.0";
		public static final String description="Modify Track 2 Service Code";
		
		public String i_track2Data;
		public String i_ServiceCode;
		public String o_track2;
		
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("SetTrack2ServiceCode");

			Track2 track2 = new Track2(i_track2Data);
			track2.setServiceCode(i_ServiceCode);
			o_track2 = track2.getTrack2();
		}
	}


	/**
	 * Parses Track 1 and passes its PAN, expiry date and service code, with the master key, to
	 * CvvCvcHelper.genCVC, whose result becomes o_cvv. Track parse errors are already
	 * DataCollectionExceptions and pass straight out, while CvvCvcException is wrapped with only
	 * its message.
	 */
	public class GenerateCVV implements IDataFunction{
		public static final String version="1.0";
		public static final String description="Generate CVV";

		public String i_track1Data=null;
		public SCIKey i_cvvMasterKey;

		public String o_cvv=null;
 
		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("GenerateCVV");
			
			try{
				Track1 track1 = new Track1(i_track1Data);
				CvvCvcHelper cvvCvcHelper = CvvCvcHelper.instance();
				o_cvv = cvvCvcHelper.genCVC(track1.pan, track1.expiryDate, track1.serviceCode, i_cvvMasterKey);
			}catch (CvvCvcException e){
				throw new DataCollectionException("Error on CVV/CC generation: " + e.getMessage());
			}
		}
	}


	/**
	 * Loads named byte values into a data store, then asks EMVBuilderHelper to build SDA bytes
	 * from i_sdaDataList, using VSDC element definitions for VISA and EMV definitions otherwise.
	 * The k-th name in i_inputDataList is bound to i_value_k, so the two must be kept in the same
	 * order.
	 */
	public class GenerateSDAData implements IDataFunction{
		public static final String version="1.0";
		public static final String description="Generate SDA Data";

		/**
		 * Comma list of element names; a name is read only when commas enclose it on both sides
		 * (see the parsing loop).
		 */
		public String i_inputDataList=null;
		public String i_sdaDataList=null;

		public byte[] i_value_1 = null;
		public byte[] i_value_2 = null;
		public byte[] i_value_3 = null;
		public byte[] i_value_4 = null;
		public byte[] i_value_5 = null;
		public byte[] i_value_6 = null;
		public byte[] i_value_7 = null;
		public byte[] i_value_8 = null;
		public byte[] i_value_9 = null;
		public byte[] i_value_10 = null;
		public byte[] i_value_11 = null;
		public byte[] i_value_12 = null;
		public byte[] i_value_13 = null;
		public byte[] i_value_14 = null;
		public byte[] i_value_15 = null;
		public byte[] i_value_16 = null;
		public byte[] i_value_17 = null;
		public byte[] i_value_18 = null;
		public byte[] i_value_19 = null;
		public byte[] i_value_20 = null;

		/**
		 * The scheme e.g. VISA or MasterCard
		 */
		public String i_scheme=null;

		public byte[] o_sdaData = null;

		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("Enter GenerateSDAData");

			// copy all the incoming data to local byte array
			byte[][] values = new byte[20][];
			// The array lets the parsing loop hand out values by counter instead of by field name.
			values[0] = i_value_1;
			values[1] = i_value_2;
			values[2] = i_value_3;
			values[3] = i_value_4;
			values[4] = i_value_5;
			values[5] = i_value_6;
			values[6] = i_value_7;
			values[7] = i_value_8;
			values[8] = i_value_9;
			values[9] = i_value_10;
			values[10] = i_value_11;
			values[11] = i_value_12;
			values[12] = i_value_13;
			values[13] = i_value_14;
			values[14] = i_value_15;
			values[15] = i_value_16;
			values[16] = i_value_17;
			values[17] = i_value_18;
			values[18] = i_value_19;
			values[19] = i_value_20;

			// create a datastore for the EMVBuilderHelper
			SimpleTransDataStore inputDataStore = new SimpleTransDataStore();

			int i = 0;
			int j = 0;
			// A name is read only when it lies between two commas: ",A,B," binds A to values[0]
			// and B to values[1] and then stops at the last comma. "A,B" binds nothing, because
			// its first comma is also its last. Up to 20 names can be bound.
			while(i_inputDataList.indexOf(",", i)!= i_inputDataList.lastIndexOf(",")) {
				// store each named value from the list in the datastore
				i = i_inputDataList.indexOf(",", i) + 1;
				String elementName = i_inputDataList.substring(i, i_inputDataList.indexOf(",", i));
				// j increases once per name, so names and values pair by position; a name with no
				// matching input gets a null value.
				SimpleDataStoreElement sdse = new SimpleDataStoreElement(elementName, values[j++]);
				inputDataStore.addElement(sdse);
				if (logger.isDebugEnabled())
					logger.debug("Element " + sdse.getName() + " : " + ByteArrayUtilities.stringify_nospaces((byte[])sdse.getValue()));
			}

			EMVBuilderHelper helper = new EMVBuilderHelper();

			try{
				// The scheme is compared without regard to case, and any value other than "VISA"
				// uses the EMV element definitions.
				if(i_scheme.compareToIgnoreCase("VISA") == 0)
				{
					VSDCDataElements vsdcData = new VSDCDataElements();
					helper.initialiseHelper(inputDataStore, vsdcData.getHashMap(), vsdcData.getDataItemNameList());
				}
				else{
					// default to EMV
					EMVDataElements emvData = new EMVDataElements();
					helper.initialiseHelper(inputDataStore, emvData.getHashMap(), emvData.getDataItemNameList());
				}

				logger.debug("Get Data From List");
				o_sdaData = helper.getDataFromList(i_sdaDataList, false);
			}catch (BuildEngineException e){
				throw new DataCollectionException(e.getMessage(), e);
			}
			logger.debug("Exit GenerateSDAData");
		}
	}

	/**
	 * Parses a Track 1 string of the form '%', format code, PAN, '^', name, '^', 4-character
	 * expiry, 3-character service code, discretionary data, '?'. It keeps both the parsed fields
	 * and the original text; some methods read the fields and others the text, so setters must
	 * keep the two in step.
	 */
	private class Track1 {
	    /**
	     * Original Track 1 text, spliced by setServiceCode and read by getServiceCode.
	     */
	    String track1Data; // original track 1 data as a String
	    String formatCode;
	    String cardHolderName;
	    String expiryDate;
	    String serviceCode;
	    String discretionaryData; // Content of discretionary data
	    String pan; // Primary Account Number
	    /**
	     * Offsets into track1Data, fixed at parse time.
	     */
	    int discretionaryDataIndex; // start index of discretionary data
	    int scOffset; // offset where Service Code can be found
	    
	    Track1(String trackData) throws DataCollectionException
	    {
	      // check for minimum length
	      if (trackData.length() < 42) {
	          throw new DataCollectionException("Track 1 Data too short (less than 42 characters long)");          
	      }         
	      this.track1Data = trackData;
	      
	      // check sentinels
	      if (!trackData.startsWith(TRACK1_START)) {
	    	  throw new DataCollectionException("Track 1 data malformed: Wrong Start Sentinel");
	      }
	      if (!trackData.endsWith(TRACK_END)) {
	       	  throw new DataCollectionException("Track 1 data malformed: Wrong End Sentinel");
	      }
	      	         
	      // Find Format code
	      this.formatCode = track1Data.substring(1, 2);         
	      
	      // Find Primary Account Number
		  int firstDeliminator = trackData.indexOf(TRACK1_DELIMETER);
          // The PAN runs from index 2 up to the first '^', e.g. indexes 2 to 17 for a 16-digit
          // PAN.
          this.pan = track1Data.substring(2, firstDeliminator);

	      if (logger.isDebugEnabled()){
	         	logger.debug("Track1 PAN " + pan);
	      }         
	      // Card Holder Name
	      int chdStartOffset = firstDeliminator+1;
	      // idx holds the position of the second '^', which ends the name.
	      int idx = trackData.indexOf(TRACK1_DELIMETER, chdStartOffset);
	      this.cardHolderName = trackData.substring(chdStartOffset, idx);
	      if (logger.isDebugEnabled()) {
	      	  logger.debug("cardHolderName = "+ cardHolderName);
	      }

	      // Expiry Date        
	      this.expiryDate = trackData.substring(idx+1, idx+1+4);
	      if (logger.isDebugEnabled()) {
	          logger.debug("expiryDate = "+ expiryDate);
	      }    
	    
	      // Service Code
	      idx+=4+1; 
	      this.scOffset =   idx;     
	      this.serviceCode = trackData.substring(scOffset, scOffset+3);
	      if (logger.isDebugEnabled()) {
	          logger.debug("serviceCode = "+ serviceCode);
	      }
	      idx+=3;
	      
		  this.discretionaryDataIndex = idx;
          // The discretionary data runs from after the service code to just before the closing
          // '?', so in the example it starts at 38.
          this.discretionaryData = trackData.substring(discretionaryDataIndex, trackData.length() - 1);
          if (logger.isDebugEnabled()) {
              logger.debug("discretionaryData = "+ discretionaryData);
          }
	    }

	
		/**
		 * Replaces exactly three characters at scOffset, so a code of another length changes where
		 * the following text sits in track1Data.
		 */
		void setServiceCode(String serviceCode) {
	    	this.serviceCode = serviceCode;
	    	this.track1Data = track1Data.substring(0, scOffset) + serviceCode + track1Data.substring(scOffset + 3);
	    }
		
	    /**
	     * Reads the code from the stored text, so it reflects setServiceCode. "101" becomes
	     * "0101", which is 0x01 0x01.
	     */
	    byte[] getServiceCode() {
			String emvServiceCode = "0";
			emvServiceCode = emvServiceCode.concat(track1Data.substring(scOffset, scOffset + 3));
			return ByteArrayUtilities.byteify_nospaces(emvServiceCode);
	    }

	    /**
	     * Only the field is changed, so getTrack1 reflects the new data while track1Data keeps the
	     * old.
	     */
	    void setDiscretionaryData(String discretionaryData) {
	    	this.discretionaryData = discretionaryData;
	    }
	    
		/**
		 * Character bytes of the discretionary field in the platform charset.
		 */
		byte[] track1DataToEmvEquivalent(){
	      return discretionaryData.getBytes();
		}
		
	      public String getCardHolderName(){
	    	  return cardHolderName;
	      }
	  
	      public String getFormatCode(){
	      	  if (formatCode.compareTo("B")!=0){
	    		  logger.warn("Format Code should be B but is " + formatCode);
	    	  }
	          return formatCode;
	      }
	     
	      public String getPanAsString(){
	      	  return pan;
	      }
	      
	     /**
	      * Built from the fields rather than from track1Data, so a service code and discretionary
	      * data set earlier both appear.
	      */
	     public String getTrack1(){
	    	  StringBuffer sb = new StringBuffer(TRACK1_START);
	          sb.append(formatCode)
	            .append(pan)
	            .append(TRACK1_DELIMETER).append(cardHolderName).append(TRACK1_DELIMETER)
	            .append(expiryDate).append(serviceCode).append(discretionaryData).append(TRACK_END);
	          if (logger.isDebugEnabled()){
	          	logger.debug("Track 1 = " + sb.toString());
	          }
	          return sb.toString();
	     }
	}
	
	/**
	 * Parses a Track 2 string of the form ';', PAN, '=', 4-digit expiry, 3-digit service code,
	 * discretionary data, '?'. The no-argument track2DataToEmvEquivalent rewrites track2Data, so
	 * methods that read the stored text must be called before it.
	 */
	private class Track2 {
    
	    String track2Data; // original track 2 data
	    String pan; // Primary Account Number
	    String expiryDate;
	    String serviceCode; // Service code as appearing on the Track2, e.g. 101
	    String discretionaryData;
	    /**
	     * Offsets into track2Data, fixed at parse time.
	     */
	    int discretionaryDataIndex = 0;
	    int scOffset; // offset where Service Code can be found

	    public Track2(String trackData) throws DataCollectionException
	    {

	      // Check Sentinels
	      if (!trackData.startsWith(";")) {
	    	  throw new DataCollectionException("Track 2 data malformed: Wrong Start Sentinel");          
	      }
	      if (!trackData.endsWith("?")) {
		      throw new DataCollectionException("Track 2 data malformed: Wrong End Sentinel");	          
	      }
	       
	      track2Data = trackData;
	             
	      // Find Primary Account Number    
		  int firstDeliminator = trackData.indexOf('=');
	      // The PAN runs from after ';' up to the first '='.
	      pan = track2Data.substring(1, firstDeliminator);
	
	      if (logger.isDebugEnabled()){
	           logger.debug("Track1 PAN " + pan);
	      }

	      // Expiry Date
	      int idx = firstDeliminator;
	      // The expiry date is the four digits after '='.
	      this.expiryDate = trackData.substring(idx+1, idx+1+4);
	      if (logger.isDebugEnabled())
	          logger.debug ("expiryDate = "+ expiryDate);

	      // Service Code
	      idx+=4+1;
	      // For ";4111111111111111=25121010000012345?", '=' is at 17, so scOffset is 22 and the
	      // discretionary data starts at 25.
	      this.scOffset =   idx;     
	      this.serviceCode = trackData.substring(scOffset, scOffset+3);
	      if (logger.isDebugEnabled()){
	          logger.debug("serviceCode = "+ serviceCode);
	      }
	      
		  this.discretionaryDataIndex = idx+3;
	      // The discretionary data excludes the closing '?'.
	      this.discretionaryData = trackData.substring(discretionaryDataIndex, trackData.length() - 1);
	      if (logger.isDebugEnabled()) {
	      	logger.debug("discretionaryData = " + discretionaryData);
	      }
	    }
	
		/**
		 * Splices three characters at scOffset into track2Data and updates the field, so both
		 * rebuilt and packed outputs see the new code.
		 */
		void setServiceCode(String serviceCode) {
	  		this.serviceCode = serviceCode;
	  		this.track2Data = track2Data.substring(0, scOffset) + serviceCode + track2Data.substring(scOffset + 3);
	  	}
	
	  	byte[] getServiceCode() {
	  		String emvServiceCode = "0";
	  		emvServiceCode = emvServiceCode.concat(track2Data.substring(scOffset, scOffset + 3));
	  		return ByteArrayUtilities.byteify_nospaces(emvServiceCode);
	  	}

	  	/**
	  	 * Packs the stored text from the discretionary index up to before '?' as hex digits. It
	  	 * relies on track2Data still having its original layout.
	  	 */
	  	byte[] getTrack2Data() {
	  		return ByteArrayUtilities.byteify_nospaces(track2Data.substring(discretionaryDataIndex, track2Data.length() - 1));
	  	}

	  	/**
	  	 * Rebuilt from fields, so setDiscretionaryData and setServiceCode both show here.
	  	 */
	  	public String getTrack2(){
		 	StringBuffer sb = new StringBuffer(";");
		    sb.append(pan)
		      .append('=')
		      .append(expiryDate)
		      .append(serviceCode)
		      .append(discretionaryData)
		      .append("?");
		    if (logger.isDebugEnabled()){
		    	logger.debug("Track 2 = " + sb.toString());
			}
			return sb.toString();
	    }
	
	  	/**
	  	 * Builds EMV Track 2 equivalent data: '=' becomes the separator nibble 'd', the sentinels
	  	 * are removed, an odd length gains an 'f', and the digits are packed.
	  	 * ";4111111111111111=2512101000?" becomes "4111111111111111d2512101000", is padded to 28
	  	 * digits and becomes 14 bytes.
	  	 */
	  	public byte[] track2DataToEmvEquivalent(){
		    if (logger.isDebugEnabled()) {
	    	  logger.debug("track2DataToEmvEquivalent(): Track2" + track2Data);
		    }
		    // This overwrites the stored track, so later getTrack2Data, getServiceCode or
		    // setServiceCode calls work on the shortened text with shifted offsets.
		    track2Data = track2Data.replace('=','d');
		    track2Data = track2Data.substring(1, track2Data.length() - 1);
	 	
		    if (track2Data.length() % 2 != 0) {
		    	track2Data = track2Data.concat("f");
		    }      
		    if (logger.isDebugEnabled()) {
		    	logger.debug("Equiv Track2" + track2Data );
		    }
	  		// The target holds one byte per two digits, and the packed bytes are copied into it.
	  		byte[] track2 = new byte[track2Data.length() / 2];
	  		byte[] trackData = ByteArrayUtilities.byteify_nospaces(track2Data);
	  		System.arraycopy(trackData, 0, track2, 0, trackData.length) ;
	  		return track2;
	  	}
      
      	/**
      	 * The parameter hides the field, so the stored track stays as it was. The input must carry
      	 * one leading and one trailing character to be dropped.
      	 */
      	public byte[] track2DataToEmvEquivalent(String track2Data){
	     
      		if (logger.isDebugEnabled()) {
      			logger.debug("Track2" + track2Data );
      		}
	    	track2Data = track2Data.replace('=','d');
	    	track2Data = track2Data.substring(1, track2Data.length() - 1);
	 	
	    	if (track2Data.length() % 2 != 0) {
			    track2Data = track2Data.concat("f");
			}      
			if (logger.isDebugEnabled()) { logger.debug("Equiv Track2" + track2Data );}
	  		byte[] track2 = new byte[track2Data.length() / 2];
	  		byte[] trackData = ByteArrayUtilities.byteify_nospaces(track2Data);
	  		System.arraycopy(trackData, 0, track2, 0, trackData.length) ;
	  		return track2;
      	}
    
	  	/**
	  	 * Only the field changes; getTrack2 shows it, and getTrack2Data still reads the original
	  	 * text.
	  	 */
	  	void setDiscretionaryData(String discretionaryData) {
	    	this.discretionaryData = discretionaryData;
		}
	}

	/**
	 * Binds named byte values to a data store the same way as GenerateSDAData, but with at most
	 * ten values, then builds an FCI select response from i_fciDataList with EMV element
	 * definitions.
	 */
	public class GenerateFCIData implements IDataFunction{
		public static final String version="1.0";
		public static final String description="Generate FCI Data";

		public String i_inputDataList=null;
		public String i_fciDataList=null;

		public byte[] i_value_1 = null;
		public byte[] i_value_2 = null;
		public byte[] i_value_3 = null;
		public byte[] i_value_4 = null;
		public byte[] i_value_5 = null;
		public byte[] i_value_6 = null;
		public byte[] i_value_7 = null;
		public byte[] i_value_8 = null;
		public byte[] i_value_9 = null;
		public byte[] i_value_10 = null;

		public byte[] o_fciData = null;

		public void execute(UnitOfWork uow)throws DataCollectionException{
			logger.trace("Enter GenerateFCIData");

			// copy all the incoming data to local byte array
			byte[][] values = new byte[10][];
			values[0] = i_value_1;
			values[1] = i_value_2;
			values[2] = i_value_3;
			values[3] = i_value_4;
			values[4] = i_value_5;
			values[5] = i_value_6;
			values[6] = i_value_7;
			values[7] = i_value_8;
			values[8] = i_value_9;
			values[9] = i_value_10;

			// create a datastore for the EMVBuilderHelper
			SimpleTransDataStore inputDataStore = new SimpleTransDataStore();

			int i = 0;
			int j = 0;
			// The same comma pairing as in GenerateSDAData: ",A,B," binds A and B to the first two
			// values.
			while(i_inputDataList.indexOf(",", i)!= i_inputDataList.lastIndexOf(",")) {
				// store each named value from the list in the datastore
				i = i_inputDataList.indexOf(",", i) + 1;
				String elementName = i_inputDataList.substring(i, i_inputDataList.indexOf(",", i));
				SimpleDataStoreElement sdse = new SimpleDataStoreElement(elementName, values[j++]);
				inputDataStore.addElement(sdse);
				if (logger.isDebugEnabled())
					logger.debug("Element " + sdse.getName() + " : " + ByteArrayUtilities.stringify_nospaces((byte[])sdse.getValue()));
			}

			try{
				o_fciData = createSelectResponseBytes(i_fciDataList, inputDataStore);
			} catch (BuildEngineException e) {
				throw new DataCollectionException(e.getMessage(), e);
			}
			logger.trace("Exit GenerateFCIData");
		}

		/**
		 * Wraps the listed data in FCI templates, depending on the first name, which is read after
		 * the leading character. With an FCI Template first, raw stored values are appended until
		 * the proprietary template name, whose remainder is built by the helper and wrapped in A5.
		 * Everything is then wrapped in 6F. With the proprietary template first, only the A5
		 * wrapper is used. Otherwise the helper builds the whole list.
		 */
		private byte[] createSelectResponseBytes(String dataList, SimpleTransDataStore inputDataStore) throws BuildEngineException {
			int i = 1;
			byte[] tempBytes = new byte[0];
			byte[] fciPropTemplate = new byte[2];
			byte[] fciTemplate = new byte[2];
			// 6F is the EMV FCI Template tag and A5 the FCI Proprietary Template tag; the second
			// byte of each holds a one-byte length.
			fciTemplate[0] = (byte)0x6F;
			fciPropTemplate[0] = (byte)0xA5;
			byte[] value2 = null;
			byte[] value = null;
			byte[] response = null;

			EMVBuilderHelper helper = new EMVBuilderHelper();
			EMVDataElements emvData = new EMVDataElements();
			helper.initialiseHelper(inputDataStore, emvData.getHashMap(), emvData.getDataItemNameList());

			logger.trace("Get Data From List");
			// check the first record to see if it is FCI Template or FCI Proprietary Template
			String dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
			if (dataToFetch.startsWith("tag.emv.FCI Template")) {
				while (dataList.indexOf(",", i)!= dataList.lastIndexOf(",")) {
					// fetch the data object based on the data object name
					i = dataList.indexOf(",", i) + 1;
					dataToFetch = dataList.substring(i, dataList.indexOf(",", i));
					if (dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) {
						// Every name from the proprietary template onward goes to the helper, and
						// the loop ends.
						value2 = helper.getDataFromList(dataList.substring(i), false);
						// For example, a 20-byte body gives A5 14 followed by those 20 bytes.
						fciPropTemplate[1] = (byte)value2.length; // set the FCI Proprietary Template length value
						fciPropTemplate = com.evvalio.pma.utils.ByteArrayUtilities.addByteArrays(fciPropTemplate, value2);
						tempBytes = com.evvalio.pma.utils.ByteArrayUtilities.addByteArrays(tempBytes, fciPropTemplate);
						break;
					} else {
						// Names before the proprietary template must be input names bound above,
						// since their raw stored bytes are appended as they are.
						value = (byte[]) inputDataStore.getElement(dataToFetch).getValue();
						tempBytes = com.evvalio.pma.utils.ByteArrayUtilities.addByteArrays(tempBytes, value);
					}
				}
				// For example, 24 bytes of content give 6F 18 followed by them.
				fciTemplate[1] = (byte)tempBytes.length; // set the FCI Template length
				response = ByteArrayUtilities.addByteArrays(fciTemplate, tempBytes);
			} else if (dataToFetch.startsWith("tag.emv.FCI Proprietary Template")) {
				// The list without its leading character goes to the helper.
				value2 = helper.getDataFromList(dataList.substring(1), false);
				if (logger.isDebugEnabled()) {logger.debug("Value2: " + ByteArrayUtilities.stringify_nospaces(value2));}
				fciPropTemplate[1] = (byte)value2.length; // set the FCI Proprietary Template length value
				response = ByteArrayUtilities.addByteArrays(fciPropTemplate, value2);
			} else {
				// With neither template first, the list is passed through whole.
				response = helper.getDataFromList(dataList, false);
			}

			return response;
		}
	}


	/**
	 * Generate input data string by using input object data value and type
	 */
	private String getInputDataValue(int index, String inputDataType, Object inputDataValue) throws DataCollectionException {
		// Returns even-length hex text for the types byteArray and hex, hex of the text for
		// string, and String.valueOf of the value for any other type. For example, the bytes
		// {0x9F, 0x02} under byteArray give "9F02", and "AB" under string gives "4142". The index
		// appears only in error messages.
		String strDataValue = null;
		if ("byteArray".equalsIgnoreCase(inputDataType)){
			String byteInString = "";
			if (inputDataValue instanceof byte[]){
				byteInString = ByteArrayUtilities.stringify_nospaces((byte[]) inputDataValue);
			}
			else{
				// Non-array values under byteArray are taken as already-hex text and checked for
				// even length like a byte array's hex.
				byteInString = String.valueOf(inputDataValue); 
			}
			
			if (0 != byteInString.length() % 2)
				throw new DataCollectionException("Input byte data iValue_" + index + " must consist of an even number of digits");
			strDataValue = byteInString;
		}
		else if ("string".equalsIgnoreCase(inputDataType)){
			strDataValue = ByteArrayUtilities.convertStringToHex(String.valueOf(inputDataValue));
		}
		else if ("hex".equalsIgnoreCase(inputDataType)){
			String hexString = String.valueOf(inputDataValue);
			if (0 != hexString.length() % 2)
				throw new DataCollectionException("Input hex data iValue_" + index + " must consist of an even number of digits");

			strDataValue = hexString;
		}
		else{
			// An empty or unknown type leaves the value as its String.valueOf form.
			logger.debug("iValue_" + index + " has undefined data type and the value will be passed through");
			strDataValue = String.valueOf(inputDataValue);
		}
		
		return strDataValue;
	}

	/**
	 * Generate output data by using input string data value, type and tag data
	 */
	private Object getOutputDataValue(int index, String outputDataType, String inputDataValue, String outputDataTag) throws DataCollectionException {
		// Shapes hex text for output: byteArray gives bytes of tag + DER length + value, string
		// gives the text the hex encodes with no tag, and hex or any other type gives tag + length
		// + value as text. With tag "9F02" and value "0100", hex output is "9F02020100".
		Object objDataValue = null;
		
		// tag length, for data in hex format only
		String myTagLength = "";
		// The tag and length are added only when the value has at least one full byte; a
		// one-character or empty value never gets a tag.
		if (inputDataValue != null && inputDataValue.length()/2 > 0) {
			String myLength = ByteArrayUtilities.getDERLength(inputDataValue.length()/2);
			if (outputDataTag == null || outputDataTag.trim().length()<=0) {}
			else {
				// An odd-length tag is rejected even for string output, which drops the tag.
				if (outputDataTag.trim().length() % 2 != 0) throw new DataCollectionException("Tag " + index + " data must consist of an even number of digits");
				myTagLength = outputDataTag.trim().concat(myLength);
			}
		}

		if ("byteArray".equalsIgnoreCase(outputDataType)){
			objDataValue = ByteArrayUtilities.byteify(myTagLength.concat(inputDataValue));
		}
		else if ("string".equalsIgnoreCase(outputDataType)){
			objDataValue = ByteArrayUtilities.convertHexToString(inputDataValue);
		}
		else if ("hex".equalsIgnoreCase(outputDataType)){
			objDataValue = myTagLength.concat(inputDataValue);
		} else {
			objDataValue = myTagLength.concat(inputDataValue);
		}
		return objDataValue;
	}

	
	/**
	 * Convert a comma separated data string to a String array
	 */
	private String[] getSplittedValue(String valueList, int expectedValueCount, boolean is2Validate) throws DataCollectionException {
		// Splits a comma list into entries. When is2Validate is set, a null or blank list throws;
		// otherwise null gives an empty array. String.split drops trailing empty entries, so
		// "hex,string," gives two entries and later slots fall back to "".
		if (is2Validate && (valueList == null || valueList.trim().length()==0)) 
			throw new DataCollectionException("Data type list is null or empty");

		// an optional list that is not supplied yields no values
		if (valueList == null)
			return new String[0];

		// Trimming removes spaces only around the whole list; spaces around single entries stay
		// and then fail the type comparisons.
		String valueList2beSplitted = valueList.trim();
		
		// if starts with a comma, skip the leading empty value
		int firstIndex = valueList2beSplitted.indexOf(",");
		String[] splittedValues;
		// A leading comma is dropped, so ",hex,string" and "hex,string" give the same two entries,
		// while "hex,,string" keeps an empty middle entry.
		if (firstIndex == 0) {
			splittedValues = valueList2beSplitted.substring(1).split(",");
		}
		else {
			splittedValues = valueList2beSplitted.split(",");
		}
		
		return splittedValues;
	}
	

	/**
	 * Holds one slot's 1-based index, its input value and the output that GetMultipleBuildData
	 * stores back.
	 */
	private class AppBuildObject{
		private int index;
		private Object iValue;
		private Object oValue;
		private String iRule;
		private String oRule;
		
		public AppBuildObject(){}

		public AppBuildObject(int i, Object v){
			index = i;
			iValue = v;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public Object getiValue() {
			return iValue;
		}
		public void setiValue(Object iValue) {
			this.iValue = iValue;
		}
		public Object getoValue() {
			return oValue;
		}
		public void setoValue(Object oValue) {
			this.oValue = oValue;
		}
		@Override
		public String toString() {
			return "{index:" + index + ", iValue:" + iValue + ", oValue:" + oValue + "}";
		}
	}
}
