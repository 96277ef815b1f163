package com.evvalio.pma.application;

/**
 * Stand-in for the host product's description of one data element of an application image: its name, data type,
 * location and expected length.
 */
public class ImageDataElements implements java.io.Serializable {

    private final String name;
    private final String dataType;
    private final int location;
    private final int expectedLength;

    public ImageDataElements(String name, String dataType, int location, int expectedLength) {
        this.name = name;
        this.dataType = dataType;
        this.location = location;
        this.expectedLength = expectedLength;
    }

    /** An element of no fixed length. */
    public ImageDataElements(String name, String dataType, int location) {
        this(name, dataType, location, 0);
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public int getLocation() {
        return location;
    }

    public int getExpectedLength() {
        return expectedLength;
    }
}
