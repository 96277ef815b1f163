package com.evvalio.pma.delivery;

/**
 * Stand-in for the host product's APDU template of an operation: header, expected length, the kind of command
 * (0 command, 7 PUT DATA, 8 PUT KEY, 15 STORE DATA, 16 APPEND RECORD, 17 encrypted PIN) and its body image.
 */
public class CommandHolder implements java.io.Serializable {

    public byte cla;
    public byte instruction;
    public byte param1;
    public byte param2;
    public int lengthExpected;
    public int commandId;
    public int commandType;
    public int dataLength;
    public BuildImageHolder image;
}
