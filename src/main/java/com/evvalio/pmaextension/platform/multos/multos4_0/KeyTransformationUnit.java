package com.evvalio.pmaextension.platform.multos.multos4_0;

import com.evvalio.pma.application.EAD;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pma.utils.UnsignedByte;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class does the ktu
 *
 */
public class KeyTransformationUnit implements Serializable
{
    //logger
    private static Logger log = Logger.getLogger(KeyTransformationUnit.class);
	
 	/** Maximum MCD length */
 	public static final int MAX_MCD_LENGTH = 8;
    
    /** Maximum Application Identifier length */
    public static final int MAX_APPLICATION_ID_LENGTH = 17;
    
    /** The offset to the keys */
    public static final int FIRST_KEY_OFFSET = 34;
    
    private EAD [] m_eads;
    private Date m_msmControlsDate;
	private byte m_dateByte;
    private byte [] appId;
    private byte [] mcdNumber;
    
	private static final byte [] s_initialPad = 
      { (byte)0x55 };
	/**
	 * Base for the date byte is the 1st of the first month of s_msmYear; the byte counts whole
	 * months from there.
	 */
	private static final int s_msmYear = 1998;
	private static final int s_msmMonth = 0;	// Calendar month value - Java counts from zero
	private static final int s_msmDate = 1;	
	/**
	 * Each EAD offset and length is written as exactly 2 bytes, so values must not exceed 65535.
	 */
	private static int s_eadLengthLength = 2;
	private static int s_SDES_Length = 8;
	private static int s_TDES_Length = 16;
      // constructors
    /**
     * Constructor from subset of data - useful from a Packager.
     */
    public KeyTransformationUnit(byte [] applicationId, byte [] mcdNum, byte msmControlsDateByte, 
      EAD [] eads)
    {
        // The id and MCD arrays are copied, so later changes to the caller's arrays have no
        // effect. The eads array is kept by reference.
        appId = new byte [applicationId.length];
        System.arraycopy(applicationId, 0, this.appId, 0, applicationId.length);
        mcdNumber = new byte [mcdNum.length];
        System.arraycopy(mcdNum, 0, this.mcdNumber, 0, mcdNum.length);
        // Date and byte are set together here and in setMSMControlsDateByte so they always agree.
        m_msmControlsDate = calculateDate(msmControlsDateByte);
        this.m_dateByte = msmControlsDateByte;  
        m_eads = eads;              
    } // end constructor
   	
    /**
     * get the raw KTU bytes
     * @param - appUnitDataOffset length of APP info
     * @return the bytes
     */
    public byte [] getRawKTUBytes (int appUnitDataOffset)
    {
        // Layout: pad byte, date byte, 8 zero bytes, the app id unpadded, a one-byte EAD count,
        // then per EAD: algorithm (1), offset (2), length (2), key length (1) and that many zero
        // bytes. Example: a 6-byte app id and one algorithm 1 EAD give 1+1+8+6+1 + 1+2+2+1+8 = 31
        // bytes.
        byte [] ktuBytes = s_initialPad;
		byte [] someBytes = new byte [1];
		someBytes [0] = this.getMSMControlsDateByte ();
        ktuBytes = ByteArrayUtilities.addByteArrays (ktuBytes, someBytes);
        someBytes = ByteArrayUtilities.padLeft (getMCDID (), MAX_MCD_LENGTH, (byte) 0);
        // the MCD number field is written as zeros
        ktuBytes = ByteArrayUtilities.addByteArrays (ktuBytes, new byte[8]);
        someBytes = getAppID ();
        ktuBytes = ByteArrayUtilities.addByteArrays (ktuBytes, someBytes);
        // The count is written in one byte, so no more than 255 EADs fit.
        int numberOfEADs = getEncryptionAreas ().length;
        someBytes = new byte [1];
        someBytes = ByteArrayUtilities.renderToBytes (numberOfEADs,  1);
        ktuBytes = ByteArrayUtilities.addByteArrays (ktuBytes, someBytes);
        for (int loop = 0; loop < numberOfEADs; ++loop)
        {
            byte [] eadBytes = new byte [0];
            EAD anEad = m_eads [ loop ];
            someBytes = ByteArrayUtilities.renderToBytes (anEad.getAlgId (), 1);
            eadBytes = ByteArrayUtilities.addByteArrays (eadBytes, someBytes);
            // EAD offsets are shifted by appUnitDataOffset. Example: offset 10 with
            // appUnitDataOffset 24 is written as 0x00 0x22.
            someBytes = ByteArrayUtilities.renderToBytes (anEad.getOffset () + appUnitDataOffset, 2);
			someBytes = ByteArrayUtilities.padLeft (someBytes, s_eadLengthLength, (byte) 0);
            eadBytes = ByteArrayUtilities.addByteArrays (eadBytes, someBytes);
            someBytes = ByteArrayUtilities.renderToBytes (anEad.getLength (), 2);
			someBytes = ByteArrayUtilities.padLeft (someBytes, s_eadLengthLength, (byte) 0);
            eadBytes = ByteArrayUtilities.addByteArrays (eadBytes, someBytes);
            int aLength;
            // algorithm id 1 is single DES
            if (anEad.getAlgId () == 1)
			{ 
				aLength = s_SDES_Length;
			} // end if
			else
			{
				// Every algorithm id other than 1 gets a 16-byte key field.
				aLength = s_TDES_Length;
			} // end else
			someBytes = ByteArrayUtilities.renderToBytes (aLength, 1);
            eadBytes = ByteArrayUtilities.addByteArrays (eadBytes,  someBytes);
            someBytes = new byte [0];
            // Padding an empty array to aLength yields aLength zero bytes, so the key field is
            // written as zeros.
            someBytes = ByteArrayUtilities.padLeft (someBytes, aLength, (byte) 0);
            eadBytes = ByteArrayUtilities.addByteArrays (eadBytes, someBytes);
            ktuBytes = ByteArrayUtilities.addByteArrays (ktuBytes, eadBytes);
        } // end for
        return ktuBytes;
    } // end method
    
