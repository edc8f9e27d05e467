/*
 * Image view for grid cells whose measurement ignores the height constraint given by the parent.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GridViewItem extends AppCompatImageView {



    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Square item: height follows width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reusing widthMeasureSpec as the height spec gives both dimensions the same limit; with
        // an exact 120 px width the view measures 120 by 120, whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
