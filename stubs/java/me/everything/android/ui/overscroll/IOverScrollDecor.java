package me.everything.android.ui.overscroll;

// Stand-in for the over-scroll library's decor type: only an AndroidX build is served.
public interface IOverScrollDecor {
}
