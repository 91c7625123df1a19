/*
 * Handles taps on chat history rows. In delete mode it returns right after logging and leaves
 * selection to the list. Otherwise the tapped MessageView's links are offered in a chooser dialog.
 * Picking a link goes to OpenLinkClickListener and Cancel goes to DismissDialogClickListener; the
 * link listener reads the URL list built here.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;

class LinkItemClickListener implements AdapterView.OnItemClickListener {
	final ChatView chatView;

	LinkItemClickListener(ChatView chatView) {
		this.chatView = chatView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps on views other than MessageView do nothing.
		if (view instanceof MessageView) {
			Z7Logger.finest(
					"ChatView",
					(new StringBuilder()).append("item at ").append(position).append(" was ")
							.append(chatView.historyList.isItemChecked(position)).toString());
			if (chatView.deleteMode) {
				Z7Logger.finest(
						"ChatView",
						(new StringBuilder()).append("item at ").append(position)
								.append(" is now ").append(chatView.historyList.isItemChecked(position))
								.toString());
				return;
			}
			Z7Logger.fine("ChatView", (new StringBuilder())
					.append("Item at position ").append(position).append(" clicked..").toString());
			URLSpan urls[] = ((MessageView) view).getUrls();
			// A message with no links opens no dialog.
			if (urls.length != 0) {
				// The list order matches the dialog rows, so OpenLinkClickListener can index it
				// with the clicked position.
				ArrayList urlList = new ArrayList(urls.length);
				URLSpan spans[] = urls;
				for (URLSpan span : spans) {
					urlList.add(span.getURL());
					Z7Logger.finest("ChatView",
							(new StringBuilder()).append("Link '").append(span.getURL()).append(
									"' found...").toString());
				}

				ArrayAdapter adapter = new ArrayAdapter(chatView.activity,
						android.R.layout.select_dialog_item, urlList);
				android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
						chatView.activity);
				b.setTitle(R.string.select_link_title);
				b.setCancelable(true);
				b.setAdapter(adapter, new OpenLinkClickListener(this, urlList));
				b.setNegativeButton(R.string.button_cancel, new DismissDialogClickListener(this));
				b.show();
			}
		}
	}
}
