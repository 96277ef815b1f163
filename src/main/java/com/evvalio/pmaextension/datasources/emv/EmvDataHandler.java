/*
 * Builds the clear data block for EMV PIN encryption. The block is a 16-digit string made of four
 * zeros followed by twelve PAN digits, turned into bytes by byteify_nospaces.
 */
package com.evvalio.pmaextension.datasources.emv;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import org.eclipse.persistence.sessions.UnitOfWork;

public class EmvDataHandler extends BasicDataSource { 
	
	/**
	 * EmvDataHandler 
	 * 
	 * @param DataSourceName
	 * @throws DataSourceConfigurationException
	 */
	public EmvDataHandler( String DataSourceName ) throws DataSourceConfigurationException
	{ 
		super( DataSourceName ); 		
	}
	
	
	/**
	 * Inner class for generateEmvPinEncryptionClearData function code 
	 */
	public class generateEmvPinEncryptionClearData implements IDataFunction
	{
		public static final String version = "1.0";
		public static final String description = "Generate a clear data block for emv pin encryption";
		
		public String i_pan = null;
		public byte[] o_encrpytionClearData = null;
  
	    public void execute(UnitOfWork uow ) throws DataCollectionException
		{
	    	StringBuffer clearData = new StringBuffer();
		
			// Thirteen digits is the minimum, because twelve digits are taken from before the
			// final one.
			if (i_pan.length() < 13)
			{
				throw new DataCollectionException("Pan too short (less than 13 digits)");
			}
			else
			{	
				// leading zero padding
				clearData.append("0000");
				// rightmost 12 PAN digits, excluding the last digit
				clearData.append(i_pan.substring(i_pan.length()- 13,i_pan.length()-1));
				
				// For example, PAN 1234567890123456 drops its last digit 6 and keeps the twelve
				// before it, 456789012345, which gives 0000456789012345.
				o_encrpytionClearData = ByteArrayUtilities.byteify_nospaces(clearData.toString());
			}
		}
	}
}
