package com.pelvitec.eas.contacts;

import com.pelvitec.eas.model.PropertyItem;

public class ContactRecord
extends PropertyItem {

    public ContactRecord() {
    }

    /**
     * Add a set of name properties to this object.
     * 
     * @param pnObject
     *            PersonName object containing the person's name info.
     */
    public void setName(PersonName pnObject) {
        // The PersonName is stored by reference, so later changes to it show up when the record is
        // encoded.
        setProperty(PERSON_NAME, pnObject);
    }

    /**
     * Convenience method for obtaining the PersonName property.
     *  @return PersonName object with P-N info, or null.
     */
    public PersonName getName() {
        // The cast assumes PERSON_NAME was set through setName.
        return (PersonName)getProperty(PERSON_NAME);
    }
}
