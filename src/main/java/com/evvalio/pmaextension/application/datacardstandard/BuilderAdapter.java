/*
 * Data source whose nested function object turns a package expiry date string into bytes: the
 * caller sets i_expiryDate, calls execute, then reads o_buildExpiryDate.
 */
package com.evvalio.pmaextension.application.datacardstandard;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Data source providing the application build data for the DataCard standard product.
 */
public class BuilderAdapter extends BasicDataSource {

    public BuilderAdapter(String sDataSourceName) throws DataSourceConfigurationException {
        super(sDataSourceName);
    }

    /**
     * Inner (non-static) class, so each instance needs an enclosing BuilderAdapter, created as
     * adapter.new generateDataCardStandardApplicationBuildData().
     */
    public class generateDataCardStandardApplicationBuildData implements IDataFunction {

        public static final String version = "1.0.0";
        public static final String description = "Generate application data for DataCard standard product";
        public String i_expiryDate;
        public byte[] o_buildExpiryDate;

        /**
         * Package expiry date.
         *
         * It has to be on YYMM format.
         */
        @Override
        public void execute(UnitOfWork uow) throws DataCollectionException {
            // Only values longer than four characters are rejected; shorter input such as "251"
            // passes unchanged to the conversion.
            if (i_expiryDate.length() > 4) {
                throw new DataCollectionException("Wrong Expiry Date. It has to be on YYMM format");
            }
            o_buildExpiryDate = ByteArrayUtilities.stringToByteArray(i_expiryDate);
        }

    }

}
