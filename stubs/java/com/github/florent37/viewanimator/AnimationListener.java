package com.github.florent37.viewanimator;

// Stand-in for ViewAnimator's listeners: the library is not served.
public interface AnimationListener {
    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
