package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of a message body in the email viewer (R.id.html_body).
 */
public class ScrollAwareWebView extends WebView
{
    public ScrollAwareWebView(Context context)
    {
        super(context);
    }

    public ScrollAwareWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
