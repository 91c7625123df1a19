/*
 * Runnable that switches the hosting tab activity to its first tab. getParent must return an
 * AbstractFrontActivity, or the cast fails.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.app.widget.AbstractFrontActivity;

class ParentTabRefreshTask implements Runnable  {
    final ContactListActivity activity;
    ParentTabRefreshTask(ContactListActivity ctx) {
        activity = ctx;
    }

    @Override
    public void run() {
        AbstractFrontActivity parentTab = (AbstractFrontActivity)activity.getParent();

        // Switch the parent to its first tab
        parentTab.selectPosition(0);
    }
}
