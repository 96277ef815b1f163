package com.evvalio.pma.application;

import java.util.Vector;

/**
 * Stand-in for the host product's application image template: code block, data block (and their TLS forms) and the
 * descriptions of the data elements. Each call gives a fresh copy of a block, since engines write into it.
 */
public class ApplicationImage {

    private final byte[] codeBlock;
    private final byte[] dataBlock;
    private final byte[] tlsCodeBlock;
    private final byte[] tlsDataBlock;
    private final Vector<ImageDataElements> imageDataElements;

    public ApplicationImage(byte[] codeBlock, byte[] dataBlock, byte[] tlsCodeBlock, byte[] tlsDataBlock,
                            Vector<ImageDataElements> imageDataElements) {
        this.codeBlock = codeBlock;
        this.dataBlock = dataBlock;
        this.tlsCodeBlock = tlsCodeBlock;
        this.tlsDataBlock = tlsDataBlock;
        this.imageDataElements = imageDataElements;
    }

    public byte[] getCodeBlock() {
        return codeBlock == null ? null : codeBlock.clone();
    }

    public byte[] getDataBlock() {
        return dataBlock == null ? null : dataBlock.clone();
    }

    public byte[] getTLSCodeBlock() {
        return tlsCodeBlock == null ? null : tlsCodeBlock.clone();
    }

    public byte[] getTLSDataBlock() {
        return tlsDataBlock == null ? null : tlsDataBlock.clone();
    }

    public Vector<ImageDataElements> getImageDataElements() {
        return imageDataElements;
    }
}
