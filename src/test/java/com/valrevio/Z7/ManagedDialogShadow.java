package com.valrevio.Z7;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity.showDialog prepares a managed dialog before the dialog's own onCreate
 * has built its content, so an onPrepareDialog that looks up the dialog's views finds none. This
 * shadow (named in robolectric.properties) lets the framework's own showDialog, dismissDialog and
 * removeDialog run, as the platform does: create, then prepare on every show.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
