/*
 * Dialog that shows the switcher's chats as item views inside a ViewGroup. updateGallery walks the
 * adapter's cursor and reuses views from the switcher's shared itemViews list, inflating new ones
 * when needed. It binds each view, attaches click and key listeners that open the chat at that
 * row, and hides any leftover views. populateGallery only rebinds views that already exist. Digit,
 * Back and Menu keys are routed to the parent switcher. onCreate must run before updateGallery,
 * because it sets the gallery and the empty view.
 */
package com.pelvitec.Z7.app.im;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

class ChatSwitcherDialog extends Dialog {

    final ChatSwitcher switcher;

    /**
     * Container that updateGallery inflates new item views into; null until onCreate runs.
     */
    private ViewGroup gallery;
    /**
     * Shown by updateGallery only when loading has finished and no row was bound.
     */
    private View emptyView;
    /**
     * Receives digit, Back and Menu handling in dispatchKeyEvent, separately from switcher, which
     * supplies the adapter, item views, inflater and activity.
     */
    public ChatSwitcher parent;

    public ChatSwitcherDialog(ChatSwitcher switcher,
                               Context context, ChatSwitcher parent) {

        super(context, R.style.SwitcherDialogStyle);
        this.switcher = switcher;
        this.parent = parent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.im_chat_switcher_dialog);
        gallery = (ViewGroup) findViewById(R.id.pseudogallery);
        emptyView = findViewById(R.id.empty);
    }

    /**
     * Rebinds existing item views to fresh cursor data without adding, hiding or re-listening
     * views; it assumes itemViews already holds a view at each cursor position, as updateGallery
     * builds it.
     */
    public void populateGallery() {

        Cursor c = switcher.adapter.getCursor();

        if (c != null) {

            // Rewinds to before the first row so the loop visits every row from the start,
            // wherever earlier use left the cursor.
            c.moveToPosition(-1);

            while (c.moveToNext()) {

                // Stops at the first row the adapter rejects, leaving the later views with their
                // old bindings.
                if (!switcher.adapter.isValid(c)) {
                    Z7Logger.finest("ChatSwitcher", "populateGallery: validate cursor failed");
                    return;
                }

                View view = switcher.itemViews.get(c.getPosition());
                switcher.adapter.bindView(view, switcher.activity, c);

            }
        }
    }

    /**
     * Each listener keeps this cursor and row index, so a click or Enter opens the chat at the
     * position the view had when it was last laid out.
     */
    private void attachListeners(View view, Cursor c, int pos) {
        view.setOnClickListener(new GalleryClickListener(this, c, pos));
        view.setOnKeyListener(new GalleryKeyListener(this, c, pos));
    }

    public void updateGallery() {

        // Remembers which visible view had focus so focus can be restored at the same index after
        // rebinding; it defaults to the first view.
        int focusedViewPos = 0;

        for (int i = 0, n = switcher.itemViews.size(); i < n; i++) {
            View view = switcher.itemViews.get(i);
            if (view != null && view.getVisibility() == View.VISIBLE
                    && view.hasFocus()) {
                focusedViewPos = i;
                break;
            }
        }

        Cursor c = switcher.adapter.getCursor();
        // Counts the rows bound. It also serves as the index into itemViews and decides whether
        // the empty view shows.
        int i = 0;

        if (c != null) {

            c.moveToPosition(-1);

            while (c.moveToNext()) {

                if (!switcher.adapter.isValid(c)) {
                    Z7Logger.finest("ChatSwitcher", "populateGallery: validate cursor failed");
                    return;
                }

                View view;

                // More rows than views: inflate a new item attached to the gallery and take it as
                // the gallery's last child, since inflate with attachToRoot true returns the root
                // rather than the item.
                if (i >= switcher.itemViews.size()) {

                    switcher.inflater.inflate(R.layout.im_chat_switcher_item, gallery, true);
                    view = gallery.getChildAt(gallery.getChildCount() - 1);
                    switcher.itemViews.add(view);
                    view.setFocusable(true);
                } else {
                    view = switcher.itemViews.get(i);
                }

                attachListeners(view, c, i);
                view.setVisibility(View.VISIBLE);
                switcher.adapter.bindView(view, switcher.activity, c);
                // Tags each view with the row's account value, read as a long from the column
                // index recorded by the query handler.
                view.setTag(c.getLong(switcher.accountColumn));
                i++;
            }

            // Hides views past the cursor's row count. For example, with 5 views and 3 rows, views
            // 3 and 4 become GONE. They stay in itemViews for later reuse.
            for (int n = switcher.itemViews.size(), count = c.getCount(); count < n; count++) {
                View view = switcher.itemViews.get(count);
                view.setVisibility(View.GONE);
            }

            // Restores focus by index only. The view there may now show a different chat, and if
            // the rows shrank it may be one that was just hidden.
            if (focusedViewPos < switcher.itemViews.size()) {
                switcher.itemViews.get(focusedViewPos).requestFocus();
            }

        }
        // The empty view appears only after a query has returned (loaded) and no row was bound; a
        // null cursor after loading also shows it, while before loading it stays hidden.
        emptyView.setVisibility((i <= 0 && switcher.loaded) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
                parent.selectByDigit('0');
                break;

            case KeyEvent.KEYCODE_1:
                parent.selectByDigit('1');
                break;

            case KeyEvent.KEYCODE_2:
                parent.selectByDigit('2');
                break;

            case KeyEvent.KEYCODE_3:
                parent.selectByDigit('3');
                break;

            case KeyEvent.KEYCODE_4:
                parent.selectByDigit('4');
                break;

            case KeyEvent.KEYCODE_5:
                parent.selectByDigit('5');
                break;

            case KeyEvent.KEYCODE_6:
                parent.selectByDigit('6');
                break;

            case KeyEvent.KEYCODE_7:
                parent.selectByDigit('7');
                break;

            case KeyEvent.KEYCODE_8:
                parent.selectByDigit('8');
                break;

            case KeyEvent.KEYCODE_9:
                parent.selectByDigit('9');
                break;

            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    parent.hide();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                if (switcher.activity.getResources().getConfiguration().keyboard
                        == Configuration.KEYBOARD_QWERTY) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        parent.menuPressed = true;
                        parent.reload();
                    } else {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            parent.menuPressed = false;
                            parent.reload();
                        }
                    }
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
