/*
 * Closes the join screen when the attached dialog button is pressed, whichever button index
 * arrives.
 */
package com.pelvitec.app.ping;

import android.content.DialogInterface;

/*package*/ class JoinCancelDialogListener implements DialogInterface.OnClickListener {

    JoinCancelDialogListener(ProvJoin join) {
        this.join = join;
    }

    ProvJoin join;

    public void onClick(DialogInterface dialog, int which) {
        join.finish();
    }

}
