/*
 * Shows or hides the priority icon next to the editor's priority spinner, according to the
 * selected position.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valrevio.Z7.R;

class EmailEditorPriorityListener implements android.widget.AdapterView.OnItemSelectedListener {

    final EmailEditor editor;

    EmailEditorPriorityListener(EmailEditor editor) {
        this.editor = editor;
        // The icon view is looked up only once, so the editor's layout must already be set when
        // this listener is built.
        priorityIcon = (android.widget.ImageView)editor.findViewById(R.id.priority_icon);
    }
    ImageView priorityIcon;

    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // Position 0 shows the high-importance icon and position 2 the low one; position 1, or any
        // other position, hides the icon.
        switch (pos)
            {
            default : 
                priorityIcon.setVisibility(View.GONE);
                break;

            case 0: 
                priorityIcon.setVisibility(View.VISIBLE);
                priorityIcon.setImageDrawable(editor.getResources().getDrawable(R.drawable.importance_high));
                break;

            case 1: 
                priorityIcon.setVisibility(View.GONE);
                break;

            case 2: 
                priorityIcon.setVisibility(View.VISIBLE);
                priorityIcon.setImageDrawable(editor.getResources().getDrawable(R.drawable.importance_low));
                break;
            }
    }

    /**
     * Clearing the selection leaves the icon as it is.
     */
    public void onNothingSelected(AdapterView parent) {
    }
}
