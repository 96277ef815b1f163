package com.evvalio.pmaextension.application.emv;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;

import java.io.Serializable;
import java.util.Vector;

/**
 * Container for DataGroups collected for building
 * Personalization Data.
 *
 */
public class DataGroup
{
    // organises the encrypted state of the data group. There are three main states.
    public static final int CLEAR = 0;
    /**
     * Only the setters assign the state: CLEAR until setEncryptedData or setEncryptionState is
     * called.
     */
    public static final int PRE_ENCRYPTED = 1;
    public static final int POST_ENCRYPTED = 2;
    private byte[] clearCommandData;
    private String dataGroupIdentifier;
    private int encryptedState = CLEAR;
    private Vector<Serializable> encryptedData;

    /**
     * Construct DataGroup object corresponding to the
     * input dataElement
     */
    public DataGroup( String name ) {
        dataGroupIdentifier = name;
        encryptedData = new Vector<Serializable>();
    }

    /**
     * Form a proper data group out of the cleardata sent in from the data
     * source.
     *
     * @param clearData the raw value of the data group
     * @throws com.evvalio.pma.application.BuildEngineException
     */
    public void setDataGroup( byte[] clearData )
            throws com.evvalio.pma.application.BuildEngineException
    {
        // Replaces any earlier clear command bytes. The value must be at most 252 bytes, and the
        // name must hold the DGI from character 11 on.
        clearCommandData = formDataGroup(clearData, dataGroupIdentifier);
    }

    /**
     * Stores an already encrypted data object for subsequent processing
     *
     * @param eod object holding the encrypted data
     */
    public void setEncryptedData( EncryptedObjectDescriptor eod ) {
        // Adding any encrypted object marks the group POST_ENCRYPTED. The clear command bytes are
        // left as they were.
        encryptedState = POST_ENCRYPTED;
        ((Vector) encryptedData).add(eod);
    }

    /**
     * Stores an already encrypted data object for subsequent processing
     *
     * @param edd object holding all the encryption elements
     */
    public void setEncryptedData( EncryptedDataDescriptor edd ) {
        encryptedState = POST_ENCRYPTED;
        encryptedData.add(edd);
    }

    /**
     * Get DataGroup Identifier
     */
    public String getDGI() { return dataGroupIdentifier; }

    /**
     * get the encrypted data lists
     */
    public Vector<Serializable> getEncryptedData() { return encryptedData; }

    /**
     * This takes the given data item, puts the DGI and length header bytes in front
     * and returns it as a byte array
     *
     * @param dataGroupValue      data group to be returned in the format of a store data command...
     * @param dataGroupName       name whose characters from index 11 hold the DGI
     * @throws BuildEngineException
     */
    private byte[] formDataGroup( byte[] dataGroupValue, String dataGroupName )
            throws com.evvalio.pma.application.BuildEngineException
    {
        // 252 is the limit because the value plus three header bytes must fit in 255, so the
        // length fits in the single unsigned length byte.
        if( dataGroupValue.length > 252 ) // need to handle extended length
            throw new BuildEngineException("Data Group exceeds maximum size");

        // Layout: two DGI bytes, one length byte, then the value. For example, DGI 0101 with a
        // 5-byte value gives 8 bytes: 01 01 05 followed by the value.
        byte[] dataGroup = new byte[dataGroupValue.length + 3];
        dataGroup[2] = (byte)dataGroupValue.length;
        // A name shorter than 11 characters throws StringIndexOutOfBoundsException here.
        byte[] dgiBytes = ByteArrayUtilities.byteify_nospaces(dataGroupName.substring(11));
        // Only the first two parsed bytes are copied. Anything after the four DGI characters is
        // ignored, and fewer than two bytes throws.
        System.arraycopy(dgiBytes, 0, dataGroup, 0, 2);
        System.arraycopy(dataGroupValue, 0, dataGroup, 3, dataGroupValue.length);
        return dataGroup; // This can be used as command
    }

    /**
     * Retrieve data group data as byte array
     */
    public byte[] getDataGroupBytes() { return clearCommandData; }

    /**
     * set value describing the state of the encrypted data
     */
    public void setEncryptionState( int state ) { encryptedState = state; }

    /**
     * get value describing the state of the encrypted data
     */
    public int getEncryptionState() { return encryptedState; }
}
