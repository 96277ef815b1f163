/*
 * Abstract base for Java Card platform packagers, holding steps shared by subclasses. These steps
 * copy bureau, upload and update data into the card's platform data store, and read the AID and
 * applet code image. They also measure length-prefixed objects in personalisation data, and find
 * or attach encrypted key and data fragments. Delivery-package start and finish and issuer data
 * saving do nothing here. Encrypted-key lookups rely on the applet's "Number of Encrypted Keys"
 * element and on entries named "Key 1", "Key 2" and so on, since (char)(i+49) yields '1' for i =
 * 0.
 */
package com.evvalio.pmaextension.platform.javaos;

import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EAD;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.delivery.BuildImageHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.FragmentSetHolder;
import com.evvalio.pma.delivery.KeyHolder;
import com.evvalio.pma.platform.Packager;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pmaextension.utility.DataStoreException;
import com.evvalio.pmaextension.utility.DataStoreHelper;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

public abstract class JavaPackager implements Packager {
	private SecurityManager secManager = new SecurityManager();
	/**
	 * Each of these names is copied from bureau data to card data with no presence check.
	 */
	private String[] mandatoryBureauReturnData = {
		"GP.CMKKeySetVersion", 
		"GP.IIN"		
	};
	
	/**
	 * These names are copied only when the bureau data contains them; a missing one is not an
	 * error.
	 */
	private String[] optionalBureauReturnData = {
		"GP.CPLCROM",
		"GP.CPLCEEPROM"
	};

    protected static final String OS_PREFIX = "0002";
	private static final String TRACE_PATTERN = "JAVACARD PACKAGER";
	
	public static final int LOW_SECURITY = 0;
	public static final int MEDIUM_SECURITY = 1;
	public static final int HIGH_SECURITY = 3;

	public static final String CM_AID = "A0 00 00 00 25 06 01 01";
	public static final String ALU = "ALU";
    public static final int ENCRYPTED = 1;
    public static final byte PUTCLA = (byte) 0x80;
    public static final byte PUTCLAENC = (byte) 0x84;
    public static final byte PUTINS = (byte) 0xDA;
    public static final byte PUTP1 = (byte) 0x01;
    public static final byte PUTLe = (byte) 0x14;
    public static final byte CMSTACLA = (byte) 0x84;
    public static final byte CMSTAINS = (byte) 0xF2;
    public static final byte PDINS = (byte) 0xDD;
    public static final byte GDINS = (byte) 0xca;
    public static final int MAX_CMD_DATA_LENGTH = 228;
    boolean debugMode = false;
    String deliveryPackageFile = "c:\\dp.dat";
    
	private static final Logger logger = Logger.getLogger(JavaPackager.class);
    public JavaPackager(){
        String debugModeProp = System.getProperties().getProperty("debugMode");
        // debugMode is set only when the property equals "y" ignoring case; dpFile is read only in
        // that case, and otherwise the default path is kept.
        if(debugModeProp != null && debugModeProp.toLowerCase().equals("y")) {
            debugMode = true;
            String deliveryPackageFileProp = System.getProperties().getProperty("dpFile");
            if(deliveryPackageFileProp != null)
                deliveryPackageFile = deliveryPackageFileProp;
        }
    }
	public void startDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException {
	}
	
	public void finishDeliveryPackage(UnitOfWork uow, DeliveryPackageHolder deliveryPackage, DataStore dataStore) throws PackagerException {
	}
	
	public void saveBureauPSData(UnitOfWork uow, DataStore bureauData, DataStore cardData) throws PackagerException{
		
		try {
			DataStoreHelper dsh = new DataStoreHelper(bureauData);
			if(bureauData == null) throw new PackagerException(TRACE_PATTERN + " : Null bureau data store found in saveBureauPSData");
			if(cardData == null) throw new PackagerException(TRACE_PATTERN + " : Null card data store found in saveBureauPSData");
			// A DataStoreException from any lookup is rethrown as PackagerException, and elements
			// already copied stay in cardData.
			for( int x = 0 ; x < mandatoryBureauReturnData.length ; x++){
				cardData.addElement(dsh.getElement(mandatoryBureauReturnData[x]));
			}
			for( int x = 0 ; x < optionalBureauReturnData.length ; x++){
				if(dsh.containsElement(optionalBureauReturnData[x])) cardData.addElement(dsh.getElement(optionalBureauReturnData[x]));
			}			
		} catch (DataStoreException e) {
			throw new PackagerException("Error transfering data returned by bureau to the card: " + e);
		}
	}
	
