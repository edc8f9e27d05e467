/*
 * A recorded handwriting touch: its position as a fraction of view size, its color, and flags for
 * a new segment or stroke start.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting;

public class PointPaint {
    float x;
    float y;

    public int color;
    boolean flagStep;
    boolean startTouch;

    PointPaint(float x, float y, int color, boolean flagStep, boolean startTouch) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.flagStep = flagStep;
        this.startTouch = startTouch;
    }
}
