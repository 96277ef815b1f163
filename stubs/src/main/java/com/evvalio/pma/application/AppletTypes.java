package com.evvalio.pma.application;

/**
 * Stand-in for the host product's applet types: 2 a load file, 3 an applet instance.
 */
public class AppletTypes {

    public static final int LOAD_FILE = 2;
    public static final int APPLET = 3;

    public static String translate(int appletType) {
        return appletType == LOAD_FILE ? "load file" : appletType == APPLET ? "applet" : "applet type " + appletType;
    }
}
