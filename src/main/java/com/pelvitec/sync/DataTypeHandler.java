package com.pelvitec.sync;

/**
 * Defines an interface for a class that wraps a SyncItemData object
 * and provides additional functionality.
 */
public interface DataTypeHandler {

    //Gets the data type that is wrapped by the handler
    short getDataType();

    //Gets the display text for the data elements is wrapping.
    String getDisplayText(SyncItemData realItem, int gcCount);

    //Deletes content of the object that is wrapped.
    boolean deleteContent(SyncItemData item, int i);
}
