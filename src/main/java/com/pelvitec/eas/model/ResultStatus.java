/*
 * Carries a result as three properties in the inherited map: an Integer status plus a String code
 * and a String description, each null until set.
 */
package com.pelvitec.eas.model;

public class ResultStatus extends PropertyItem {

    public void setStatus(Integer status) {
        setProperty(STATUS, status);
    }

    public void setDescription(String descr) {
        setProperty(DESCRIPTION, descr);
    }

    public void setCode(String code) {
        setProperty(CODE, code);
    }

    public Integer getStatus() {
        return getInteger(STATUS);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public String getCode() {
        return getString(CODE);
    }
}
