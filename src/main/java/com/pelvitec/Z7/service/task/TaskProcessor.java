/*
 * Forms the base of a local task queue. Tasks built from requests are held in a bounded queue and
 * run through a ClientScheduler, which calls a RequirementCheckingRunner; the runner checks
 * connectivity before passing each task to the subclass's executeTask. The paused mark set by
 * tryRunTask keeps a task from being scheduled twice until the runner clears it. Removal,
 * cancellation and the lookup of timeout monitors work by scanning the queue for an id, and
 * completing a task removes it from its owner's queue.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.contact.ClientContext;
import com.pelvitec.token.Result;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class TaskProcessor
{
    protected ArrayBlockingQueue queue;
    /**
     * A single handler serves every task this processor schedules.
     */
    private TaskHandler        handler = new RequirementCheckingRunner(this);
    protected final ClientContext   executor;
    private ClientScheduler    dispatcher;

    public TaskProcessor(ClientContext executor, ClientScheduler dispatcher)
    {
        this.executor = executor;
        this.dispatcher = dispatcher;
        // Holds 1024 tasks; when it is full, offer returns false and submitTaskDelayed returns 0.
        this.queue = new ArrayBlockingQueue(1024);
    }

    public int submitTask(TaskRequest taskRequest, Object taskData)
    {
        return submitTaskDelayed(taskRequest, taskData, 0);
    }

    public int submitTaskDelayed(TaskRequest taskRequest, Object taskData, int delay)
    {
        Z7Logger.finest("Z7ClientTaskProcessor", "addLocalAsyncTask " + taskRequest + " :"+taskRequest);

        Task task = new Task(this, taskRequest);

        task.setResult(taskData);
        // Marks the task from the eligibility check; the base isTaskEligible returns false.
        task.setDismissed(isTaskEligible(taskRequest));

        // The task is queued before it is scheduled, so it is already in the queue when the runner
        // picks it up. If the queue is full, tryRunTask is skipped; if scheduling fails, the task
        // is taken back out. In both cases the returned id is 0.
        if ((!queue.offer(task)) || Result.isError(tryRunTask(task, delay)))
        {
            queue.remove(task);
            task = null;
        }

        Z7Logger.finest("Z7ClientTaskProcessor", "addLocalAsyncTask - after adding B:" + task + "  Data:" + 0);

        return task == null ? 0 : task.getId();
    }

    public Result removeTask(Task task)
    {
        Result result = Result.NOT_FOUND;

        int taskId = task.getId();

        Z7Logger.finest("Z7ClientTaskProcessor", "removeLocalTask - start B:" + null + "  Data:" + taskId);
        // Only the first task with the id is removed; onTaskRemoved runs even when nothing
        // matched.
        for (final Task currTask : (ArrayBlockingQueue<Task>) queue)
        {
            if (taskId == (currTask.getId()))
            {
                queue.remove(currTask);
                result = Result.OK;

                Z7Logger.finest("Z7ClientTaskProcessor", "removeLocalTask - end - found B:" + currTask + "  Data:" + taskId);
                break;
            }
        }

        if (Result.NOT_FOUND.equals(result))
        {
            Z7Logger.finest("Z7ClientTaskProcessor", "removeLocalTask - end - not found B:" + null + "  Data:" + taskId);
        }

        onTaskRemoved(task);

        return result;
    }

    public Task findTask(int oid)
    {
        // Scans the queue in order and returns the first task with the id, or null if there is
        // none.
        for (Iterator it = queue.iterator(); it.hasNext();)
        {
            Task task = (Task) it.next();
            if (task.getId() == oid)
                return task;
        }

        return null;
    }

    public Task cancelTask(int taskId)
    {
        Z7Logger.finest("Z7ClientTaskProcessor", "cancelTask - start B:" + null + "  Data:" + taskId);

        for (Iterator it = queue.iterator(); it.hasNext();)
        {
            Task currTask = (Task) it.next();
            if (currTask.getId() != taskId)
                continue;

            // A terminal task is stopped first; if that fails, null is returned and the task's
            // state is left unchanged.
            if (currTask.isTerminal())
            {
                if (Result.isError(stopTask(currTask)))
                {
                    currTask = null;
                    return currTask;
                }
            }

            // A matching task ends up CANCELLING and scheduled. For a terminal task, the earlier
            // stopTask has already marked it paused, so the stopTask below returns OK without
            // scheduling it twice.
            currTask.setState(TaskState.Z7_TASK_STATE_CANCELLING);

            Z7Logger.finest("Z7ClientTaskProcessor", "cancelTask - end - found task B:" + currTask + "  Data:" + taskId);

            stopTask(currTask);

            return currTask;
        }

        return null;
    }

    /**
     *
     * Cancels a monitor task (monitorType) for the given taskId
     * @param oid the id of the task that is being monitored
     */
    public Task cancelTimeoutMonitor(int oid)
    {
        for (Iterator it = queue.iterator(); it.hasNext();)
        {
            Task task = (Task) it.next();
            // A monitor is a task of the timeout-monitor type whose result holds the monitored
            // task's id as an Integer, as startTimeoutMonitor stores it.
            if (task.getType() != TimeoutTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR)
                continue;

            Integer monitoredTaskId = (Integer) task.getResult();
            if(monitoredTaskId != null)
            {
                int taskId = monitoredTaskId.intValue();
                // Only the first live monitor for the id is cancelled; terminal monitors are
                // skipped.
                if(taskId == oid && !task.isTerminal())
                {
                    Z7Logger.fine("Z7ClientTaskProcessor", String.format("Cancelling monitor task of id: %d that was monitoring task: %d", task.getId(), oid));
                    cancelTask(task.getId());
                    return task;
                }
            }
        }
        return null;
    }

    
    public int nextTaskId()
    {
        return SDTask.nextId();
    }

    protected boolean isTaskEligible(TaskRequest taskRequest)
    {
        // With this default, no request waits for a connection, and the runner never defers a
        // task.
        return false;
    }

    protected boolean isOnline()
    {
        // Reports online by default; subclasses override this and isTaskEligible to make tasks
        // wait for a network.
        return true;
    }

    private void onTaskRemoved(Task task)
    {
        Z7Logger.info("Z7ClientTaskProcessor", "taskRemoved." + task);
    }

    public void completeTask(Task task)
    {
        // Errors are logged at info level and other non-OK states at fine level; OK tasks are not
        // logged.
        if (task.getState() == TaskState.Z7_TASK_STATE_ERROR)
            Z7Logger.info("Z7ClientTaskProcessor", "error:" + task);
        else if (task.getState() != TaskState.Z7_TASK_STATE_OK)
            Z7Logger.fine("Z7ClientTaskProcessor", "handleTaskCompletion:" + task);

        // A task with no owner is only logged, not removed from any queue.
        if (task.getOwner() != null)
            task.getOwner().removeTask(task);
    }

    /**
     * Ends the task with the given state, invoking the handleTaskCompletion task operation
     */
    public void finishTask(Task task, Result result)
    {
        // Any error result maps to the ERROR state and everything else to OK before completion.
        task.setState(Result.isError(result) ? TaskState.Z7_TASK_STATE_ERROR : TaskState.Z7_TASK_STATE_OK);
        completeTask(task);
    }

    public void startTimeoutMonitor(Task monitorTask, int timeout)
    {
        // A live task is set to WAITING and a monitor task is queued to run after the timeout in
        // ms, carrying this task's id. A terminal task that is not paused is scheduled at once
        // instead.
        if(!monitorTask.isTerminal())
        {
            monitorTask.setState(TaskState.Z7_TASK_STATE_WAITING);
            Z7Logger.info("Z7ClientTaskProcessor", String.format("Starting monitoring of task %d with timeout of %d [ms]", monitorTask.getId(), timeout));
            // The monitor's id is not kept; cancelTimeoutMonitor finds the monitor later by the
            // monitored task's id.
            submitTaskDelayed(TimeoutTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR, Integer.valueOf(monitorTask.getId()), timeout);
        }
        else if(!monitorTask.isPaused())
        {
            //Nothing to monitor, the task is already terminal
            stopTask(monitorTask);
        }
    }

    public abstract Result executeTask(Task task);

    public Result stopTask(Task taskObject)
    {
        // Reschedules with no delay; the runner and executeTask decide what to do from the task's
        // state.
        return tryRunTask(taskObject, 0);
    }

    final Result tryRunTask(Task task, int delay)
    {
        // A paused task is already scheduled but not yet picked up, so OK is returned without
        // scheduling it again.
        if (task.isPaused())
            return Result.OK;

        task.setPaused(true);

        // Returns FAILED when the scheduler refuses the task; submitTaskDelayed then takes the
        // task back out of the queue.
        return dispatcher.schedule(handler, task, delay) ? Result.OK : Result.FAILED;
    }
}
