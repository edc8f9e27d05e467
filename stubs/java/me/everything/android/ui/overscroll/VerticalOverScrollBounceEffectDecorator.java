package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

// Stand-in for the over-scroll library's vertical bounce: only an AndroidX build is served, which does
// not take the support RecyclerView. A drag past either end moves the list (at half the finger's
// distance); on release it bounces back. State changes go to the listener.
public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    private final RecyclerViewOverScrollDecorAdapter adapter;
    private IOverScrollStateListener listener;
    private int state = IOverScrollState.STATE_IDLE;
    private float lastY;
    private float dragStartY;

    public VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        // Only the touch listener is set here; the library's decorator also turns the view's own
        // over-scroll effect off, which this stub leaves as it is.
        adapter.getView().setOnTouchListener(this);
    }

    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (listener != null) {
            listener.onOverScrollStateChange(this, oldState, newState);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (state == IOverScrollState.STATE_IDLE) {
                    float dy = y - lastY;
                    lastY = y;
                    if (dy > 0 && adapter.isInAbsoluteStart()) {
                        setState(IOverScrollState.STATE_DRAG_START_SIDE);
                    } else if (dy < 0 && adapter.isInAbsoluteEnd()) {
                        setState(IOverScrollState.STATE_DRAG_END_SIDE);
                    } else {
                        return false;
                    }
                    dragStartY = y - dy;
                }
                if (state == IOverScrollState.STATE_BOUNCE_BACK) {
                    return false;
                }
                // The list moves at half the finger's distance, one ratio for both directions,
                // where the library uses separate forward and backward ratios.
                float offset = (y - dragStartY) / 2;
                if (state == IOverScrollState.STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
                    v.setTranslationY(0);
                    lastY = y;
                    setState(IOverScrollState.STATE_IDLE);
                    return false;
                }
                v.setTranslationY(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE) {
                    setState(IOverScrollState.STATE_BOUNCE_BACK);
                    ObjectAnimator bounce = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0f);
                    bounce.setInterpolator(new DecelerateInterpolator());
                    bounce.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setState(IOverScrollState.STATE_IDLE);
                        }
                    });
                    bounce.start();
                }
                return false;
            default:
                lastY = y;
                return false;
        }
    }
}
