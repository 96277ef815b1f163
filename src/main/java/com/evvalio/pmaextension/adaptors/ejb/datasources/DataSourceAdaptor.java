/*
 * Abstract base for data source adaptors. Subclasses supply the source name, the names of the data
 * functions they support and the collect step. The base class adds protected helpers that move
 * values between data stores. getInputParams and getOutputParams each build a new SimpleDataStore
 * holding only the elements whose names match the data function's formal input or output
 * parameters.
 */
package com.evvalio.pmaextension.adaptors.ejb.datasources;

import com.evvalio.pma.configbeans.DataFunctionBean;
import com.evvalio.pma.configbeans.FormalParameterBean;
import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataFunction;
import com.evvalio.pma.datasource.DataSource;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pma.datasource.DataSourceModeException;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import java.util.Iterator;

/**
 * Base class for data source adaptors. Subclasses implement the abstract methods;
 * helpers for combining data stores and mapping formal parameters are provided.
 */
public abstract class DataSourceAdaptor implements DataSource {

	public DataSourceAdaptor() throws DataSourceConfigurationException {
	}

	/**
	 * Returns the name of this DataSourceAdaptor.
	 */
	public abstract String getDataSourceName();

	/**
	 * Returns an Iterator over Strings, each String being the name of a data
	 * function implemented by this adaptor.
	 */
	public abstract Iterator getSupportedDataFunctions();


	/**
	 * Collects data from a Data Source.
	 *
	 */
	public abstract void collect(WorkflowContext workflowContext,
								 DataFunction datafunction,
								 SimpleDataStore datafromdatagathering,
								 DataFunctionInvocation datafunctioninvocation
								 )
							     throws DataSourceModeException,
								        DataCollectionException;

	protected String getTraceHeader() {
		return (" DATASOURCE ADAPTOR : ");
	}

	/**
	 * Adds every element of ds_b to ds_a and returns ds_a itself, so the first argument is changed
	 * in place rather than copied. Any handling of repeated names is left to DataStore.addElement.
	 */
	protected DataStore addDataStores(DataStore ds_a, DataStore ds_b) {
		Iterator ds_b_iter = ds_b.getElements();
		while (ds_b_iter.hasNext()) {
			DataStoreElement element = (DataStoreElement) ds_b_iter.next();
			ds_a.addElement(element);
		}
		return ds_a;
	}

	/**
	 * Copies each value under its formal parameter name into a fresh store. Names missing from bom
	 * are skipped silently rather than raising an error: inputs "a" and "b" with bom holding only
	 * "a" give a result of one element. An element in bom that is not a SimpleDataStoreElement
	 * fails the cast with ClassCastException.
	 */
	protected DataStore getInputParams(DataFunctionBean datafnctbean, DataStore bom) throws Exception {
		SimpleDataStore result = new SimpleDataStore();
		SimpleDataStoreElement dse = null;
		FormalParameterBean[] formalinputparams = datafnctbean.getInputs();
		for (int i = 0; i < formalinputparams.length; i++) {
			dse = (SimpleDataStoreElement) bom.getElement(formalinputparams[i].getName());

			if (dse != null)
				result.addElement(new SimpleDataStoreElement(formalinputparams[i].getName(), dse.getValue()));
		}
		return result;
	}

	/**
	 * Mirrors getInputParams, but reads the function's outputs from outputdatastore; the local
	 * named bom is only the returned store.
	 */
	protected DataStore getOutputParams(DataFunctionBean datafnctbean, DataStore outputdatastore) throws Exception {
		SimpleDataStore bom = new SimpleDataStore();
		SimpleDataStoreElement dse = null;
		FormalParameterBean[] formaloutputparams = datafnctbean.getOutputs();
		for (int i = 0; i < formaloutputparams.length; i++) {
			dse = (SimpleDataStoreElement) outputdatastore.getElement(formaloutputparams[i].getName());
			if (dse != null)
				bom.addElement(new SimpleDataStoreElement(formaloutputparams[i].getName(), dse.getValue()));
		}
		return bom;
	}

}