    /**
     * get the appId
     * @return the appId
     */
    public byte [] getAppID ()
    {
        return appId;
    }//end getAppID

    /**
     * get the mcdId
     * @return the mcdId
     */
    public byte [] getMCDID ()
    {
        return mcdNumber;
    }//end getMCDID

    /**
     * get the MSM date
     * @return the date
     */
    public  Date getMSMControlsDate ()
    {
        // A copy is returned so callers cannot change the stored date.
        Date copyOfDate = new Date  (m_msmControlsDate.getTime ());
        return copyOfDate;
    }//end getMSMControlsDate

    /**
     * set the MSM date byte - controls this libs date
     * @param dateByte the byte delta as a byte
     */
    public  void setMSMControlsDateByte (byte dateByte)
    {
        m_dateByte = dateByte;
        m_msmControlsDate = calculateDate (dateByte);
    }//end setMSMControlsDateByte

    /**
     * get the MSM date byte
     * @return the byte delta as a byte
     */
    public  byte getMSMControlsDateByte ()
    {
        return m_dateByte;
    }//end getMSMControlsDateByte


    /**
     * set the encryption areas
     * @param eads the encryotion areas
     */
    public void setEncryptionAreas (EAD [] eads)
    {
        m_eads = eads;
    }//end setEncryptionAreas

    /**
     * get the enc areas
     * @return the encryption areas
     */
    public EAD [] getEncryptionAreas ()
    {
        return m_eads;
    }//end getEncryptionAreas

    /**
     * get it all as bytes
     * @return the bytes
     */
    public byte [] toByteArray ()
    {
        // Uses Java serialization of this object; the static logger and pad are not written. Any
        // failure, such as a non-serializable EAD, is logged and null is returned, so callers must
        // check for null.
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
            ObjectOutputStream stream = new ObjectOutputStream (buffer);
            stream.writeObject (this);
            return buffer.toByteArray ();
        }
        catch  (Exception e)
        {
            log.warn ("Exception : ", e);
        }
        return  null;
    } // end toByteArray

    //calculate date byte from a date
	private byte calculateDateByte (Date date)
	{
    	// Calendar.getInstance() keeps the current time of day, and set() changes only year, month
    	// and day. Counting up while the date is after the base rounds up. Example: the 15th of
    	// the third month of s_msmYear gives 3, which calculateDate turns back into the 1st of the
    	// fourth month.
    	Calendar baseCal = Calendar.getInstance ();
    	baseCal.set (s_msmYear,  s_msmMonth,  s_msmDate);
    	Calendar msmCal = Calendar.getInstance ();
    	msmCal.setTime (date);
    	int counter = 0;
        while ( msmCal.after (baseCal) )
        {
        	++ counter;
        	baseCal.add (Calendar.MONTH, 1);
        }//end while
        byte theByte = ByteArrayUtilities.renderToBytes (counter, 1)
          [0];
        return  theByte;
	} // end calculateDateByte


    //calculate date from a month offset byte
	private Date calculateDate (byte b)
	{
    	Calendar baseCal = Calendar.getInstance ();
    	baseCal.set (s_msmYear, s_msmMonth, s_msmDate);
    	// The byte is read unsigned, so 0 to 255 months can be added. The result carries the
    	// current time of day in the default time zone, so two calls with the same byte give
    	// different millisecond values.
    	UnsignedByte ub = new UnsignedByte (b);
    	int offset = ub.intValue ();
    	baseCal.add (Calendar.MONTH,  offset);
        Date theDate = baseCal.getTime ();
        return  theDate;
	} // end calculateDate
}
