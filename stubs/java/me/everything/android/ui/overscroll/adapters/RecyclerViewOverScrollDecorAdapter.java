package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;

// Stand-in for the over-scroll library's RecyclerView adapter: only an AndroidX build is served,
// which does not take the support RecyclerView. Tells when the list is at either end.
public class RecyclerViewOverScrollDecorAdapter {
    private final RecyclerView recyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView getView() {
        return recyclerView;
    }

    /**
     * This handles vertical lists only here. The library also handles horizontal layouts.
     */
    public boolean isInAbsoluteStart() {
        return !recyclerView.canScrollVertically(-1);
    }

    public boolean isInAbsoluteEnd() {
        return !recyclerView.canScrollVertically(1);
    }
}
