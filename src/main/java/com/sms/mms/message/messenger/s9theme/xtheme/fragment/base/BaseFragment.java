/*
 * Base for these fragments: holds the inflated rootView, requires an updateUI hook, and reports
 * whether its view shows any part on screen.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.base;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    public View rootView;

    public abstract void updateUI();

    public boolean isFragmentVisibleToUser() {
        View view = getView();
        Rect scrollBounds = new Rect();
        return view != null && view.getGlobalVisibleRect(scrollBounds);
    }
}
