package com.evvalio.pmaextension.ejb.datasources;

import com.evvalio.pma.configbeans.DataFunctionBean;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceModeException;
import com.evvalio.pma.datastorage.SimpleDataStore;

import java.rmi.RemoteException;

/**
 * Interface for the Business methods of a PA datasource instance
 *
 *
 */
public interface EJBDataSourceBusiness  {

	/**
	 * @return <code>true</code> if the data source will execute its collect
	 *         method in an asynchronous way, <code>false</code> if the
	 *         execution will be synchronous
	 */
	public boolean isAsynchronous() throws RemoteException;

	/**
	 * @return the name of the Data Source Ejb Bean
	 */
	public String getDataSourceName() throws RemoteException;

	/**
	 * Execute the data collection
	 * 
	 * @param dataFunction
	 *            The DataFunctionBean for which to execute the function
	 * @param input
	 *            The Simple Data Store from which the data source can find the
	 *            inputs required for the data collection operations
	 * @param output
	 *            The Simple Data Store in which the data source must place the
	 *            outputs of the data collection operation. It is expected that
	 *            the RootTag of the output store will be of the form
	 *            &lt;dsvalues&gt;&lt;dsvalue char=<i>OUTPUT_CHARACTERISTIC_NAME</i>
	 *            startValue=<i>OUTPUT_START_VALUE</i> endValue=
	 *            <i>OUTPUT_END_VALUE</i>/&gt;&lt;dsvalue
	 *            char=<i>OUTPUT_CHARACTERISTIC_NAME</i>
	 *            startValue=<i>OUTPUT_START_VALUE</i> endValue=
	 *            <i>OUTPUT_END_VALUE</i>/&gt;&lt;/dsvalues&gt; where
	 *            <i>OUTPUT_CHARACTERISTIC_NAME</i> is the name of the entity
	 *            for which the previous data function step generations is to be
	 *            applied onto.
	 * @param dataPassword
	 *            Contains the data password currently in use
	 */
	public void collect(DataFunctionBean dataFunction, SimpleDataStore input,
			SimpleDataStore output, String dataPassword)
			throws DataSourceModeException, DataCollectionException,
			RemoteException;
}
