/*
 * Serves as the handler the scheduler runs for each TaskProcessor task. It clears the task's
 * paused mark and works out whether the task can run. A task that needs a connection is requeued
 * after 2000 ms; any other task goes to its owner's executeTask, and if its requirements failed it
 * is first marked as an error.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.ErrorCode;
import com.pelvitec.util.Failure;
import com.pelvitec.token.Result;

class RequirementCheckingRunner implements TaskHandler
{
    final TaskProcessor processor;

    RequirementCheckingRunner(TaskProcessor taskProcessor)
    {
        this.processor = taskProcessor;
    }

    @Override
    public Result handle(Task task)
    {
        if (task != null)
        {
            // tryRunTask skips a task that is still paused, so clearing the mark lets the task be
            // scheduled again.
            task.setPaused(false);

            Result rc = Result.OK;
            TaskProcessor eventLoop = task.getOwner();
            Result result = task.checkStatus();
            
            if (processor.isTaskEligible(task.getType()) && !processor.isOnline()) {

                // sequence counts the deferrals made while offline; from 0 it allows 8 deferrals
                // of 2000 ms (about 16 s), and the next offline pass gives RETRY_LIMIT_REACHED.
                if (task.sequence >= 8) {
                    result = Result.RETRY_LIMIT_REACHED;
                } else {
                    result = Result.NEEDS_CONNECTION;
                    task.sequence++;
                }
            }

            // doRun is true when the result is an error, meaning the task must not run normally.
            boolean doRun = Result.isError( result);
            
            if (doRun && result.equals(Result.NEEDS_CONNECTION))
            {
                long ping_delay = 2000;
                Z7Logger.finest("Z7ClientTaskProcessor",
                        String.format("Task id: %s, type: %s needs connection, deferring for %s ms", task.getId(), task.getType(), ping_delay));
                
                //The task needs a connection, so it is requeued with a delay.
                processor.tryRunTask(task, (int) ping_delay);
            }
            else
            {
                if (doRun)
                {
                    Z7Logger.finest("Z7ClientTaskProcessor", String.format("Task id: %s, type: %s couldn't get requirements fulfilled to run aborting", task.getId(), task.getType()));
                    // Any error other than the retry limit, including one from checkStatus, is
                    // recorded as REQUIREMENTS_NOT_MET.
                    task.setError(new Failure(Result.RETRY_LIMIT_REACHED.equals(result) ? ErrorCode.RETRY_LIMIT_REACHED : ErrorCode.REQUIREMENTS_NOT_MET));
                    task.setState(TaskState.Z7_TASK_STATE_ERROR);
                }
                // executeTask runs in both branches; a task that failed its checks reaches it
                // already in the error state.
                eventLoop.executeTask(task);
            }
        }
        // Returns OK on every path; the outcome is carried by the task's state.
        return Result.OK;
    }
}
