package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Each public inner class that implements IDataFunction is one function of this data source, with
 * inputs in the i_ fields and results in the o_ fields.
 */
public class DataConversionDataSource extends BasicDataSource
{
	private static final Logger logger = Logger.getLogger(DataConversionDataSource.class);
	/** Constructor for extensions */
	public DataConversionDataSource(String dsName) throws DataSourceConfigurationException
	{
		super(dsName);
	}
	
	/**
	 * Takes a String with number of characters and converts it into a bytearray (no spaces) 
	 */
    public class byteifyNoSpaces implements IDataFunction
    {
		public static final String version = "1.0.0";
		public static final String description = "Makes a bytearray from a string value";
		
		// inputs
		/**
		 * input value 
		 */
		public String   i_stringValue;
		
		
		// outputs
		/**
		 * output value
		 */
		public byte[]   o_byteArrayValue;
		
    	
    	
    	/**
    	 * Takes a String and converts it into a byteArray (no spaces)
    	 */
		public void execute(UnitOfWork uow) throws DataCollectionException
		{		
			
			if (logger.isTraceEnabled())
			{
				logger.trace("Convert " + i_stringValue + " to bytesArray");
			}
			
			// An odd-length value gets a leading "0" so its length is even, e.g. "ABC" becomes
			// "0ABC". The padded value is written back into i_stringValue. A null input throws
			// NullPointerException here.
			if(i_stringValue.length()%2==1){
				i_stringValue =  "0".concat(i_stringValue);
				logger.trace("Add leading zero if required");
			}
			
			o_byteArrayValue = ByteArrayUtilities.byteify_nospaces(i_stringValue);
			
		}
    }
	
    
public class stringifyNoSpaces implements IDataFunction
    {
		public static final String version = "1.0.0";
		public static final String description = "Makes a string from a bytearray value";
		
		// inputs
		/**
		 * input value 
		 */
		public byte[]   i_bytearrayValue;
		
		
		// outputs
		/**
		 * output value
		 */
		public String   o_stringValue;
		
    	
    	
    	/**
    	 * Takes a byteArray and converts it into a String (no spaces)
    	 */
		public void execute(UnitOfWork uow) throws DataCollectionException
		{		
			
			
			// The bytes are converted as given, with no padding or null check in this method.
			o_stringValue = ByteArrayUtilities.stringify_nospaces(i_bytearrayValue);
			
		}
		
		
    }
    
	
	/**
	 * Takes a Date value and makes a string variable with YYMM
	 */
    public class dateToYyMy implements IDataFunction
    {
		public static final String version = "1.0.0";
		public static final String description = "Makes a string with YYMM out of a date object";
		
		// inputs
		public Date   i_date;
	
		// outputs
		public String   o_yymm;
		
    	
		public void execute(UnitOfWork uow) throws DataCollectionException
		{		
			
			// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
			// "yy" gives the last two digits of the year and "MM" the zero-padded month, so the
			// result is always four digits in the default time zone. A null i_date throws
			// NullPointerException.
			SimpleDateFormat formatter = new SimpleDateFormat("yyMM");
			o_yymm= formatter.format(i_date);
			
		}
	}
	
	
    
    /**
	 * Takes a Date value and makes a string variable with YYMM
     * and returns it in a byte array
	 */
    public class dateToYyMmAsBytes implements IDataFunction
    {
		public static final String version = "1.0.0";
		public static final String description = "Makes a string with YYMM out of a date object";
		
		// inputs
		public Date   i_date;
	
		// outputs
		public byte[]   o_yymm;
		
    	
		public void execute(UnitOfWork uow) throws DataCollectionException
		{	      			
			// The "yyMM" string always has four characters, so no leading-zero padding is needed
			// before byteifying.
			SimpleDateFormat formatter = new SimpleDateFormat("yyMM");
			o_yymm= ByteArrayUtilities.byteify_nospaces(formatter.format(i_date));
		}
	}

    
    /**
	 * Takes a Date value and formats it as a string
     * using the given SimpleDateFormat pattern
	 */
    public class dateToGivenFormat implements IDataFunction
    {
		public static final String version = "1.0.0";
		public static final String description = "Makes a byteArray with YYMM out of a date object";
		
		// inputs
		public Date   i_iDate;
		public String i_iFormat;
	
		// outputs
		public String   o_oDate;
		
    	
		public void execute(UnitOfWork uow) throws DataCollectionException
		{	      			
			if (logger.isTraceEnabled()) {
				logger.debug("dateToGivenFormatAsBytes");
				logger.debug("i_iDate: " + i_iDate.toString());
				logger.debug("i_iFormat: " + i_iFormat);
			}
			
			// The pattern comes from the input. An invalid pattern makes this constructor throw
			// IllegalArgumentException, which is not turned into a DataCollectionException.
			SimpleDateFormat formatter = new SimpleDateFormat(i_iFormat);
			String output = formatter.format(i_iDate);
			
			if (logger.isTraceEnabled()) {
				logger.debug("dateToGivenFormatAsBytes");
				logger.debug("o_oDate: " + output);
			}
			
			o_oDate= output;
		}
	}
}
