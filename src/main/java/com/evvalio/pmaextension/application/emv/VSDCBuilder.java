/*
 * Turns an unpopulated application image into perso commands. Each "DataGroup" element is resolved
 * by VSDCHelper and wrapped in a "Store Data" PersoCommand, which is appended to persoData in
 * image order. The DGIs of all groups, and separately of the encrypted ones, are gathered into two
 * lists. VSDCHelper turns these into a PDI byte array that is attached to the applet. The helper,
 * lists and order counter are instance fields that are rebuilt or reset at the start of each
 * build, so overlapping builds on one instance would share them.
 */
package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.application.BasicBuildEngine;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.persistence.sessions.UnitOfWork;

public class VSDCBuilder extends BasicBuildEngine {

  /**
   * vAllDGI and vEncDGI hold four-character DGI strings and are cleared at the start of each
   * build, since the same builder instance can be reused.
   */
  private Vector dataElements, vAllDGI = new Vector(), vEncDGI = new Vector();
  private VSDCHelper vh;
  private int dgiOrder;
  protected Vector encryptedDataStore;
  public VSDCBuilder() {

    super( "VSDC" );
  }
	public void buildPopulatedImage( UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data )
       throws BuildEngineException {

    if ( unpopulatedImage == null ){
       throw new BuildEngineException( this.getClass().getName() +" :" + "Application Build Request terminated, received null" +
         "ApplicationImage" );
    }

    if( data == null ) {
      throw new BuildEngineException( this.getClass().getName() + " :" +
          "Build request terminated - DataStore is not available." );
    }

    try {

      codeBlock = unpopulatedImage.getCodeBlock();
      dataBlock = unpopulatedImage.getDataBlock();
      DataStoreHelper dsh = new DataStoreHelper( data );
      SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
      inputDataStore.addDataStore( data );
      dsh = new DataStoreHelper( inputDataStore );
      setBuildData( inputDataStore );
      // The helper is built over the inherited dataStore only after setBuildData has run on the
      // wrapped input.
      vh = new VSDCHelper( dataStore );
      encryptedDataStore = new Vector();
      persoData = new Vector();
      vAllDGI.clear();
      vEncDGI.clear();
      dataElements = unpopulatedImage.getImageDataElements();
      Enumeration elements = dataElements.elements();
      // Order restarts at zero for each build, and each element takes the next value, so command
      // order follows the image's element order.
      dgiOrder = 0;
      while( elements.hasMoreElements() ){
        ImageDataElements dataElement = (ImageDataElements)elements.nextElement();
        getAndPutData( dataElement );
      }

      // This is reached only after every element succeeded; an exception above leaves the applet
      // without a PDI.
      byte[] bPDI = vh.generatePDI( vAllDGI, vEncDGI );
      applet.addApplicationSpecificData( new SimpleDataStoreElement( "PDI", bPDI ) );
      setApplet( applet );
    }
    catch( DataStoreException e ) {
      throw new BuildEngineException( this.getClass().getName() + " :" +
          "Application Build Request terminated : " + e.toString() );
    }
    catch( BuildEngineException be ) {
      throw be;
    }
  }

  synchronized private void getAndPutData( ImageDataElements dataElement )
      throws BuildEngineException {

    // The match is exact and case-sensitive, and any other type stops the whole build.
    if( dataElement.getDataType().compareTo( "DataGroup" ) == 0 ) {

      setDataGroup( dataElement );
    } else {
      throw new BuildEngineException( "Unrecognised Data Type: " + dataElement.getDataType().toString() );
    }
  }

  synchronized private void setDataGroup( ImageDataElements dataElement ) throws BuildEngineException {

    try {
      PersoCommand persoCommand = new PersoCommand();
      persoCommand.setOrder( dgiOrder );
      dgiOrder++;
      DataGroup dataGroup = vh.getDataGroup( dataElement );
      // Characters 11 to 14 of the DGI string are taken, so the string must be at least 15
      // characters long or substring throws.
      vAllDGI.add( dataGroup.getDGI().substring( 11, 15 ) );
      persoCommand.setPersoCommand( "Store Data", dataGroup.getDataGroupBytes(), true );
      // The cast keeps only the low eight bits of the location, so 257 becomes 0x01.
      persoCommand.setP2Byte( (byte)dataElement.getLocation() );
      persoCommand.setEncryptedData( dataGroup.getEncryptedData() );
      if( persoCommand.isEncrypted() ) {
        // Encrypted commands get P1 0x60, and their DGI is also listed for the PDI.
        persoCommand.setP1Byte( (byte)0x60 );
        vEncDGI.add( dataGroup.getDGI().substring( 11, 15 ) );
      }
      persoData.addElement( new SimpleTransDataStoreElement( dataElement.getName(), persoCommand, "" ) );
    }
    catch( PackagerException e ) {
      throw new BuildEngineException( this.getClass().getName() + " :" +
          "Exception Detected Creating " + dataElement.getName() + " : " +
          e.toString() );
    }
  }

}
