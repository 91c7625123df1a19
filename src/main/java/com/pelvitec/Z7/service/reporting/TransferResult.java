package com.pelvitec.Z7.service.reporting;

/**
 * Possible results of a report transfer.
 * 
 */
public enum TransferResult {

    /** successful result */
    OK,
    /** fail result */
    FAIL;
}
