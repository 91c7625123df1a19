/*
 * Body formats for email, with a helper that tests for HTML.
 */
package com.pelvitec.eas.protocol.sync;

public enum EmailBodyContentType {
	TEXT, HTML, MIME;
	
	public boolean isHtml() {
		return this == HTML;
	}
}
