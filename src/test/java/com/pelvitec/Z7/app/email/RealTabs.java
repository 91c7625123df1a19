package com.pelvitec.Z7.app.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own tab shadows hand a TabActivity a detached TabHost that was never set up and
 * keep tabs in a list of their own, and its ActivityThread can't start an embedded activity. These
 * let the framework's TabActivity, ActivityGroup and TabHost run as on a device (the layout's
 * TabHost, tab views in its TabWidget), and start each tab's activity as a child of the tab
 * activity, its window's view shown in the tab content, as LocalActivityManager does. Used per
 * test class: @Config(shadows = {RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class,
 * RealTabs.Spec.class, RealTabs.Local.class}).
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Local {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        private String currentId;

        private Activity parent() {
            try {
                Field parent = LocalActivityManager.class.getDeclaredField("mParent");
                parent.setAccessible(true);
                return (Activity) parent.get(real);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void dispatchResume() {
            if (currentId != null) {
                started.get(currentId).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (currentId != null) {
                started.get(currentId).pause();
            }
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> current = currentId == null ? null : started.get(currentId);
            if (current != null && !id.equals(currentId)) {
                current.pause();
            }
            ActivityController<? extends Activity> controller = started.get(id);
            if (controller == null) {
                try {
                    controller = Robolectric.buildActivity(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                shadowOf(controller.get()).setParent(parent());
                controller.create().start().postCreate(null).resume();
                started.put(id, controller);
            } else if (!id.equals(currentId)) {
                controller.resume();
            }
            currentId = id;
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : started.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = started.get(id);
            return controller == null ? null : controller.get();
        }
    }
}
