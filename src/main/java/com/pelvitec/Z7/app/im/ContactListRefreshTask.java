/*
 * Runnable queued by the content observer after a switch into mode 7. It runs a subscription check
 * when the activity's status column reads 6, then moves the parent tab activity to its first tab.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.app.widget.AbstractFrontActivity;

class ContactListRefreshTask implements Runnable {
        final ContactListContentObserver observer;
        ContactListRefreshTask(ContactListContentObserver o) {
            observer = o;
        }

        @Override
        public void run() {
            // The parent must be an AbstractFrontActivity or this cast throws. The status read
            // below relies on the cursor still sitting on the row the observer moved to.
            AbstractFrontActivity parent = (AbstractFrontActivity)observer.activity.getParent();

            // Status 6 needs a subscription check
            if(observer.activity.cursor.getInt(observer.activity.statusColumn) == 6) {
                observer.activity.checkSubscription();
            }

            // Switch the parent to its first tab
            parent.selectPosition(0);
        }
    }
