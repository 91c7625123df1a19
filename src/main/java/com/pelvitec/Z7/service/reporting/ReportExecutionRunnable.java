package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.service.task.SDTask;

class ReportExecutionRunnable implements Runnable {
    final SchedulerReportExecutor owner;
    final SDTask task;

    ReportExecutionRunnable(SchedulerReportExecutor executor, SDTask t) {
        owner = executor;
        task = t;
    }

    @Override
    public void run() {
        // executeTransfer is synchronized on the executor, so a transfer cannot overlap the
        // onSuccess and onFailure callbacks.
        owner.executeTransfer(task);
    }
}
