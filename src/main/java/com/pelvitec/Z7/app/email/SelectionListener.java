/*
 * Notified whenever the email selection set changes.
 */
package com.pelvitec.Z7.app.email;

interface SelectionListener {
	public void onChanged();
}
