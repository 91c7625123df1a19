package com.pelvitec.Z7.app;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A link in a message text whose click goes to the listener that AppUtility.setUrlClickListener
 * sets (the view passed on is the text view); without a listener it opens the URL as URLSpan does.
 */
public class CustomURLSpan extends URLSpan
{
    private View.OnClickListener clickListener;

    public CustomURLSpan(String url)
    {
        super(url);
    }

    public void setClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onClick(View widget)
    {
        if (clickListener != null)
            clickListener.onClick(widget);
        else
            super.onClick(widget);
    }
}
