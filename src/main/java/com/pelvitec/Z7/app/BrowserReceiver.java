package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Watches the storage the file browser shows: when it goes away the browser closes, when it
 * comes back the browser shows it again from its root.
 */
class BrowserReceiver extends BroadcastReceiver
{
    private final FileBrowserActivity browser;

    BrowserReceiver(FileBrowserActivity browser)
    {
        this.browser = browser;
    }

    IntentFilter getIntentFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Z7Logger.fine("BrowserReceiver", "storage event " + intent.getAction());
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
        {
            browser.recreate();
        }
        else
        {
            Toast.makeText(context, R.string.memory_card_removed, Toast.LENGTH_LONG).show();
            browser.finish();
        }
    }
}
