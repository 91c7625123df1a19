/*
 * Opens the link chosen in the chooser dialog with an ACTION_VIEW intent, using the clicked row
 * index into the shared list, and tags the intent with this app's package name as the browser
 * application-id extra.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

class OpenLinkClickListener implements DialogInterface.OnClickListener {
	final LinkItemClickListener owner;
	final ArrayList links;

	OpenLinkClickListener(LinkItemClickListener owner, ArrayList links) {
		this.owner = owner;
		this.links = links;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String url = (String) links.get(which);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("com.android.browser.application_id", owner.chatView.activity
				.getPackageName());
		owner.chatView.activity.startActivity(intent);
	}
}
