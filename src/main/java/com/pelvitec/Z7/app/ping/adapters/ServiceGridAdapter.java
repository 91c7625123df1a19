package com.pelvitec.Z7.app.ping.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicInteger;

import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

/**
 * The services through which the selected contact can be reached (call, SMS, e-mail, IM...), one
 * icon each. Each view carries its drawable id as tag, which the click listeners map back to the
 * service.
 */
public class ServiceGridAdapter extends BaseAdapter {

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Integer[] icons = new Integer[0];
    private final AtomicInteger loadGeneration = new AtomicInteger();

    public ServiceGridAdapter(Context context) {
        this.context = context;
    }

    /** Loads the icons of contact nid; in the background when asked, then shows them. */
    public void reload(final long nid, final long pid, boolean inBackground) {
        final int generation = loadGeneration.incrementAndGet();
        if (!inBackground) {
            icons = PingUiCommons.getContactServiceIcons(nid, context);
            notifyDataSetChanged();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final Integer[] loaded = PingUiCommons.getContactServiceIcons(nid, context);
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (generation != loadGeneration.get()) {
                            return;
                        }
                        icons = loaded;
                        notifyDataSetChanged();
                    }
                });
            }
        }, "ServiceGridLoader").start();
    }

    public int getIconCount() {
        return icons.length;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return icons[position].longValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageResource(icons[position].intValue());
        view.setTag(icons[position]);
        return view;
    }
}
