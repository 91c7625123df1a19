/*
 * Lets an InactivityCallback tell its handler that its expiry changed or was cleared.
 */
package com.pelvitec.inactivity;

interface CallbackListener {

	void onCallbackChanged(InactivityCallback source);
}
