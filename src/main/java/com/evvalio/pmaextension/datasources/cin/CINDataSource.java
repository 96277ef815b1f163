/*
 * Produces a 6-byte Card Image Number from a database sequence. generateCIN.execute calls
 * generateSerialNumber, which registers a new CINSequenceLookUp, has a sequence number assigned to
 * it and checks that number against an upper limit. The resulting primary key is range-checked
 * against 48 bits and written big-endian into o_cin. getInstance lazily builds a further
 * CINDataSource held in an instance field.
 */
package com.evvalio.pmaextension.datasources.cin;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;
import com.evvalio.pmaextension.utility.CINSequenceLookUp;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public class CINDataSource  extends BasicDataSource { 

    private static Logger log = Logger.getLogger(CINDataSource.class);
	
	public final static String TRACE_PATTERN = "CIN DataSource";


	
	private CINDataSource instance = null; 

    // Largest value that fits in 6 bytes
    private static final BigDecimal maxSize = new BigDecimal(Math.pow(2.0, 48.0));
	
    /**
     * 
     * CINDataSource 
     * 
     * @param DataSourceName
     * @throws DataSourceConfigurationException
     */
	public CINDataSource( String DataSourceName ) throws DataSourceConfigurationException { 
		super( DataSourceName ); 		
	}
	
	/**
	 * Inner class for CIN function code 
	 */
	public class generateCIN implements IDataFunction
	{
		public static final String version = "1.0.0";
		public static final String description = "Fetch CIN from Database";
		
		private static final int CIN_LENGTH = 6;		
		/**
		 * Exactly CIN_LENGTH bytes; each execute call overwrites it in place.
		 */
		public byte[] o_cin = new byte[CIN_LENGTH];

	    public void execute(UnitOfWork uow ) throws DataCollectionException
		{
	    	BigDecimal serial = generateSerialNumber(uow);
            // maxSize is 2^48 = 281474976710656. A serial equal to it passes this test but has a
            // bitLength of 49, so the next check rejects it.
            if (serial.compareTo(maxSize) > 0)
            {
                throw new DataCollectionException("The CIN sequence has been defined larger than 6 bytes");
            }
            BigInteger intSerial = serial.toBigInteger();
            
          if (intSerial.bitLength() > 48)
            {
                throw new DataCollectionException("The generated CIN sequence number converted to bytearray is longer than 6 bytes");
            }
            
            // toByteArray adds a leading zero sign byte when the top bit is set: 2^48-1 has
            // bitLength 48 but yields 7 bytes starting with 00, and this branch keeps only the
            // last 6.
            byte[] beCin = intSerial.toByteArray(); 
            if (beCin.length > CIN_LENGTH) // Truncation
            {
                System.arraycopy(beCin, beCin.length - CIN_LENGTH, o_cin, 0, CIN_LENGTH);
            }
            else
            {
                // Pad big-endian array and copy - fill with zero bytes
                Arrays.fill(o_cin, (byte)0);
                // Shorter values are right-aligned. For example, 1000 gives 03 E8, which is copied
                // to offset 4, so o_cin becomes 00 00 00 00 03 E8. The fill clears bytes left over
                // from an earlier call.
                System.arraycopy(beCin, 0, o_cin, CIN_LENGTH - beCin.length, beCin.length);
            }

		}	
	}
	
	/**
	 * instance is a per-object field, so each CINDataSource creates its own extra instance on
	 * first call. If construction throws, the error is logged and null is returned, and the next
	 * call tries again.
	 */
	public CINDataSource getInstance() 
    { 
        //Singleton
		if ( instance == null ) 
        { 
            try 
            { 
                //Create new instance 
                instance = new CINDataSource( "Singleton CINDataSource" ); 
            }
            catch ( Throwable t ) 
            { 
                Message.error( "CIN DataSource : Problem creating Singleton : " + t.toString() ); 
            } 
        } 
		return instance; 
	} 	
	
	
	private BigDecimal generateSerialNumber(UnitOfWork uow) throws DataCollectionException 
	{
        log.trace("---> in generateSeialNumber ");
        
        CINSequenceLookUp newSequence=null;
        // The new sequence object is registered in the unit of work obtained from
        // SessionManagerTx.getUnitOfWork().
        UnitOfWork uw=SessionManagerTx.getUnitOfWork();
        Message.trace("CINSequenceLookUp.generateSerialNumber():generating the sequence number for cin");
        log.debug("CINSequenceLookUp.generateSerialNumber():generating the sequence number for cin");

        try{
            newSequence = new CINSequenceLookUp(" ");
            uw.registerNewObject(newSequence) ;
            
            // Assigns the generated sequence number to this object
            uw.assignSequenceNumber(newSequence);
            // The assigned sequence number becomes the primary key. A key that
            // isSerialNumberBelowUpperLimit rejects ends generation with a
            // DataCollectionException.
            if (!newSequence.isSerialNumberBelowUpperLimit(newSequence.getPrimaryKey())){
                log.error (" !!!! newSequence generated check failed..throwing exception");
                throw new DataCollectionException ("There are no spare Card Image Numbers (CINs) available within the allocated range.");
            }
        } catch (DataCollectionException e) {
            // DataCollectionException passes through unchanged. Any other exception is traced and
            // rethrown as an unchecked RuntimeException carrying its message.
            throw e;
        } catch (Exception e) {             
            Message.trace("generateSerialNumber:Exception caught rolling back:" + e.getMessage());
          throw new RuntimeException("Exception in generating CIN"+e.getMessage());
                
        }
    

        return newSequence.getPrimaryKey();

		}
}
