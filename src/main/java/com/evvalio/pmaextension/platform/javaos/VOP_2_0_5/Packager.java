/*
 * Holds the VOP 2.0.5 packager's constants and reads system properties at construction: debug mode
 * turns on only when debugMode equals "y" ignoring case, and only then may dpFile replace the
 * default delivery package path.
 */
package com.evvalio.pmaextension.platform.javaos.VOP_2_0_5;

/**
 * Packager for VOP 2.0.5
 */

public class Packager {

    private static final String TRACE_PATTERN = "JAVACARD_2_0_5 PACKAGER";
    private boolean debugMode = false;
    String deliveryPackageFile = "c:\\dp_2_0_5.dat";

    public Packager() {
        String debugModeProp = System.getProperties().getProperty("debugMode");
        if (debugModeProp != null && debugModeProp.toLowerCase().equals("y")) {
            debugMode = true;
            String deliveryPackageFileProp = System.getProperties().getProperty("dpFile");
            if (deliveryPackageFileProp != null) deliveryPackageFile = deliveryPackageFileProp;
        }
    }

    private static final String SOFTCARD_CARD_ID_NAME = "cardId";

    private static int PREDELETE_OPCODE = 0x0d;

}
