/*
 * Opens the contact whose id is in the long-pressed view's nid tag. An id of zero or below opens
 * nothing and returns false, so the long press is reported as not consumed.
 */
package com.pelvitec.app.ping;

import android.view.View;

import com.valrevio.Z7.R;

/*package*/ class NidLongClickListener implements View.OnLongClickListener {

    NidLongClickListener(PingHomeScreen screen) {
        this.homeScreen = screen;
    }

    PingHomeScreen homeScreen;

    public boolean onLongClick(View v) {
        long nid = (Long)v.getTag(R.string.nid_tag);
        boolean didIt = false;
        if (nid > 0) {
            homeScreen.openContact(nid);
            didIt = true;
        }
        return didIt;
    }

}
