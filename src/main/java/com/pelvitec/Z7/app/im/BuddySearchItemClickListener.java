/*
 * Forwards a tap on any search result row to BuddySearchResults.startChat with the tapped view;
 * position and id are ignored, so whatever startChat needs must come from the view.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

class BuddySearchItemClickListener implements AdapterView.OnItemClickListener {

    final BuddySearchResults results;

    BuddySearchItemClickListener(BuddySearchResults results) {
        this.results = results;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {

        results.startChat(view);
    }
}
