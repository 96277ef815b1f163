package com.evvalio.pmaextension.platform.javaos;

import com.evvalio.pma.platform.PackagerException;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.util.Arrays;
import java.util.Vector;

/**
 * One personalization command as ISO 7816 header bytes (CLA, INS, P1, P2) plus data. It also holds
 * its type name, its position among other commands and optional encryption data.
 */
public class PersoCommand {

    public static final String storeData = "Store Data";
    public static final String putData = "Put Data";
    public static final String putKey = "Put Key";
    public static final String appendRecord = "Append Record";
    public static final String command = "Command";

    /**
     * Indicates that the PersoCommand.commandData block is encrypted.
     */
    public static final String encPIN = "Encrypted PIN";

    /**
     * Store Data and Append Record share INS 0xE2 and differ only in CLA. Store Data's CLA 0x84 is
     * the same as Put Data over a secure channel.
     */
    private static final byte PD_CLA = (byte) 0x80;
    private static final byte PD_CLAENC = (byte) 0x84;
    private static final byte PD_INS = (byte) 0xDA;

    private static final byte SD_CLA = (byte) 0x84;
    private static final byte SD_INS = (byte) 0xE2;

    private static final byte PK_CLA = (byte) 0x80;
    private static final byte PK_INS = (byte) 0xD8;

    private static final byte AR_CLA = (byte) 0x00;
    private static final byte AR_INS = (byte) 0xE2;

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;

    private byte[] commandData;
    private String commandType;

    /** Defines if the element is intended to be encrypted or not */
    private boolean encrypted;

    /**
     * Contains all the information required to do the data encryption in case of batch type of personalization
     */
    private Vector encryptedDataElements;

    /**
     * Defines if there is a relative order of the element relative to other elements in the list
     */
    private boolean ordered;

    /**
     * Use to define ordering relative to elements of same type.
     * 
     * <br>
     * 
     * For example if we have two commands to encrypt and represent with two PersoCommand objects:
     * <ul>
     * <li>PersoCommand a. first encrypt-command</li>
     * <li>PersoCommand b. second encrypt-command</li>
     * </ul>
     * 
     * then <b>a</b> should have order set to <b>0</b> and <b>b</b> should have order set to <b>1</b>.
     */
    private int order;
    
    private String tagname;
    
    /**
     * All header bytes start at 0, and commandData and commandType stay null until a setter runs.
     */
    public PersoCommand() {
		super();
    }
    
    /**
     * P2 takes the order cast to a byte, so orders above 127 wrap. For example, order 300 gives P2
     * 0x2C while getOrder() still returns 300.
     */
    public PersoCommand(int order, String commandType, byte[] commandData, boolean secureChannel) throws PackagerException {
		setPersoCommand(commandType, commandData, secureChannel);
		setP2Byte((byte)order);
		setOrder(order);
    }
    
    public PersoCommand(int order, String commandType, byte[] commandData, boolean secureChannel, String tagname) throws PackagerException {
		setPersoCommand(commandType, commandData, secureChannel);
		setP2Byte((byte)order);
		setOrder(order);
		this.tagname = tagname;
    }
    

    /**
     * Set command (except place among other commands): class and instruction bytes from the command type,
     * and a copy of the command data.
     * 
     * @param commandType
     * @param commandData
     * @param secureChannel 
     * @throws PackagerException
     */
    public void setPersoCommand(String commandType, byte[] commandData, boolean secureChannel) throws PackagerException {
		// The type is stored before it is checked, so an unknown type still replaces commandType
		// while cla and ins keep their old values. A null type throws NullPointerException at the
		// first comparison.
		this.commandType = commandType;

		// Set instruction byte, class byte
		if (commandType.compareTo(storeData) == 0) {
		    ins = SD_INS;
		    cla = SD_CLA;
		} else if (commandType.compareTo(putData) == 0) {
		    ins = PD_INS;
		    // Only Put Data looks at secureChannel; the other types always use their fixed class
		    // byte.
		    cla = secureChannel ? PD_CLAENC : PD_CLA;
		} else if (commandType.compareTo(putKey) == 0) {
		    ins = PK_INS;
		    cla = PK_CLA;
		} else if (commandType.compareTo(appendRecord) == 0) {
		    ins = AR_INS;
		    cla = AR_CLA;
		} else {
		    throw new PackagerException("Error Setting Personalization Command: Unknown Type");
		}

		// Copied so later changes to the caller's array do not alter this command. A null array
		// throws NullPointerException.
		this.commandData = new byte[commandData.length];
		System.arraycopy(commandData, 0, this.commandData, 0, commandData.length);
    }

    /**
     * Set a command with complete information.
     * @param commandData
     * @param cla
     * @param ins
     * @param p1
     * @param p2
     * @throws PackagerException
     */
    public void setSpecificCommand(byte[] commandData, byte cla, byte ins, byte p1,
	    byte p2) throws PackagerException {
		// Leaves order and ordered unchanged and sets the type to "Command", which PackagerNg
		// rejects.
		this.ins = ins;
		this.cla = cla;
		this.p1 = p1;
		this.p2 = p2;
	
		this.commandData = new byte[commandData.length];
		System.arraycopy(commandData, 0, this.commandData, 0, commandData.length);
	
		this.commandType = command;
    }

