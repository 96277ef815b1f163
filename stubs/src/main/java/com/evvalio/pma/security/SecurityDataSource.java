package com.evvalio.pma.security;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;

import java.io.ByteArrayOutputStream;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's base of security data sources: data functions that take their keys and secure
 * values from the security data sets the host hands them.
 */
public abstract class SecurityDataSource extends BasicDataSource {

    public SecurityDataSource(String name) throws DataSourceConfigurationException {
        super(name);
    }

    /**
     * A data function on security data: execute takes the current data set of the first group getSetLists gives
     * that has one, and calls extractSecurityData once with it, or with null when there is none.
     */
    public abstract static class SecurityDataFunction implements BasicDataSource.IDataFunction {

        protected SecurityDataFunction(SecurityDataSource dataSource) {
        }

        public void execute(UnitOfWork uow) throws DataCollectionException {
            SecurityDataSet dataSet = null;
            for (SecurityDataSetGroup group : getSetLists()) {
                if (group != null && group.getCurrentSecurityDataSet() != null) {
                    dataSet = group.getCurrentSecurityDataSet();
                    break;
                }
            }
            extractSecurityData(uow, dataSet);
        }

        protected abstract SecurityDataSetGroup[] getSetLists() throws DataCollectionException;

        protected abstract void extractSecurityData(UnitOfWork uow, SecurityDataSet dataSet) throws DataCollectionException;

        protected SCIKey extractKey(SecurityDataSet dataSet, String name) throws DataCollectionException {
            return element(dataSet, name, SCIKey.class);
        }

        protected MIEncryptedKey extractMIKey(SecurityDataSet dataSet, String name) throws DataCollectionException {
            return element(dataSet, name, MIEncryptedKey.class);
        }

        protected String extractString(SecurityDataSet dataSet, String name) throws DataCollectionException {
            return element(dataSet, name, String.class);
        }

        protected byte[] extractBytearray(SecurityDataSet dataSet, String name) throws DataCollectionException {
            return element(dataSet, name, byte[].class);
        }

        /** tag, BER length (81 xx from 128 bytes on), value. */
        protected byte[] setTLVData(byte[] value, byte[] tag) {
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            tlv.writeBytes(tag);
            if (value.length >= 256) {
                tlv.write(0x82);
                tlv.write(value.length >> 8);
            } else if (value.length >= 128) {
                tlv.write(0x81);
            }
            tlv.write(value.length);
            tlv.writeBytes(value);
            return tlv.toByteArray();
        }

        /** The element of the data set, null when the set or the element is absent. */
        private <T> T element(SecurityDataSet dataSet, String name, Class<T> type) throws DataCollectionException {
            Object value = dataSet == null ? null : dataSet.get(name);
            if (value != null && !type.isInstance(value)) {
                throw new DataCollectionException("security data element " + name + " is not a " + type.getSimpleName());
            }
            return type.cast(value);
        }
    }
}
