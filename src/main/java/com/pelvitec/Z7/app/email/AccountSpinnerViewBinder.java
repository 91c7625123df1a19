/*
 * Binds each account spinner row for a SimpleAdapter, writing the text into the label view and
 * turning an account number into a status icon for the icon view.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;

class AccountSpinnerViewBinder implements SimpleAdapter.ViewBinder {

    final AccountSpinnerSimpleAdapter adapter;

    public AccountSpinnerViewBinder(AccountSpinnerSimpleAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }
    private Context context;

    public boolean setViewValue(View view, Object data, String textRepresentation) {
        // Every bound value must be a String; the icon case parses it as an integer, so a
        // non-numeric value there throws NumberFormatException.
        String value = (String)data;
        switch (view.getId()) {
            default : 
                break;

            case R.id.text1: 
                ((TextView)view).setText(value);
                break;

            case R.id.account_icon: 
                ((ImageView)view).setImageResource(AppUtility.getAccountStatus(context, Integer.valueOf(value)
                    .intValue()));
                break;
        }
        // Returning true for every view, including unmatched ids, stops SimpleAdapter from doing
        // its own binding.
        return true;
    }
}
