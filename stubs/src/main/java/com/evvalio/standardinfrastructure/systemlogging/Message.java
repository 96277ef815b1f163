package com.evvalio.standardinfrastructure.systemlogging;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host product's system log: writes through log4j.
 */
public class Message {

    private static final Logger logger = Logger.getLogger(Message.class);

    public static void error(String text) {
        logger.error(text);
    }

    public static void event(String text) {
        logger.info(text);
    }

    public static void trace(String text) {
        logger.trace(text);
    }
}
