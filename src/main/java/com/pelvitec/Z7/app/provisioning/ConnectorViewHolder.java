/*
 * Holds a list row's title and icon views so that a recycled row skips repeated findViewById
 * lookups.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.ImageView;
import android.widget.TextView;

class ConnectorViewHolder {
	TextView titleView;
	ImageView iconView;
	final ConnectorsAdapter adapter;

	ConnectorViewHolder(ConnectorsAdapter adapter) {
		this.adapter = adapter;
	}
}
