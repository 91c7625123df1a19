/*
 * Names three body encodings, TEXT, HTML and MIME; isHtml is true only for HTML.
 */
package com.pelvitec.calendar.sync;

/**
 * <b>Body type.</b>
 */
public enum BodyType {
    TEXT, HTML, MIME;

    public boolean isHtml() {
        return this == HTML;
    }
}
