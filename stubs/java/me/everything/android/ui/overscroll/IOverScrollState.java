package me.everything.android.ui.overscroll;

// Stand-in for the over-scroll library's states: only an AndroidX build is served.
public interface IOverScrollState {
    int STATE_IDLE = 0;
    int STATE_DRAG_START_SIDE = 1;
    int STATE_DRAG_END_SIDE = 2;
    int STATE_BOUNCE_BACK = 3;
}
