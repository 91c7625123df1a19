package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.token.Result;

import org.apache.log4j.Logger;

/**
 * Mail address entry for synchronizing mail addresses between client device and server
 */
public class Z7MailAddress extends IntArrayMap {

    /**
     * Logs type mismatches found by isValidObject.
     */
    private static final Logger m_logger;

    static {
        m_logger = Logger.getLogger("com.pelvitec.sync.Z7MailAddress");
    }

    public Z7MailAddress() {
        this(3);
    }

    public Z7MailAddress(final int capacity) {
        super(capacity);

    }

    /**
     * Sets all four fields; the id and type are stored as Integer, the type isValidObject expects.
     */
    public Z7MailAddress(int addressId, String address, String displayName, int addressType) {
        this();

        setAddressId(addressId);
        setAddress(address);
        setDisplayName(displayName);
        setAddressType(addressType);
    }

    public Z7MailAddress(IntArrayMap map) {
        super(map);
    }

    /**
     * Sets the address ID in the key map
     *
     * @param addressId integer value containing ID of the address
     * @return Z7_OK
     */
    public Result setAddressId(int addressId) {
        // Stored as Integer so that isValidObject accepts the value.
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID, new Integer(addressId));
        return Result.Z7_OK;
    }

    /**
     * returns the integer value of the address ID key map
     * @return int value mapped to the address id key or -1 if not found
     */
    public int getAddressId() {
        // -1 marks a missing id, so an unset id can be told apart from 0.
        return getInt(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID, -1);
    }

    /**
     * sets the address string in the key map
     *
     * @param address String value containing address
     * @return Z7_OK
     */
    public Result setAddress(String address) {
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS, address);
        return Result.Z7_OK;
    }

    /**
     * returns the string value of the address key map
     * @return String value of the address key or null if not found
     */
    public String getAddress() {
        return getString(Z7Constants.Z7_KEY_MAIL_ADDRESS);
    }

    /**
     * sets the Display name in the key map
     *
     * @param displayName String value for the display name
     * @return Z7_OK
     */
    public Result setDisplayName(String displayName) {
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME, displayName);
        return Result.Z7_OK;
    }

    /**
     * returns the string value of the display name key map
     * @return String value of the display name key or null if not found
     */
    public String getDisplayName() {
        return getString(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME);
    }

    /**
     * sets the Address type in the key map
     *
     * @param addressType int  value for the Address type
     * @return Z7_OK
     */
    public Result setAddressType(int addressType) {
        // Stored as Integer so that isValidObject accepts the value.
        put(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE, new Integer(addressType));
        return Result.Z7_OK;
    }

    /**
     * returns the integer value of the address type key map
     *
     * @return integer value mapped to the address type key or 0 if not found
     */
    public int getAddressType() {
        // A missing type reads as 0, the same as a stored 0.
        return getInt(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE, 0);
    }

    /**
     * Returns the name of the given key
     *
     * @param key integer value to use to query for the value in map
     * @return name of the key, or null if the key is unknown
     */
    public String getNameForKey(int key) {
        // Only the address, display name and type keys have names. The address id key and any
        // other key give null.
        if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS) {
            return "address";
        } else if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) {
            return "display_name";
        } else if (key == Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) {
            return "type";
        } else {
            return null;
        }
    }

    /**
     * checks to see if the values in the key map are valid entries
     *
     * @return true if all values mapped are valid and false otherwise
     */
    public boolean isValidObject() {
        // Missing values pass, and only a value of the wrong type fails. Checks run in the order
        // id, address, display name, type, and stop at the first failure, so only that one is
        // logged.
        if ((get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) != null) && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
            return false;
        } else if ((get(Z7Constants.Z7_KEY_MAIL_ADDRESS) != null) && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS) instanceof String)) {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
            return false;
        } else if ((get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) != null) && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) instanceof String)) {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
            return false;
        } else if ((get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) != null) && !(get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) instanceof Integer)) {
            m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
            return false;
        }
        return true;
    }
}
