package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

/**
 * Implementation does not do much, just binds account spinner views with an {@link AccountSpinnerViewBinder}.
 */
 public class AccountSpinnerSimpleAdapter extends SimpleAdapter implements SpinnerAdapter {
  public AccountSpinnerSimpleAdapter(Context context, List data,
                                     int resource, String[] from, int[] to) {
     super(context, data, resource, from, to);
        
     // Installs AccountSpinnerViewBinder, given this adapter and the context, so it binds every
     // row in place of the default binding.
     super.setViewBinder(new AccountSpinnerViewBinder(this, context));
   }
}
