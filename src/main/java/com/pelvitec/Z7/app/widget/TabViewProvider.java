/*
 * Declares lookup of a tab's view by its index.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface TabViewProvider
{
    View getTabView(int index);
}