    /**
     * Set Put Data Command
     * 
     * @param commandData
     * @param getTagFromCommandData
     * @param secureChannel
     * @throws PackagerException
     */
    public void setPutDataCommand(byte[] commandData, boolean getTagFromCommandData, boolean secureChannel) throws PackagerException {
		this.ins = PD_INS;
		this.cla = (secureChannel) ? PD_CLAENC : PD_CLA;
	
		// With getTagFromCommandData, P1 and P2 come from the tag and commandData becomes the
		// value without tag and length. Otherwise P1 and P2 keep their previous values.
		if (getTagFromCommandData) {
		    byte[] tag = parseCommandData(commandData);
		    this.p1 = tag[0];
		    this.p2 = tag[1];
		} else {
		    this.commandData = new byte[commandData.length];
		    System.arraycopy(commandData, 0, this.commandData, 0, commandData.length);
		}
	
		this.commandType = putData;
    }

    public byte[] getPersoCommandData() {
	return commandData;
    }

    public byte getPersoCommandClassByte() {
	return cla;
    }

    public byte getPersoCommandInsByte() {
	return ins;
    }

    public String getPersoCommandType() {
	return commandType;
    }

    public void setPersoCommandType(String commandType) {
	this.commandType = commandType;
    }

    public void setP1Byte(byte p1) {
	this.p1 = p1;
    }

    public byte getP1Byte() {
	return p1;
    }

    public void setP2Byte(byte p2) {
	this.p2 = p2;
    }

    public byte getP2Byte() {
	return p2;
    }

    /**
     * An empty vector changes nothing, so encrypted never goes from true back to false. A null
     * vector throws NullPointerException.
     */
    public void setEncryptedData(Vector encryptedData) {

	if (!encryptedData.isEmpty()) {
	    this.encryptedDataElements = encryptedData;
	    encrypted = true;
	}
    }

    /**
     * This method can return any kind of encrypted data object stored previously by
     * <code>setEncryptedData()</code>. However it is up to the caller to cast the result accordingly.
     * 
     * @see com.evvalio.pmaextension.platform.javaos.PersoCommand#setEncryptedData(Vector)
     */
    public Vector getEncryptedData() {
	return encryptedDataElements;
    }

    public boolean isEncrypted() {
	return encrypted;
    }   

    public boolean isOrdered() {
		return ordered;
    }

    /**
     * 
     * @return The Order relative to elements of same type.
     */
    public int getOrder() {
	return order;
    }

    /**
     * 
     * @param position The Order relative to elements of same type.
     */
    public void setOrder(int position) {
		// ordered is set to true here and never cleared.
		this.ordered = true;
		this.order = position;
    }

    /**
     * Strips a BER-TLV tag and length from commandData and returns the tag as {P1, P2}. A first
     * byte with its low five bits all set starts a two-byte tag; otherwise the tag is one byte and
     * P1 stays 0. A length byte below 0x80 counts as one byte; otherwise it is skipped together
     * with one more byte. Example: 9F 36 02 00 01 gives P1 0x9F, P2 0x36 and data 00 01, and 5A 01
     * 07 gives P1 0x00, P2 0x5A and data 07. Everything after the header is kept whatever the
     * length says.
     */
    private byte[] parseCommandData(byte[] commandData) {
		byte[] tagBytes = new byte[2];
	
		int offset = 1;
	
		if ((commandData[0] & 0x1f) != 0x1f) {
		    tagBytes[1] = commandData[0];
		} else {
		    tagBytes[0] = commandData[0];
		    tagBytes[1] = commandData[1];
		    offset = 2;
		}
	
		if ((commandData[offset] & 0x80) == 0) {
		    offset++;
		} else {
		    offset += 2;
		}
	
		this.commandData = new byte[commandData.length - offset];
		System.arraycopy(commandData, offset, this.commandData, 0, commandData.length - offset);
	
		return tagBytes;
    }

	/**
	 * Uses the same fields as equals, tagname excluded, so equal commands hash alike.
	 */
	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + cla;
	    result = prime * result + Arrays.hashCode(commandData);
	    result = prime * result + ((commandType == null) ? 0 : commandType.hashCode());
	    result = prime * result + (encrypted ? 1231 : 1237);
	    result = prime * result + ((encryptedDataElements == null) ? 0 : encryptedDataElements.hashCode());
	    result = prime * result + ins;
	    result = prime * result + order;
	    result = prime * result + (ordered ? 1231 : 1237);
	    result = prime * result + p1;
	    result = prime * result + p2;
	    return result;
	}

	/**
	 * tagname is not compared, so commands that differ only in tagname are equal.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    PersoCommand other = (PersoCommand) obj;
	    if (cla != other.cla)
		return false;
	    if (!Arrays.equals(commandData, other.commandData))
		return false;
	    if (commandType == null) {
		if (other.commandType != null)
		    return false;
	    } else if (!commandType.equals(other.commandType))
		return false;
	    if (encrypted != other.encrypted)
		return false;
	    if (encryptedDataElements == null) {
		if (other.encryptedDataElements != null)
		    return false;
	    } else if (!encryptedDataElements.equals(other.encryptedDataElements))
		return false;
	    if (ins != other.ins)
		return false;
	    if (order != other.order)
		return false;
	    if (ordered != other.ordered)
		return false;
	    if (p1 != other.p1)
		return false;
	    if (p2 != other.p2)
		return false;
	    return true;
	}

	public String getTagname() {
		return tagname;
	}

	public void setTagname(String tagname) {
		this.tagname = tagname;
	}

	@Override
    public String toString(){
    	// Type, order and tagname are not shown.
    	return "PersoCommand [cla=" + cla + ", ins=" + ins +
    			", p1=" + p1 + ", p2=" + p2 + ", commandData="
    			+ ByteArrayUtilities.stringify(commandData) + "]";
    }
}
