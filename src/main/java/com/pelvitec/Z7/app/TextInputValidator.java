package com.pelvitec.Z7.app;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps a button enabled only while all the given fields hold text.
 */
public final class TextInputValidator implements TextWatcher
{
    private final View button;
    private final TextView[] fields;

    private TextInputValidator(View button, TextView[] fields)
    {
        this.button = button;
        this.fields = fields;
    }

    /** Watches the fields and sets the button's state now and on every change. */
    public static void attach(View button, TextView[] fields)
    {
        TextInputValidator validator = new TextInputValidator(button, fields);
        for (TextView field : fields)
            field.addTextChangedListener(validator);
        validator.update();
    }

    public static void watch(View button, TextView[] fields)
    {
        attach(button, fields);
    }

    private void update()
    {
        boolean filled = true;
        for (TextView field : fields)
            filled &= !TextUtils.isEmpty(field.getText());
        button.setEnabled(filled);
    }

    public void afterTextChanged(Editable s)
    {
        update();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
