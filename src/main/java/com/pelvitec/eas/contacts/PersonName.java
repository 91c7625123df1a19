package com.pelvitec.eas.contacts;

import com.pelvitec.eas.model.PropertyItem;

/**
 * Name parts are kept as separate string properties. WbxmlEncoder writes only the parts that are
 * non-null, so an unset part is left out of the encoded contact rather than written empty.
 */
public class PersonName
extends PropertyItem {

    public PersonName() {
    }

    /**
     * Set the person's FIRST NAME.
     *
     * @param firstName First name string.
     */
    public void setFirstName(String firstName) {
        setProperty(FIRST_NAME, firstName);
    }

    /**
     * Set the person's LAST NAME.
     *
     * @param lastName LastName string.
     */
    public void setLastName(String lastName) {
        setProperty(LAST_NAME, lastName);
    }

    /**
     * Set MiddleName.
     *
     * @param middleName Middle name string.
     */
    public void setMiddleName(String middleName) {
        setProperty(MIDDLE_NAME, middleName);
    }

    /**
     * Set the name suffix.
     *
     * @param suffix Name suffix string.
     */
    public void setSuffix(String suffix) {
        setProperty(SUFFIX, suffix);
    }

    /**
     * Set the person's NICKNAME.
     *
     * @param nickname Nick name string.
     */
    public void setNickname(String nickname) {
        setProperty(NICKNAME, nickname);
    }

    /**
     * Set the person's DISPLAYNAME.
     *
     * @param displayName Display name string.
     */
    public void setDisplayName(String displayName) {
        // The display name is stored on its own and is never derived from the first, middle or
        // last name.
        setProperty(DISPLAY_NAME, displayName);
    }

    // Getters
    /**
     * @return First name property.
     */
    public String getFirstName() {
        return getString(FIRST_NAME);
    }

    /**
     * @return Last name property.
     */
    public String getLastName() {
        return getString(LAST_NAME);
    }

    /**
     * @return Middle name property.
     */
    public String getMiddleName() {
        return getString(MIDDLE_NAME);
    }

    /**
     * @return Display name property.
     */
    public String getDisplayName() {
        return getString(DISPLAY_NAME);
    }

    /**
     * @return Nick name property.
     */
    public String getNickname() {
        return getString(NICKNAME);
    }

    /**
     * @return Name suffix property.
     */
    public String getSuffix() {
        return getString(SUFFIX);
    }
}
