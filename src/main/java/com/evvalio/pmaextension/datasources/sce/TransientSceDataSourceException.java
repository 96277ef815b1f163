package com.evvalio.pmaextension.datasources.sce;

/**
 * Exception for transient SCE errors.
 */
public class TransientSceDataSourceException extends RuntimeException {

    /**
     * @param message Exception message
     */
    public TransientSceDataSourceException(String message) {
        // This is unchecked, so callers can throw it without declaring it.
        super(message);
    }
}
