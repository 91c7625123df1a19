/*
 * Shows OK-only alert dialogs and toasts for the app. The int overloads resolve string resources
 * and all funnel into the CharSequence pair overload, which builds the dialog directly when
 * already on this handler's looper thread and otherwise posts the same work to it.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valrevio.Z7.R;

public class AlertHandler extends Handler
{
    private final Context m_context;

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, so the thread that
     * creates this object decides where posted alerts appear.
     */
    public AlertHandler(Context context)
    {
        m_context = context;
    }

    public void showAlert(final int titleId, final int messageId)
    {
        Resources res = m_context.getResources();
        showAlert(res.getString(titleId), res.getString(messageId));
    }

    public void showAlert(final int titleId, final CharSequence message)
    {
        showAlert(m_context.getResources().getString(titleId), message);
    }

    public void showAlert(final CharSequence title, final int messageId)
    {
        showAlert(title, m_context.getResources().getString(messageId));
    }

    public void showAlert(final CharSequence title, final CharSequence message)
    {
        // Comparing loopers keeps dialog creation on this handler's thread; a call from a
        // background thread posts a Runnable instead of building the dialog there.
        if (Looper.myLooper() == getLooper())
        {
            new AlertDialog.Builder(m_context).setTitle(title).setMessage(message).setPositiveButton(R.string.button_ok,
                    null).show();
        }
        else
        {
            post(new Runnable()
            {
                public void run()
                {
                    new AlertDialog.Builder(m_context).setTitle(title).setMessage(message).setPositiveButton(
                            R.string.button_ok, null).show();
                }
            });
        }
    }

    public void showServiceErrorAlert()
    {
        showAlert(R.string.error_service_not_bound_title, R.string.error_service_not_bound);
    }

    /**
     * msg is not read; the method only shows a short toast.
     */
    protected void promptDisconnectedEvent(final Message msg)
    {
        String promptMsg = "signed_out_prompt_with_error";
        Toast.makeText(m_context, promptMsg, Toast.LENGTH_SHORT).show();
    }
    
    public void showContactError(int errorType)
    {
        showAlert(R.string.about_page_lb_7tp_address, R.string.error_couldnt_open_inbox);
    }
}
