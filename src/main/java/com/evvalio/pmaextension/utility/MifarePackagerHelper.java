/*
 * Reads and rewrites a three-byte number inside a byte block made of two tag bytes, two length
 * bytes and a value, and separately computes a count from card status bytes. findTLV splits the
 * block. addSerialNumber and getSerialNumberForTLV take its value and walk a fixed field layout,
 * in which flag bytes decide whether optional fields are present. They then either read the three
 * serial bytes or overwrite them inside the caller's own array. calculateSerialNumber stands apart
 * and only counts status conditions, while validateAndConvert, renderToBytes and byteify turn
 * numeric strings into right-aligned byte arrays. Nothing is shared between calls except the
 * static logger and constants.
 */
package com.evvalio.pmaextension.utility;

import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import org.apache.log4j.Logger;

public class MifarePackagerHelper {

    private static final Logger LOGGER = Logger.getLogger(MifarePackagerHelper.class);
    
    /**
     * The type string passed to calculateSerialNumber must match A_CARD or P_CARD exactly, case
     * included, to be treated as that type.
     */
    private static final String A_CARD = "A-card";
    private static final String I_CARD = "I-card";
    private static final String P_CARD = "P-card";
    /**
     * Radix values that validateAndConvert uses to choose between rendering a decimal number and
     * parsing hex text.
     */
    private static final int DECI = 10;
    private static final int HEXA = 16;
    /**
     * Digit table indexed by digit value 0 to 15 in renderToBytes; its order and upper-case
     * letters decide the rendered text.
     */
    private static final String HEXCHARS = "0123456789ABCDEF";

    
    /**
     * Returns a fresh copy of one part of the block: 't' gives the two tag bytes, 'l' the two
     * length bytes at offsets 2 and 3, and 'v' the value bytes from offset 4. Any other selector,
     * a block too short for that part, or a declared length of zero yields null.
     */
    public static byte[] findTLV(byte[] tlvBlock, char whatToFind) {
        byte[] result = null;
        byte[] lengthInBytes = new byte[2];
        int len = 0;
        
        if (whatToFind == 't') {
            if (tlvBlock.length < 2)
                return result;
            result = new byte[2];
            System.arraycopy( tlvBlock, 0, result, 0,  2);
        } else if (whatToFind == 'l'){
            if (tlvBlock.length < 4)
                return result;
            System.arraycopy( tlvBlock, 2, lengthInBytes, 0, 2);
            result = lengthInBytes;
        } else if (whatToFind == 'v') {
            // Five bytes is the minimum that leaves at least one value byte after the four header
            // bytes.
            if (tlvBlock.length < 5)
                return result;
            System.arraycopy( tlvBlock, 2, lengthInBytes, 0, 2);
            len = ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(lengthInBytes));
            if (len == 0)
                return result;
            // The block must hold at least 4 + len bytes, otherwise System.arraycopy throws
            // IndexOutOfBoundsException instead of null being returned.
            result = new byte[len];
            System.arraycopy( tlvBlock, 4, result, 0, len);
        }
        return result;
        
    }

    /**
     * Accepts a block only when all of these hold: it has at least five bytes, its length field
     * converts without error, that length is non-zero, and it equals exactly the number of bytes
     * after the four-byte header. For example, a 9-byte block passes only with a length field of
     * 5, so surplus bytes and missing bytes both fail.
     */
    public boolean validateTLV(byte[] tlvBlock) {
        boolean result = true;
        int validLen = 0;
        byte[] lengthInBytes = new byte[2];
        if (tlvBlock.length < 5)
            return false;
        
        System.arraycopy( tlvBlock, 2, lengthInBytes, 0, 2);
        try {
            validLen = ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(lengthInBytes));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (validLen == 0)
            return false;
        int valueLen = tlvBlock.length - 4;
        if (valueLen != validLen)
            return false;
        return result;
    }

    /**
     * Copies the first length bytes of the value, or returns null if the value is shorter. Called
     * with the output of findTLV 'v' and the same length field, it copies the whole value.
     */
    private byte[] getRequiredDataForSerialNumber(byte[] valueBlock, int length) {
        byte[] result = null;

        if (valueBlock.length < length)
            return result;

        result = new byte[length];
        System.arraycopy( valueBlock, 0, result, 0,  length);
        return result;
    }
    
    /**
     * Walks the fixed layout. Fields of 2, 1, 1, 1 and 3 bytes are always passed over, and the
     * network id is read whatever its flag holds. Each of the next three flag bytes is followed by
     * its 2, 2 or 3 bytes only when the flag converts to exactly 1; any other flag value means the
     * field is absent. The result is true only when the last flag is 1, and the block must be long
     * enough for every field read or arraycopy throws.
     */
    private boolean isSerialNumberPresent(byte[] serialNumberBlock) {
        boolean result = false;

        int cursor = 0;
        byte[] contractListTariffTemplate = new byte[2];
        byte[] contractListIsUsed = new byte[1];
        byte[] contractListPreference = new byte[1];
        byte[] contractNetworkIdOptionalFlag = new byte[1];
        byte[] contractNetworkId = new byte[3];
        byte[] contractProviderOptionalFlag= new byte[1];
        byte[] contractProvider= new byte[2];
        byte[] contractTariffOptionalFlag= new byte[1];
        byte[] contractTariff= new byte[2];
        byte[] contractSerialNumberOptionalFlag= new byte[1];
        byte[] contractSerialNumber= new byte[3];
        
        System.arraycopy( serialNumberBlock, cursor, contractListTariffTemplate, 0,  2);
        cursor += 2;
        System.arraycopy( serialNumberBlock, cursor, contractListIsUsed, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractListPreference, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkIdOptionalFlag, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkId, 0,  3);
        cursor += 3;
        System.arraycopy( serialNumberBlock, cursor, contractProviderOptionalFlag, 0,  1);
        cursor += 1;
        // The optional provider field shifts everything after it by two bytes, so the tariff flag
        // sits at offset 9 without it and 11 with it.
        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractProviderOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractProvider, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractTariffOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractTariffOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractTariff, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractSerialNumberOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractSerialNumberOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractSerialNumber, 0,  3);
            cursor += 3;
            result = true;
        }
        
        return result;
        
    }
    
    /**
     * Repeats the walk of isSerialNumberPresent and returns the three serial bytes, or null when
     * the serial flag is not 1. A change to the layout has to be made in all three walks.
     */
    byte[] getSerialNumber(byte[] serialNumberBlock) {
        byte[] result = null;

        int cursor = 0;
        byte[] contractListTariffTemplate = new byte[2];
        byte[] contractListIsUsed = new byte[1];
        byte[] contractListPreference = new byte[1];
        byte[] contractNetworkIdOptionalFlag = new byte[1];
        byte[] contractNetworkId = new byte[3];
        byte[] contractProviderOptionalFlag= new byte[1];
        byte[] contractProvider= new byte[2];
        byte[] contractTariffOptionalFlag= new byte[1];
        byte[] contractTariff= new byte[2];
        byte[] contractSerialNumberOptionalFlag= new byte[1];
        byte[] contractSerialNumber= new byte[3];
        
        System.arraycopy( serialNumberBlock, cursor, contractListTariffTemplate, 0,  2);
        cursor += 2;
        System.arraycopy( serialNumberBlock, cursor, contractListIsUsed, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractListPreference, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkIdOptionalFlag, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkId, 0,  3);
        cursor += 3;
        System.arraycopy( serialNumberBlock, cursor, contractProviderOptionalFlag, 0,  1);
        cursor += 1;
        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractProviderOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractProvider, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractTariffOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractTariffOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractTariff, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractSerialNumberOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractSerialNumberOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractSerialNumber, 0,  3);
            cursor += 3;
            result = contractSerialNumber;
        }
        
        return result;
        
    }

    /**
     * Repeats the walk once more but returns the offset of the first serial byte. With provider
     * and tariff present the offset is 2+1+1+1+3+1+2+1+2+1 = 15, and with neither it is 11. The 0
     * returned for an absent serial therefore never clashes with a real position.
     */
    private int getSerialNumberPosition(byte[] serialNumberBlock) {
        int result = 0;

        int cursor = 0;
        byte[] contractListTariffTemplate = new byte[2];
        byte[] contractListIsUsed = new byte[1];
        byte[] contractListPreference = new byte[1];
        byte[] contractNetworkIdOptionalFlag = new byte[1];
        byte[] contractNetworkId = new byte[3];
        byte[] contractProviderOptionalFlag= new byte[1];
        byte[] contractProvider= new byte[2];
        byte[] contractTariffOptionalFlag= new byte[1];
        byte[] contractTariff= new byte[2];
        byte[] contractSerialNumberOptionalFlag= new byte[1];
        byte[] contractSerialNumber= new byte[3];
        
        System.arraycopy( serialNumberBlock, cursor, contractListTariffTemplate, 0,  2);
        cursor += 2;
        System.arraycopy( serialNumberBlock, cursor, contractListIsUsed, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractListPreference, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkIdOptionalFlag, 0,  1);
        cursor += 1;
        System.arraycopy( serialNumberBlock, cursor, contractNetworkId, 0,  3);
        cursor += 3;
        System.arraycopy( serialNumberBlock, cursor, contractProviderOptionalFlag, 0,  1);
        cursor += 1;
        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractProviderOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractProvider, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractTariffOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractTariffOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractTariff, 0,  2);
            cursor += 2;
        }
        System.arraycopy( serialNumberBlock, cursor, contractSerialNumberOptionalFlag, 0,  1);
        cursor += 1;

        if (ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(contractSerialNumberOptionalFlag)) == 1) {
            System.arraycopy( serialNumberBlock, cursor, contractSerialNumber, 0,  3);
            // cursor is recorded before the serial bytes are passed over, so it points at the
            // first of them.
            result = cursor;
        }
        
        return result;
    }
    
    /**
     * Converts the given bytes to an int and returns null for values outside 0 to 0x3FFFF.
     * Otherwise it re-encodes the number through its hex text into three bytes, left-padded with
     * 0x00.
     */
    private byte[] toSerialNumberBytes(byte[] serialNum) {
        byte[] result = null;
        
        String serialNumStrB4 = ByteArrayUtilities.stringify_nospaces(serialNum);
        int serialNumInt = ByteArrayUtilities.convertHexStringToInt(serialNumStrB4);
        if (!isSerialNumInRange(serialNumInt))
            return result;
        // Integer.toHexString drops leading zeros, so the odd-length padding below keeps whole
        // bytes: 0x3FFFF gives "3ffff", which becomes "03ffff".
        String serialNumStrAfter = Integer.toHexString(serialNumInt);
        if ((serialNumStrAfter.length()%2) != 0)
            serialNumStrAfter = "0"+serialNumStrAfter;
        byte[] serialNumIncrementedByte = ByteArrayUtilities.byteify_nospaces(serialNumStrAfter);
        result = ByteArrayUtilities.padLeft(serialNumIncrementedByte, 3, (byte)0x00);
        return result;
        
    }

    /**
     * 0x3FFFF is the largest accepted value, and it fits in the three bytes of the serial field.
     */
    private boolean isSerialNumInRange(int serialNum) {
        if ((serialNum >= 0) && (serialNum <= 0x3FFFF))
            return true;
        return false;
    }

    /**
     * Overwrites three bytes at serialNumPosition in serialNumGiven and returns that same array,
     * so the caller's block changes in place. Returns null if either array has fewer than three
     * bytes, and the position plus three must lie inside serialNumGiven.
     */
    private byte[] replaceSerialNumber(byte[] serialNumGiven, int serialNumPosition, byte[] replacement) {
        if ((serialNumGiven.length < 3) || (replacement.length <3))
            return null;
        System.arraycopy( replacement, 0, serialNumGiven, serialNumPosition,  3);
        return serialNumGiven;
    }

    /**
     * Writes newValue over tlvBlock starting at offset 4 and returns the same array. The header is
     * untouched, so newValue must be no longer than the space after the header.
     */
    private byte[] replaceNewValue(byte[] tlvBlock, byte[] newValue) {
        System.arraycopy( newValue, 0, tlvBlock, 4,  newValue.length);
        return tlvBlock;
    }
    
    /**
     * Reads inp's length and value and returns inp unchanged when the serial flag is not 1.
     * Otherwise it patches the three serial bytes in a copy of the value and writes that copy back
     * over inp's value region, so inp itself is modified and returned.
     */
    public byte[] addSerialNumber(byte[] inp, byte[] givenSerialNum) {
        byte[] len = findTLV(inp, 'l');
        byte[] value = findTLV(inp, 'v');
        int length = ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(len));
        byte[] serialNumberBlock = getRequiredDataForSerialNumber(value, length);
        boolean serialNumPresent = isSerialNumberPresent(serialNumberBlock);
        if (!serialNumPresent)
            return inp;
        
        // The given bytes are range-checked and re-encoded to three bytes before being written at
        // the position the layout walk finds.
        byte[] serialNumBytes = toSerialNumberBytes(givenSerialNum);
        byte[] serialNumberBlockReplaced = replaceSerialNumber(serialNumberBlock, getSerialNumberPosition(serialNumberBlock), serialNumBytes);
        byte[] newTLV = replaceNewValue(inp, serialNumberBlockReplaced);
        return newTLV;
    }

    
    /**
     * Reads a block's serial field as an int, using the same header and layout parsing as
     * addSerialNumber. It returns 0 when the serial flag is not 1, which a caller cannot tell
     * apart from a stored serial of 0.
     */
    public int getSerialNumberForTLV(byte[] tlvBlock) {
        byte[] len = findTLV(tlvBlock, 'l');
        byte[] value = findTLV(tlvBlock, 'v');
        int length = ByteArrayUtilities.convertHexStringToInt(ByteArrayUtilities.stringify_nospaces(len));
        byte[] serialNumberBlock = getRequiredDataForSerialNumber(value, length);
        boolean serialNumPresent = isSerialNumberPresent(serialNumberBlock);
        if (!serialNumPresent)
            return 0;
        
        byte[] serialNumberBytes = getSerialNumber(serialNumberBlock);
        String serialNumStrB4 = ByteArrayUtilities.stringify_nospaces(serialNumberBytes);
        int serialNumInt = ByteArrayUtilities.convertHexStringToInt(serialNumStrB4);
        return serialNumInt;
    }
    
    /**
     * Calculates the serial number of a card.
     * 
     * Card is initialised - The serial number starts at 1
     * Card was sold (P-Card, or A-Card with application status 0x01) - incremented by one
     * Card has an e-purse (purse status 0x01) - incremented by one
     * Card is activated (application status 0x01) - incremented by one
     * 
     * @param inputApplicationStatus card status
     * @param inputCardType card type
     * @param inputPurseStatus card purse status
     * @return calculated serial number
     */
    public int calculateSerialNumber(byte[] inputApplicationStatus, String inputCardType, byte[] inputPurseStatus) {
        // inputCardType must be non-null because it is dereferenced in every path. Only byte 0 of
        // each status array is read, and a supplied empty application status array makes the
        // activation check throw ArrayIndexOutOfBoundsException.
        byte[] applicationStatus = null;
        byte[] tPurseStatus = null;
        int serialNumCount = 0;

        // Logging is guarded so the strings are built only when debug is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("i_iCardType = " + inputCardType);
        }
            
        /* Application status supplied */
        if (inputApplicationStatus != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("i_iapplicationStatus = " + ByteArrayUtilities.stringify(inputApplicationStatus));
            }
            
            applicationStatus = inputApplicationStatus;
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("o_oapplicationStatus = " + ByteArrayUtilities.stringify(applicationStatus));
            }
            
        } else {
            /* No application status: 0x00 for A-Cards, 0x01 otherwise */
            applicationStatus = new byte[1];
            applicationStatus[0] = 0;
            
            if (!inputCardType.equals(A_CARD)) {
                applicationStatus[0] = 1;
            }
        }

        /* Purse status supplied */
        if (inputPurseStatus != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("i_itPurseStatus = " + ByteArrayUtilities.stringify(inputPurseStatus));
            }
            
            tPurseStatus = inputPurseStatus;
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("o_otPurseStatus = " + ByteArrayUtilities.stringify(tPurseStatus));
            }
            
        } else {
            /* No purse status: 0x01 for P-Cards, 0x02 otherwise */
            
            tPurseStatus = new byte[1];
            tPurseStatus[0] = 1;
            
            if (!inputCardType.equals(P_CARD)) {
                tPurseStatus[0] = 2;
            }
        }
        
        /* If the card is initialised */
        serialNumCount = 1;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("serialNumberCalculation If the card is initialised, so serialNumCount = " + serialNumCount);
        }
        
        /* If the card was sold */
        if (inputCardType.equals(P_CARD) || (inputCardType.equals(A_CARD) && applicationStatus[0] == 1)) {
            // An A-card with status 0x01 counts as sold here and again as activated below, so it
            // gains two.
            serialNumCount++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("serialNumberCalculation .If the card was sold – true for P-Card, false for I-Card and true for an A-Card "
                        + "if applicationStatus is set to 0x01 , so serialNumCount = " + serialNumCount);
            }
        }
        
        /* If the card has an E-purse */
        try {
            // The surrounding catch only comes into play for a supplied empty purse array: the
            // index fails, the error is logged, and the purse increment is skipped.
            if (tPurseStatus != null && tPurseStatus[0] == 1) {
                serialNumCount++;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("serialNumberCalculation .If the card has an E-purse – true if tPurseStatus is set to 0x01 , so serialNumCount = " 
                            + serialNumCount);
                }
            }
            
        } catch (Exception e) {

            // Not re-thrown: logged and the calculation continues
            LOGGER.error("Not re-thrown!!!");
        }
        
        /* If the card is activated */
        if (applicationStatus[0] == 1) {
            // This applies to every card type, so any non-A card given no status gets this
            // increment from its default of 0x01.
            serialNumCount++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("serialNumberCalculation . If the card is activated – true if applicationStatus is set to 0x01"
                                + " , so serialNumCount = " + serialNumCount);
            }
        }

        // Worked results with both statuses null: a P-card gives 1+1+1+1 = 4, from defaults 0x01
        // and 0x01. Any other type except A gives 1+0+0+1 = 2, from defaults 0x01 and 0x02. An
        // A-card gives 1, from defaults 0x00 and 0x02. The maximum is 4.
        return serialNumCount;
    }
    
    /**
     * Converts numeric value in to byte array
     * @param data
     *            - Non-negative numeric field to be represented in minimum number of bytes.
     * @return Integer data converted in minimum bytes.
     */
    private byte[] renderToBytes ( int data )
    {
        // Eight hex digits cover any 32-bit int. Digits fill the buffer from the right, and
        // charPos marks the leftmost one written.
        char[] buf = new char[8];
        int charPos = 7;

        // Working on the negated value lets the loop use Java's truncating division and
        // non-positive remainders, so -(data % HEXA) is a digit from 0 to 15. A negative input
        // would become positive, skip the loop and fail at charAt, so callers pass only
        // non-negative values.
        data = -data;

        while ( data <= -HEXA )
        {
            // For example, 300 becomes -300, and -300 % 16 = -12 gives 'C' while data becomes -18.
            // Then -18 % 16 = -2 gives '2' and data becomes -1, which ends the loop. '1' is
            // written last, giving "12C", which byteify turns into 0x01 0x2C; zero gives "0" and a
            // single 0x00 byte.
            buf[charPos--] = HEXCHARS.charAt( -(data % HEXA) );
            data /= HEXA;
        }

        buf[charPos] = HEXCHARS.charAt( -data );

        return byteify( new String( buf, charPos, 8 - charPos ) );
    }

    /**
     * Converts a hexadecimal string in to byte array
     * @param data
     *            - Hexadecimal string to be converted in to byte array
     * @return Byte representation of hex string.
     */
    private byte[] byteify ( String data )
    {
        // Odd-length hex text gets one leading zero so every byte has two digits, for example
        // "12C" becomes "012C".
        if ( data.length() % 2 != 0 )
        {
            data = "0" + data;
        }

        return ByteArrayUtilities.byteify_nospaces( data );
    }
    
    /**
     * Validates a numeric field against its limits and renders it as a byte array;
     * values -1 to -4 are rendered as 0xFFFF to 0xFFFC
     * @param name
     *            - Name of the field to be validated
     * @param value
     *            - Actual value passed 
     * @param lowerLimit
     *            - lowerLimit;
     * @param upperLimit
     *            - upperLimit;
     * @param radix
     *            - radix for conversion - Hexa or deci
     * @param retLength
     *            - length for return array
     * @return rendered byte array, or null if the value is empty
     */
    private byte[] validateAndConvert ( String name, String value, int lowerLimit, int upperLimit, int radix, int retLength)
            throws RuntimeException
    {
        // A null or blank value is not an error and yields null; only non-blank input is parsed.
        if ( value != null && value.trim().length() != 0 )
        {
            try
            {
                int i = Integer.parseInt( value, radix );

                // Out-of-range values throw a plain Exception so they reach the same catch as
                // parse errors and are reported the same way.
                if ( i < lowerLimit || i > upperLimit )
                {
                    throw new Exception();
                }

                // Negative values pass only if lowerLimit allows them, and then only -1 to -4;
                // these ignore retLength and always come back as two bytes.
                if ( i < 0 )
                {
                    switch (i)
                    {
                        case -1 :
                            return byteify( "FFFF" );
                        case -2 :
                            return byteify( "FFFE" );
                        case -3 :
                            return byteify( "FFFD" );
                        case -4 :
                            return byteify( "FFFC" );
                        default :
                            throw new Exception();
                    }
                }

                // The even-length padding matters only for the hex branch, because the decimal
                // branch renders from the parsed int.
                if ( value.length() % 2 != 0 )
                {
                    value = "0" + value;
                }

                byte[] b_value = null;

                if ( radix == DECI )
                {
                    b_value = renderToBytes( i );
                }
                else if ( radix == HEXA )
                {
                    b_value = ByteArrayUtilities.byteify( value );
                }

                // The rendered bytes are right-aligned in a zero-filled array of retLength bytes,
                // so 300 in decimal with retLength 3 gives 00 01 2C. If they need more than
                // retLength bytes, the destination offset goes negative, arraycopy throws, and the
                // catch reports the value as invalid.
                byte[] ret = new byte[retLength];

                System.arraycopy( b_value, 0, ret, ret.length - b_value.length, b_value.length );

                return ret;

            }
            catch ( Exception e )
            {
                // Every failure inside the try, including parse errors and the exceptions thrown
                // above, is logged at warn and rethrown as a RuntimeException that carries the
                // original as its cause.
                String errMsg = "Invalid " + name + ": " + value;

                LOGGER.warn( errMsg, e );

                RuntimeException re = new RuntimeException( errMsg );
                re.initCause( e );
                throw re;
            }
        }
        return null;
    }
    
}
