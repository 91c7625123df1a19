package com.pelvitec.contact;

import java.util.TimerTask;

/**
 * Timer task that, when it fires, marks its BaseService owner finished by writing the flag
 * directly.
 */
class TimeoutTask extends TimerTask {
    final BaseService owner;

    TimeoutTask(BaseService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.finished = true;
    }
}
