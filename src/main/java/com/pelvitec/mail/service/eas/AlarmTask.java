/*
 * Wraps a Runnable with a tag: when run, it logs the tag and then runs the wrapped task on the
 * same thread.
 */
package com.pelvitec.mail.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;

class AlarmTask implements Runnable {
    final EasAccount account;
    final String tag;
    final Runnable task;

    AlarmTask(EasAccount account, String tag, Runnable task) {
        this.account = account;
        this.tag = tag;
        this.task = task;
    }

    @Override
    public void run() {
        Z7Logger.info("EASAccount", "EAS Alarm triggered: " + this.tag);
        this.task.run();
    }
}
