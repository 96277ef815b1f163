package com.evvalio.pma.datasource;

import com.evvalio.pma.datagathering.DataFunctionInvocation;
import com.evvalio.pma.datastorage.SimpleDataStore;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's base of data sources. Each public inner class that implements IDataFunction is a
 * data function of that name: collect creates it, sets its public i_ fields from the data store (element name = field
 * name without the prefix), runs execute in the current transaction, and puts its public o_ fields, named the same
 * way, into the invocation's output data. The transaction is committed when the function succeeds.
 */
public abstract class BasicDataSource implements DataSource {

    /** A data function of a data source. */
    public interface IDataFunction {
        void execute(UnitOfWork uow) throws DataCollectionException;
    }

    private final String dataSourceName;
    private final Map<String, Class<?>> dataFunctions = new TreeMap<String, Class<?>>();

    public BasicDataSource(String dataSourceName) throws DataSourceConfigurationException {
        this.dataSourceName = dataSourceName;
        for (Class<?> inner : getClass().getClasses()) {
            if (IDataFunction.class.isAssignableFrom(inner)) {
                dataFunctions.put(inner.getSimpleName(), inner);
            }
        }
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public Iterator getSupportedDataFunctions() {
        return dataFunctions.keySet().iterator();
    }

    public void collect(WorkflowContext workflowContext, DataFunction dataFunction, SimpleDataStore data,
                        DataFunctionInvocation invocation) throws DataSourceModeException, DataCollectionException {
        String name = dataFunction.getName();
        Class<?> functionClass = dataFunctions.get(name);
        if (functionClass == null) {
            throw new DataCollectionException(dataSourceName + " has no data function " + name);
        }
        try {
            IDataFunction function = (IDataFunction) functionClass.getConstructors()[0].newInstance(this);
            for (Field field : functionClass.getFields()) {
                DataStoreElement input = field.getName().startsWith("i_")
                        ? data.getElement(field.getName().substring(2)) : null;
                if (input != null) {
                    field.set(function, input.getValue());
                }
            }
            function.execute(SessionManagerTx.getUnitOfWork());
            for (Field field : functionClass.getFields()) {
                if (field.getName().startsWith("o_")) {
                    invocation.getOutputData().addElement(
                            new SimpleDataStoreElement(field.getName().substring(2), field.get(function)));
                }
            }
            SessionManagerTx.commit();
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DataCollectionException(name + ": " + e, e);
        } finally {
            SessionManagerTx.release();
        }
    }
}
