package com.evvalio.pma.application;

/**
 * Stand-in for the host product's exception: a build engine could not build the image.
 */
public class BuildEngineException extends Exception {

    public BuildEngineException(String message) {
        super(message);
    }
}
