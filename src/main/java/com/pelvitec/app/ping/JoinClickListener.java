/*
 * Starts the join flow on the join screen when the attached view is clicked.
 */
package com.pelvitec.app.ping;

import android.view.View;

/*package*/ class JoinClickListener implements View.OnClickListener {

    JoinClickListener(ProvJoin join) {
        this.join = join;
    }

    ProvJoin join;

    public void onClick(View v) {
        join.startJoin();
    }

}
