package me.everything.android.ui.overscroll;

// Stand-in for the over-scroll library's state listener: only an AndroidX build is served.
public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
