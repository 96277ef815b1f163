package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Reuses the MChip4Builder population flow but supplies an MChip4aHelper, so DGI handling is
 * decided by that helper.
 */
public class MChip4aBuilder 
					extends MChip4Builder
{
	private static final Logger logger = Logger.getLogger(MChip4aBuilder.class);   

        public MChip4aBuilder()
        {
               super("MChip4aBuilder");
        }

	/**
	 * Override the super classes buildPopulatedImage method so
	 * that the MChip4aHelper is used instead of the default
	 * one from the super class
	 */
	public void buildPopulatedImage(UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data) throws BuildEngineException
	{
		logger.debug("Populate image with MChip4aBuilder");

		// Build data is set before the super class populate method runs with the helper.
		SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
		inputDataStore.addDataStore(data);
		setBuildData(inputDataStore);

		MChip4aHelper helper = new MChip4aHelper(dataStore);

		//call super class populate method
		buildPopulatedImage(uow, applet, unpopulatedImage, data, helper);
	}
}
