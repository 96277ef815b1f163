/*
 * Builds perso commands from an unpopulated image and also accepts "Certificate" elements. A
 * certificate's text is read from the build data and cut into several data groups of at most 250
 * value bytes each. The public entry point creates a VSDCHelper25 and passes it to a protected
 * overload, which lets subclasses reuse the whole build with another helper. Every data group,
 * whether the helper resolves it or it is cut from a certificate, goes through the same
 * setDataGroup. That method numbers the commands, records DGIs for the PDI and appends to
 * persoData.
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
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class VSDCBuilder25 extends BasicBuildEngine {

  private static final Logger logger = Logger.getLogger( VSDCBuilder25.class );
  /**
   * This is the chunk size in value bytes; the text is cut at twice this value, 500 characters,
   * with two characters per byte.
   */
  private static final int MAXIMUM_DGI_VALUE_LEN = 250;
  private final Vector<String> vAllDGI = new Vector<String>();
  private final Vector<String> vEncDGI = new Vector<String>();
  private int dgiOrder;

  public VSDCBuilder25() {
    super( "VSDC 2.5 Version" );
  }

  public VSDCBuilder25( String name ) {
    super( name );
  }

  @SuppressWarnings({ "unused" }) public void buildPopulatedImage( UnitOfWork uow, CardApplet applet,
      ApplicationImage unpopulatedImage, DataStore data )
          throws BuildEngineException {

    logger.trace( "in VSDCBuilder25.buildPopulatedImage()" );
    if( logger.isDebugEnabled() ) {
      logger.debug( "unpopulatedImage=" + unpopulatedImage );
      logger.debug( "dataStore=" + data );
    }
    SimpleTransDataStore inputDataStore = new SimpleTransDataStore();
    inputDataStore.addDataStore( data );
    setBuildData( inputDataStore );
    // The helper is created after setBuildData. The null checks on the image and data run only
    // later, in the overload.
    VSDCHelper25 vh = new VSDCHelper25( dataStore );

    buildPopulatedImage( uow, applet, unpopulatedImage, data, vh );
  }

  /**
   * Checks its inputs, resets the per-build lists and counter, processes the elements in image
   * order, then builds the PDI from the collected DGIs and attaches it to the applet.
   */
  protected void buildPopulatedImage( UnitOfWork uow, CardApplet applet, ApplicationImage unpopulatedImage, DataStore data, VSDCHelper25 vh ) throws BuildEngineException {

    logger.debug( "Enter buildPopulatedImage(..)" );
    if( unpopulatedImage == null ) {
      throw new BuildEngineException( this.getClass().getName() +
          " :" + "Application Build Request terminated, received null" +
          "ApplicationImage" );
    }

    if( data == null ) {
      throw new BuildEngineException( this.getClass().getName() +
          " :" + " Build request terminated - DataStore is not available." );
    }

    codeBlock = unpopulatedImage.getCodeBlock();
    dataBlock = unpopulatedImage.getDataBlock();

    persoData = new Vector();
    vAllDGI.clear();
    vEncDGI.clear();
    Vector<ImageDataElements> dataElements = unpopulatedImage.getImageDataElements();

    // Numbering restarts here, and each certificate chunk also takes a number.
    dgiOrder = 0;
    for( ImageDataElements dataElement : dataElements ) {
      getAndPutData( dataElement, vh );
    }

    byte[] bPDI = vh.generatePDI( vAllDGI, vEncDGI );
    applet.addApplicationSpecificData( new SimpleDataStoreElement( "PDI", bPDI ) );
    setApplet( applet );
    logger.debug( "Exit buildPopulatedImage(..)" );
  }

  synchronized private void getAndPutData( ImageDataElements dataElement, VSDCHelper25 vh )
      throws BuildEngineException {

    if( logger.isTraceEnabled() ) {
      logger.trace( "getAndPutData(" + dataElement.getName() + ")" );
    }
    if( dataElement.getDataType().compareTo( "DataGroup" ) == 0 ) {

      setDataGroup( dataElement, vh );
    }
    else if( dataElement.getDataType().equals( "Certificate" ) ) {
      this.setDataGroups( dataElement );
    }
    else {
      throw new BuildEngineException( "Unrecognised Data Type: " + dataElement.getDataType() );
    }
  }

  synchronized private void setDataGroups( ImageDataElements dataElement )
      throws BuildEngineException {

    logger.trace( "processing a big dataElement..." );
    // The element name plus " Data List" is the key whose value names where the certificate text
    // is stored.
    String dgiListName = dataElement.getName().concat( " Data List" );

    try {
      String value = "";
      String dgiData = buildData.getStringValue( dgiListName );
      // A leading dot is dropped before the second lookup; in both branches, spaces are removed
      // from the fetched text.
      if( dgiData.startsWith( "." ) ) {
        value = buildData.getStringValue( dgiData.substring( 1 ) ).replaceAll( " ", "" );
      }
      else {
        value = buildData.getStringValue( dgiData ).replaceAll( " ", "" );
      }

      // The loop runs length/500 + 1 times. For example, 1100 characters gives i = 0, 1, 2 with
      // chunks [0,500), [500,1000) and [1000,1100); exactly 1000 characters gives an empty third
      // chunk.
      for( int i = 0; i <= value.length() / ( 2 * MAXIMUM_DGI_VALUE_LEN ); i++ ) {
        // The character at index 13 of the element name is replaced by the chunk index, so the
        // name must have at least 14 characters. From index 10 on, the name grows by one
        // character.
        String dgiName = dataElement.getName().substring( 0, 13 ) + i + dataElement.getName().substring( 14 );
        if( logger.isDebugEnabled() ) {
          logger.debug( "setDataGroups() - dgiName=" + dgiName );
        }
        DataGroup dataGroup = new DataGroup( dgiName );
        // The end is clipped to the text length, so only the last chunk can be shorter than 500
        // characters.
        int endIndex = 2 * ( i + 1 ) * MAXIMUM_DGI_VALUE_LEN < value.length() ? 2 *
            ( i + 1 ) * MAXIMUM_DGI_VALUE_LEN : value.length();
        String part = value.substring( 2 * i * MAXIMUM_DGI_VALUE_LEN, endIndex );
        // Empty chunks, which come from an empty value or a length that is an exact multiple of
        // 500, are skipped without using an order number.
        if( part.length() > 0 ) {
          dataGroup.setDataGroup( ByteArrayUtilities.byteify( part ) );
          // Each chunk becomes a synthetic DataGroup element at the certificate's location plus
          // the chunk index, e.g. location 5 gives 5, 6 and 7.
          this.setDataGroup( new ImageDataElements( dgiName, "DataGroup", dataElement.getLocation() + i ),
            dataGroup );
        }
        else {
          logger.trace( "Zero length Data Group" );
        }
      }
    }
    catch( DataStoreException e ) {
      // The cause is logged with its stack trace, but only its message goes into the thrown
      // exception.
      logger.error( "DataElement " + dgiListName + ": " + e.getMessage(), e );
      throw new BuildEngineException( "DataElement " + dgiListName + ": " +
          e.getMessage() );
    }
  }

  synchronized private void setDataGroup( ImageDataElements de, VSDCHelper25 vh )
      throws BuildEngineException {

    logger.trace( "Enter setDataGroup(..)" );
    DataGroup dataGroup = vh.getDataGroup( de );
    setDataGroup( de, dataGroup );
    logger.trace( "Exit setDataGroup(..)" );
  }

  /**
   * This method is not synchronized itself, but both of its callers are.
   */
  private void setDataGroup( ImageDataElements de, DataGroup dataGroup )
      throws BuildEngineException {

    try {
      PersoCommand persoCommand = new PersoCommand();
      persoCommand.setOrder( dgiOrder );
      dgiOrder++;
      if( logger.isDebugEnabled() ) {
        logger.debug( "dgiOrder=" + dgiOrder );
        logger.debug( "location=" + de.getLocation() );
      }
      // The DGI string needs at least 15 characters, since characters 11 to 14 are kept.
      vAllDGI.add( dataGroup.getDGI().substring( 11, 15 ) );
      persoCommand.setPersoCommand( "Store Data", dataGroup.getDataGroupBytes(), true );
      // Only the low eight bits of the location reach P2, so chunk locations past 255 wrap around.
      persoCommand.setP2Byte( (byte)de.getLocation() );
      persoCommand.setEncryptedData( dataGroup.getEncryptedData() );
      if( persoCommand.isEncrypted() ) {
        // P1 0x60 marks an encrypted command, and its DGI also goes into the encrypted list for
        // the PDI.
        persoCommand.setP1Byte( (byte)0x60 );
        vEncDGI.add( dataGroup.getDGI().substring( 11, 15 ) );
      }
      persoData.addElement( new SimpleTransDataStoreElement( de.getName(), persoCommand, "" ) );
    }
    catch( PackagerException e ) {
      throw new BuildEngineException( this.getClass().getName() +
          " :" + "Exception Detected Creating " + de.getName() + " : " +
          e.toString() );
    }
  }

}