	/**
	 * Copies every element of the request into the card data store and traces each name; neither
	 * store is null-checked.
	 */
	public void saveUpdatePSData(UnitOfWork uow, DataStore request, DataStore cardData) throws PackagerException{
		Iterator elements = request.getElements();
		while(elements.hasNext()){
			DataStoreElement element = (DataStoreElement)elements.next();  
			cardData.addElement(element);
			Message.trace("JAVACARD PACKAGER : Saved element '" + element.getName() + "' to platform data store");
		}		
	}
	
	public void saveUploadPSData(UnitOfWork uow, DataStore request, DataStore cardData) throws PackagerException{
		try {
			DataStoreHelper dsh = new DataStoreHelper(request);
			if(request == null) throw new PackagerException(TRACE_PATTERN + " : Null request data store found in saveUploadPSData");
			if(cardData == null) throw new PackagerException(TRACE_PATTERN + " : Null card data store found in saveUploadPSData");

			// Both card master key elements are copied with no presence check, so a lookup failure
			// on either becomes a PackagerException.
			cardData.addElement(dsh.getElement("VOP.CardMasterKeyConfId"));
			cardData.addElement(dsh.getElement("VOP.CardMasterKeyId"));
		} catch (DataStoreException e) {
			throw new PackagerException("Error transfering upoad data to the card: " + e);
		}
	}
	
	   public synchronized void saveIssuerPSData(UnitOfWork uow, DataStore request, DataStore card) throws PackagerException{
	        return ;
	    }
	
	
	   // Total length of a length-prefixed object, including its length bytes
	   public int getObjectLength(int offset, byte[] persoData) throws PackagerException{
	        // The first byte is either a short length or a marker saying how many length bytes
	        // follow. The result adds those length bytes to the content length. For example, 0x05
	        // gives 6, 0x81 0x90 gives 0x90 + 2 = 146, and 0x82 0x01 0x00 gives 256 + 3 = 259.
	        int lvLength = persoData[offset] & 0x00FF;
	        if (lvLength > 127) {
		        lvLength = lvLength - 128;
		        if (lvLength == 0x01) {
		            lvLength = (persoData[offset + 1] & 0x00FF) + 2;
		        } else if (lvLength == 0x02) {
		            lvLength  = ((persoData[offset + 1] & 0x00FF) * 256) + (persoData[offset + 2] & 0x00FF) + 3;
		        } else {
		            // A marker of 0x80 or of 0x83 and above has no supported length form.
		            throw new PackagerException("JAVACARD PACKAGER : Length byte invalid");
		        }
		    } else {
		        lvLength = lvLength + 1 ;
		    }
	        return lvLength;
	    }
	   /**
	    * Returns true when any encrypted key's offset lies in the half-open range [offset,
	    * offset+length). For example, offset 10 with length 5 covers 10 to 14, so a key at 14
	    * counts and one at 15 does not. Key entries that are absent are skipped, and every key is
	    * checked even after a match.
	    */
	   protected boolean containsEncrypted(int offset, int length, CardApplet applet){
		   boolean encrypted=false;
		   SimpleDataStoreElement sdse = (SimpleDataStoreElement)applet.getApplicationSpecificData("Number of Encrypted Keys");
		   if(sdse!=null){
			   Integer numberOfKeys=(Integer)sdse.getValue();
			   
			   for(int i=0;i<numberOfKeys.intValue();i++){
				   sdse = (SimpleDataStoreElement)applet.getApplicationSpecificData("Key "+(char)(i+49));
				   if(sdse!=null){
					   EAD ead=(EAD)sdse.getValue(); 
					   if(ead.getOffset()>=offset && offset+length > ead.getOffset()){
						   encrypted=true;
					   }
				   }
			   }
		   }
		   return encrypted;
	   }
	   /**
	    * Same range test as containsEncrypted, but it takes an exclusive end offset instead of a
	    * length and returns the first matching EAD. It returns null when the count element is
	    * absent or no key falls inside the command.
	    */
	   protected EAD getEncryptedData(int cmdOffsetStart,int cmdOffsetEnd, CardApplet applet) {
		   	EAD ead = null;		   
		   	SimpleTransDataStoreElement sdse = (SimpleTransDataStoreElement)applet.getApplicationSpecificData("Number of Encrypted Keys");
		   	if(sdse!=null){
		   		Integer numberOfKeys=(Integer)sdse.getValue();		   
		   		for(int i=0;i<numberOfKeys.intValue();i++){
		   			SimpleTransDataStoreElement sdse1 = (SimpleTransDataStoreElement)applet.getApplicationSpecificData("Key "+(char)(i+49));
		   			if(sdse1!=null){
		   				ead=(EAD)sdse1.getValue(); 
		   				if(ead.getOffset()>=cmdOffsetStart && cmdOffsetEnd > ead.getOffset()){
		   					return ead;
		   				}
		   			}
		   		}
		   	}
		   return null;
	   }
    public String getAID(DataStore dataStore) throws PackagerException {
        String aidStr;
        try {
            DataStoreHelper dsh = new DataStoreHelper(dataStore);
            aidStr = dsh.getStringValue("AID");
        } catch (DataStoreException e) {
            throw new PackagerException("Can't retrieve AID: " + e);
        }
        return aidStr;
    }

