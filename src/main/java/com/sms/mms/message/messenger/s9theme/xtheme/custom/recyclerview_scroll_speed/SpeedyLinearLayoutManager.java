/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller at a fixed speed
 * of 55 ms per inch of screen, converted to a per-pixel time using the display density. Layout and
 * all other scrolling are left to the parent class.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom.recyclerview_scroll_speed;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
     /**
      * Example: on a 480 dpi screen, 55 / 480 ≈ 0.115 ms per pixel, so scrolling 1000 px takes
      * about 115 ms.
      */
     private static final float MILLISECONDS_PER_INCH = 55f; //bigger = slower
 
     public SpeedyLinearLayoutManager(Context context) {
         super(context);
     }
 
     public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
         super(context, orientation, reverseLayout);
     }
 
     public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
         super(context, attrs, defStyleAttr, defStyleRes);
     }
 
     @Override
     public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
 
         LinearSmoothScroller linearSmoothScroller =
                 new LinearSmoothScroller(recyclerView.getContext()) {
                     @Override
                     public PointF computeScrollVectorForPosition(int targetPosition) {
                         // Delegates to the layout manager so the scroller learns which way the
                         // target lies, including when reverseLayout is set.
                         return SpeedyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                     }
 
                     //This returns the milliseconds it takes to
                     //scroll one pixel.
                     @Override
                     protected float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
                         return MILLISECONDS_PER_INCH /displayMetrics.densityDpi;
                     }
                 };
 
         // The target must be set before startSmoothScroll; the scroller settles once the target
         // view is laid out in position.
         linearSmoothScroller.setTargetPosition(position);
         startSmoothScroll(linearSmoothScroller);
     }
 }
