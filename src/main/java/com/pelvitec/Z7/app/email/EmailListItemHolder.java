/*
 * Holds the views of one list row so they are looked up once and reused when the row is rebound,
 * along with the row's selected state. The constructor only sets the adapter and marks the row
 * unselected; every view field is assigned by the code that creates the row.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;

/** Optimized view holder pattern. */
class EmailListItemHolder {

    final EmailListAdapter adapter;
    boolean selected;

    View rootView;
    View headerView;
    TextView subjectView;
    TextView senderView;
    TextView previewView;
    ImageView flagIcon;
    ImageView attachmentIcon;
    ImageView readIcon;
    ImageView priorityIcon;
    ImageView threadIcon;
    ListAdapterLinearLayout attachmentsLayout;
    TextView dateView;
    CheckBox selectBox;

    EmailListItemHolder(EmailListAdapter emailListAdapter) {
        adapter = emailListAdapter;
        selected = false;
    }
}