	   /**
	    * Uses the applet's code block, not its data block; a null block stops packaging with a
	    * PackagerException.
	    */
	   public byte[] getImage(CardApplet applet) throws PackagerException{
	        byte [] image = applet.getCodeBlock();
	        if (image == null )
	        	throw new PackagerException(TRACE_PATTERN + " : No Image found for applet to add to delivery package");
	        return image ;
	    }
	   
	   /**
	    * Builds one FragmentSetHolder per descriptor, keyed by that descriptor's key; objects of
	    * other types are ignored.
	    */
	   protected void buildEncryptedFragments(BuildImageHolder bih, PersoCommand perso) throws PackagerException {
	   	Iterator it = perso.getEncryptedData().iterator();
	   	while(it.hasNext()){
			Object ob = it.next();
			if(ob instanceof EncryptedObjectDescriptor){
				EncryptedObjectDescriptor eod = (EncryptedObjectDescriptor)ob;
			
				KeyHolder ik = new KeyHolder();
				ik.key=eod.getEncryptedObject();
				FragmentSetHolder fs = new FragmentSetHolder();
				fs.key=ik;
				// The key fragment is placed at the descriptor's offset with the descriptor's
				// fragment type.
				fs.addKeyFragment(eod.getOffset(),eod.getSCEFragmentType());
				bih.addFragmentSet(fs);
			}else if(ob instanceof EncryptedDataDescriptor){
				EncryptedDataDescriptor edd=(EncryptedDataDescriptor)ob;
                KeyHolder ik = new KeyHolder();
                ik.key=edd.getDesKey();
                FragmentSetHolder fs = new FragmentSetHolder();
				fs.key=ik;
				// Pin type 3 adds a data fragment with no clear data, type 1 adds a PIN fragment
				// with clear data, and type 2 adds a data fragment with clear data. Types 3 and 1
				// mark the command as "Encrypted PIN". Any other type still adds a key-only
				// fragment set with no fragment.
				if(edd.getPinType() == 3){
				    logger.trace("Treat PIN as Data");
                    fs.addDataFragment(edd.getOffset(), edd.getEncData(), null, edd.getItemStartAsInt(), edd.getItemLength());
					perso.setPersoCommandType("Encrypted PIN");
				}else if(edd.getPinType() == 1){
				    logger.trace("Treat PIN as PIN");
				    fs.addPINFragment(edd.getOffset(), edd.getEncData(), edd.getClearData(), edd.getItemStartAsInt(), edd.getItemLength());
					perso.setPersoCommandType("Encrypted PIN");
				}else if(edd.getPinType() == 2){
				    logger.trace("Encrypted Data");
				    fs.addDataFragment(edd.getOffset(), edd.getEncData(), edd.getClearData(), edd.getItemStartAsInt(), edd.getItemLength());
				}
				bih.addFragmentSet(fs);
			}
	   	}
   }
}
