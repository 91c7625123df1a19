/*
 * Runs when the join screen's pending step comes due, and cancels the pending timeout. For pending
 * action 1, a boolean resource decides the outcome: either failed validation blocks use and an
 * error status is shown, or the user is prompted for a phone number. Any other action shows the
 * join timeout dialog.
 */
package com.pelvitec.app.ping;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

/*package*/ class JoinValidationRunnable implements Runnable {

    JoinValidationRunnable(ProvJoin join) {
        this.join = join;
    }

    ProvJoin join;

    public void run() {
        try {
            // The action is copied before cancelPendingTimeout so the branch uses the value
            // present when the runnable started.
            int action = join.pendingAction;
            join.cancelPendingTimeout();
            if (action == 1) {
                boolean blocks = join.getResources().getBoolean(R.integer.general_msisdn_validation_blocks_usage);
                if (blocks) {
                    Z7Logger.severe("ProvJoin", "Failed msisdn validation blocks usage");
                    join.handler.removeMessages(50);
                    join.showStatus(R.string.err_text_join_ping_validation);
                } else {
                    join.promptForPhoneNumber(null);
                }
            } else {
                join.showJoinTimeoutDialog();
            }
        } catch (Exception e) {
            // Exceptions and Errors are both only printed, so neither propagates out of run.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

}
