package com.evvalio.pma.platform;

/**
 * Stand-in for the host product's exception: a packager could not build a command or a delivery package.
 */
public class PackagerException extends Exception {

    public PackagerException(String message) {
        super(message);
    }
}
