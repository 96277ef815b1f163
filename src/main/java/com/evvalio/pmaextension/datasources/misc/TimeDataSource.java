/*
 * Offers a single data function, getNow, whose execute stores in o_now a fresh Calendar for the
 * current moment in the default time zone and locale. main only constructs the data source and
 * traces a configuration error if the constructor throws.
 */
package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Calendar;

import org.eclipse.persistence.sessions.UnitOfWork;

public class TimeDataSource extends BasicDataSource
{
    /** Constructor for extensions */
	public TimeDataSource(String dsName) throws DataSourceConfigurationException {
		super(dsName);
	}


    public class getNow implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Generate a now Calendar time";
        public Calendar  o_now;

        public void execute(UnitOfWork uow) throws DataCollectionException
        {
          // A new Calendar is made on each call, so successive executions give distinct objects,
          // each holding the time of its own call.
          o_now = Calendar.getInstance();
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
            new TimeDataSource("TimeDataSource");
        }
        catch (DataSourceConfigurationException xDSCE)
        {
            Message.trace ("Error creating TimeDataSource: " + xDSCE);
        }
    }
}
