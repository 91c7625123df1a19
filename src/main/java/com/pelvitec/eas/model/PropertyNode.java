package com.pelvitec.eas.model;

/**
 * A property node within an WBXML-document.
 */
public class PropertyNode extends PropertyItem {

    /**
     * Node keyed by server id and an Integer status, both stored as properties.
     */
    public PropertyNode() {
        super();
    }

    public PropertyNode(String key) {
        super(key);
    }    

    /**
     * Sets serverId on Syncronize operations
     */
    @Override
    public void setServerId(String value) {
        setProperty(SERVER_ID, value);
    }

    /**
     * Obtains serverId on Syncronize operations
     */
    @Override
    public String getServerId() {
        return getString(SERVER_ID);
    }

    /**
     * Sets status for operations on server
     */
    public void setStatus(Integer value) {
        // Status is kept as an Integer, so null may be stored.
        setProperty(STATUS, value);
    }

    /**
     * Obtains status for operations on server
     */
    public Integer getStatus() {
        return getInteger(STATUS);
    }

}
