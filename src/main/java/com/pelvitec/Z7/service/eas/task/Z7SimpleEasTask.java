/*
 * Wraps any prebuilt EASTask so it runs through the Z7 task flow, with an optional listener told
 * of completion or failure. execute hands the wrapped task to the base class, and the two handlers
 * forward the outcome to the listener.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.util.Failure;

public class Z7SimpleEasTask extends Z7EasTask
{
    private final EASTask mTask;
    private final IZ7TaskResultListener mListener;

    public Z7SimpleEasTask(EASAccount account, EASTask task)
    {
        this(account, task, null);
    }

    public Z7SimpleEasTask(EASAccount account, EASTask task, IZ7TaskResultListener listener)
    {
        this(SDTask.Type.EAS_SIMPLE_TASK, account, task, listener);
    }

    /**
     * The two shorter constructors end here with type EAS_SIMPLE_TASK, and the two-argument one
     * passes a null listener, which turns off both callbacks.
     */
    public Z7SimpleEasTask(SDTask.Type aType, EASAccount account, EASTask task, IZ7TaskResultListener aListener)
    {
        super(aType, account.getEasEventHandler());
        mListener = aListener;
        mTask = task;
    }

    @Override
    public void execute() throws EasException
    {
        executeEasTask(mTask);
    }

    @Override
    protected void handleSDTaskFinished()
    {
        if (mListener != null)
        {
            mListener.taskCompleted();
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException aException) throws Failure
    {
        if (mListener != null)
        {
            mListener.taskFailed();
        }
        // Returns false after notifying, whatever the exception code.
        return false;
    }
}
