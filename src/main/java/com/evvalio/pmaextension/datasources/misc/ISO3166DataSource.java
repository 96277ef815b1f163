/*
 * Exposes country-code conversions as data functions: each inner class reads its public i_ input
 * field, passes it to the matching lookup on the object returned by ISO3166.getInstance(), and
 * stores the answer in its o_ output field. Any exception from a lookup is rethrown as a
 * DataCollectionException carrying only its message. The three functions share no state apart from
 * that lookup object, and main only checks that the data source can be constructed.
 */
package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pmaextension.utility.ISO3166;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

public class ISO3166DataSource extends BasicDataSource
{
    /** Constructor for extensions */
	public ISO3166DataSource(String dsName) throws DataSourceConfigurationException {
		super(dsName);
	}


    /**
     * The output is the byte array returned by get3CharacterAlpha, while get3CharacterAlphaStr
     * below calls a String-returning lookup with the same kind of input field.
     */
    public class get3CharacterAlpha implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Convert a numeric ISO3166 code on a byte array alpha code";
        public String i_numericCode;
        public byte[]  o_alphaCode;

        public void execute(UnitOfWork uow) throws DataCollectionException
        {
        	try
        	{
        		o_alphaCode = ISO3166.getInstance().get3CharacterAlpha(i_numericCode);
        	}
        	catch(Exception e)
        	{
        		// Only the message text is passed on; the original exception is not attached as a
        		// cause, so its type and stack trace are lost here.
        		throw new DataCollectionException(e.getMessage());
        	}
        	
        }
    }
    
    public class get3CharacterAlphaStr implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Convert a numeric ISO3166 code on a string alpha code";
        public String i_numericCode;
        public String  o_alphaCode;

        public void execute(UnitOfWork uow) throws DataCollectionException
        {
        	try
        	{
        		o_alphaCode = ISO3166.getInstance().get3CharacterAlphaStr(i_numericCode);
        	}
        	catch(Exception e)
        	{
        		throw new DataCollectionException(e.getMessage());
        	}
        	
        }
    }
    
    public class get3DigitNumeric implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Convert a string ISO3166 code on a byte array numeric code";
        public String i_alphaCode;
        public byte[]  o_numericCode;

        public void execute(UnitOfWork uow) throws DataCollectionException
        {
        	try
        	{
        		o_numericCode = ISO3166.getInstance().get3DigitNumeric(i_alphaCode);
        	}
        	catch(Exception e)
        	{
        		throw new DataCollectionException(e.getMessage());
        	}
        }
    }
    /**
     * Creates the data source once, tracing any configuration error.
     * @param args not used
     */
    public static void main(String args[])
    {
        try
        {
            // The instance is discarded, so running this only shows whether the constructor throws
            // for this name.
            new ISO3166DataSource("ISO3166DataSource");
        }
        catch (DataSourceConfigurationException xDSCE)
        {
            Message.trace ("Error creating ISO3166DataSource: " + xDSCE);
        }
    }
}
