/*
 * Extends the multi-token auto-complete field so that each time filtering finishes, it logs,
 * requests a new layout and invalidates the root view, making the whole window redraw around the
 * changed suggestion list.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.pelvitec.Z7.shared.Z7Logger;

public class MyMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

    public MyMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
           super(context, attrs, defStyle);
    }

    public MyMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
           super(context, attrs);
    }

    public MyMultiAutoCompleteTextView(Context context) {
           super(context);
    }

    @Override
    public void onFilterComplete(int count) {
           // The platform handling runs first so the dropdown is updated before the relayout.
           super.onFilterComplete(count);
           Z7Logger.fine("MyAutoCompleteTextView", "onFilterComplete()");
           requestLayout();
           getRootView().invalidate();
    }
}
