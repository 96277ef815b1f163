/*
 * Wraps the caller's data store in a fresh SimpleTransDataStore and makes it the build data. It
 * then loads an EMVBuilderHelper with the EMVDataElements map and name list. The inherited
 * four-argument buildPopulatedImage does the actual image building with that helper.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pmaextension.application.generic.GPBuilder;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class GPBuilderMChip extends GPBuilder {
    private static final Logger logger = Logger.getLogger(GPBuilderMChip.class);

    public GPBuilderMChip() throws BuildEngineException {
        super("GPBuilderMChip");
    }


    public void buildPopulatedImage(UnitOfWork uow,
                                    CardApplet cardApplet,
                                    ApplicationImage appImage,
                                    DataStore dataStore)
            throws BuildEngineException {
        logger.trace("Enter buildPopulatedImage()");
        SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
        inputDataStore.addDataStore(dataStore);
        setBuildData(inputDataStore);

        EMVBuilderHelper helper = new EMVBuilderHelper();
        EMVDataElements emvData = new EMVDataElements();

        // The helper reads from the same wrapper that was just set as build data, so the builder
        // and the helper see one view of the input.
        helper.initialiseHelper(inputDataStore,
                emvData.getHashMap(),
                emvData.getDataItemNameList());

        // The original dataStore, not the wrapper, is passed on together with the prepared helper.
        buildPopulatedImage(cardApplet, appImage, dataStore, helper);
        logger.trace("Exit buildPopulatedImage()");
    }
}
