/*
 * Adapts the TouchWiz tab activity to the app's own tab interfaces, so that tab code can run
 * against TabActivityI, TabHostI, TabWidgetI and TabSpecI instead of the TouchWiz classes. Each
 * inner wrapper holds one TouchWiz object and forwards every call to it. Tab specs must be created
 * through the host wrapper's newTabSpec, because addTab unwraps them to reach the TouchWiz spec.
 * Tab change listeners are wrapped the same way, so the TouchWiz callback reaches the app's
 * listener. The wrappers share no state beyond the TouchWiz objects they hold.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sec.android.touchwiz.widget.TwTabActivity;
import com.sec.android.touchwiz.widget.TwTabHost;
import com.sec.android.touchwiz.widget.TwTabWidget;
import com.pelvitec.Z7.app.widget.TabWrapper.OnTabChangeListenerI;
import com.pelvitec.Z7.app.widget.TabWrapper.TabActivityI;
import com.pelvitec.Z7.app.widget.TabWrapper.TabHostI;
import com.pelvitec.Z7.app.widget.TabWrapper.TabSpecI;
import com.pelvitec.Z7.app.widget.TabWrapper.TabWidgetI;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

class TwTabActivityWrapper extends TwTabActivity implements TabActivityI {
	public static final String TAG = "TwTabActivityWrapper";

    /**
     * Forwards the tab id to the wrapped listener unchanged; a null listener would throw here, not
     * when it is registered.
     */
    class OnTabChangeListenerWrapper implements TwTabHost.OnTabChangeListener
    {
        private OnTabChangeListenerI mListener;

        public void onTabChanged(String id)
        {
            mListener.onTabChanged(id);
        }

        public OnTabChangeListenerWrapper(OnTabChangeListenerI listener)
        {
            mListener = listener;
        }
    }

    /**
     * Each setter returns this wrapper rather than the TouchWiz spec, so chained calls stay typed
     * as TabSpecI; mTabSpec is package-visible so that addTab can unwrap it.
     */
    class TwTabSpecWrapper implements TabSpecI
    {
        TwTabHost.TabSpec mTabSpec;

        public String getTag() {
            return mTabSpec.getTag();
        }

        public TabSpecI setContent(int viewId) {
            mTabSpec.setContent(viewId);
            return this;
        }

        public TabSpecI setContent(Intent intent) {
            mTabSpec.setContent(intent);
            return this;
        }

        public TabSpecI setIndicator(CharSequence label) {
            mTabSpec.setIndicator(label);
            return this;
        }

        public TabSpecI setIndicator(CharSequence label, Drawable drawable) {
            mTabSpec.setIndicator(label, drawable);
            return this;
        }

        public TabSpecI setIndicator(View view) {
            mTabSpec.setIndicator(view);
            return this;
        }

        public TwTabSpecWrapper(TwTabHost.TabSpec tabSpec)
        {
            mTabSpec = tabSpec;
        }
    }
    @Override
    public TabHostI getTabHostI()
    {
        // A new wrapper is built on every call, so two calls return different objects around the
        // same host.
        return new TwTabHostWrapper(getTabHost());
    }

    @Override
    public TabWidgetI getTabWidgetI()
    {
        return new TwTabWidgetWrapper(getTabWidget());

    }

    @Override
    public boolean isNativeHomeActivity ()
    {
    	// Always false for this TouchWiz-based activity.
    	return false;
    }

    class TwTabHostWrapper implements TabHostI {
        private TwTabHost mTabHost;

		public void addTab(TabSpecI tabSpec)
		{
            try {
			   // The cast only succeeds for specs made by newTabSpec on a host wrapper; any other
			   // TabSpecI throws a ClassCastException, which is not caught. A NullPointerException
			   // is logged at WARNING and swallowed, so the tab is silently not added.
			   this.mTabHost.addTab(((TwTabSpecWrapper)tabSpec).mTabSpec);
            }
			catch (java.lang.NullPointerException ex)
            {
            	if (Z7Logger.isLoggable(Level.WARNING))
                	Z7Logger.log(Level.WARNING, TwTabActivityWrapper.TAG, "TwError on addTab "+tabSpec);
            }
		}

		public void clearAllTabs()
		{
			this.mTabHost.clearAllTabs();
		}

		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return this.mTabHost.dispatchKeyEvent(event);
		}

		public void dispatchWindowFocusChanged(boolean hasFocus)
		{
			this.mTabHost.dispatchWindowFocusChanged(hasFocus);
		}

		public int getCurrentTab()
		{
			return this.mTabHost.getCurrentTab();
		}

		public String getCurrentTabTag()
		{
			return this.mTabHost.getCurrentTabTag();
		}

		public View getCurrentView()
		{
			return this.mTabHost.getCurrentView();
		}
		public FrameLayout getTabContentView()
		{
			return this.mTabHost.getTabContentView();
		}
		public TabWidgetI getTabWidget()
		{
			// Returns a fresh widget wrapper on each call, as getTabWidgetI does.
			return new TwTabWidgetWrapper(mTabHost.getTabWidget());
		}
		public void setCurrentTab(int idx)
		{
			this.mTabHost.setCurrentTab(idx);
		}

		public void setCurrentTabByTag(String tag)
		{
			this.mTabHost.setCurrentTabByTag(tag);
		}
                public View getCurrentTabView()
                {
			return this.mTabHost.getCurrentTabView();
		}

		public void setOnTabChangedListener(OnTabChangeListenerI listener)
		{
			mTabHost.setOnTabChangedListener(new OnTabChangeListenerWrapper(listener));
		}

		public TabSpecI newTabSpec(String tag)
		{
			// The returned wrapper is the only kind of TabSpecI that addTab can unwrap.
			return new TwTabSpecWrapper(mTabHost.newTabSpec(tag));
		}
		public TwTabHostWrapper(TwTabHost tabhost)
		{
			mTabHost = tabhost;
		}
    }

    /**
     * Forwards each call to mWidget with no checks or changes of its own.
     */
    class TwTabWidgetWrapper implements TabWidgetI {
		public void addView(View view)
		{
		      this.mWidget.addView(view);
		}

		public void childDrawableStateChanged(View view)
		{
			this.mWidget.childDrawableStateChanged(view);
		}
		public void dispatchDraw(Canvas canvas)
		{
			this.mWidget.dispatchDraw(canvas);
		}
		public void focusCurrentTab(int index)
		{
			this.mWidget.focusCurrentTab(index);
		}
                public View getChildTabViewAt(int index)
                {
			return this.mWidget.getChildTabViewAt(index);
		}
		public int getTabCount()
		{
			return this.mWidget.getTabCount();
		}
		public void setCurrentTab(int index)
		{
			this.mWidget.setCurrentTab(index);
		}
                public void setDividerDrawable(Drawable drawable)
                {
			this.mWidget.setDividerDrawable(drawable);
		}
		public void setDividerDrawable(int resId)
		{
			this.mWidget.setDividerDrawable(resId);
		}
		public void setEnabled(boolean enabled)
		{
			this.mWidget.setEnabled(enabled);
		}

		public View getChildAt(int index) {
			return mWidget.getChildAt(index);
		}
		/**
		 * Set only by the constructor and dereferenced by every method, so it must not be null.
		 */
		TwTabWidget mWidget;
		public TwTabWidgetWrapper(TwTabWidget widget)
		{
			mWidget = widget;
		}

    }
}
