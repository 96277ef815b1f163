/*
 * Runs the VSDCBuilder25 build with a VSDCHelper25a instead of VSDCHelper25. It wraps and sets the
 * build data the same way, then the inherited overload does the null checks, the data-group loop
 * and the PDI.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class VSDCBuilder25a extends VSDCBuilder25 {

  private static final Logger logger = Logger.getLogger( VSDCBuilder25a.class );

  public VSDCBuilder25a() {
    super( "VSDCBuilder25a" );
  }

  public void buildPopulatedImage( UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data )
      throws BuildEngineException {

    logger.trace( "Populate image with VSDCBuilder25a" );
    SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
    inputDataStore.addDataStore( data );
    setBuildData( inputDataStore );
    // Like the parent class, the helper is created after setBuildData, over the inherited
    // dataStore.
    VSDCHelper25a helper = new VSDCHelper25a( dataStore );

    buildPopulatedImage( uow, applet, unpopulatedImage, data, helper );
  }
}
