/*
 * Slices one emoticon list into pages of 24 and, as the pager asks, builds a GridView with its own
 * EmoticonsGridAdapter for each page. Every page gets the same click listener.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sms.mms.message.messenger.s9theme.xtheme.R;

import java.util.ArrayList;

/**
 * One page per NO_OF_EMOTICONS_PER_PAGE emoticons, each page a grid.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {
    private static final int NO_OF_EMOTICONS_PER_PAGE = 24;
    private Context mContext;
    private ArrayList<String> emoticons;
    private EmoticonsGridAdapter.KeyClickListener mListener;

    public EmoticonsPagerAdapter(Context context, ArrayList<String> emoticons, EmoticonsGridAdapter.KeyClickListener listener) {
        mContext = context;
        this.emoticons = emoticons;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // Ceiling division: 50 emoticons give (50 + 23) / 24 = 3 pages, 48 give 2, and an empty
        // list gives 0.
        return (emoticons.size() + NO_OF_EMOTICONS_PER_PAGE - 1) / NO_OF_EMOTICONS_PER_PAGE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView grid = (GridView) LayoutInflater.from(mContext).inflate(R.layout.item_emoticon_page, container, false);
        int start = position * NO_OF_EMOTICONS_PER_PAGE;
        // Clips the last page: page 2 of 50 emoticons runs from 48 to 50.
        int end = Math.min(start + NO_OF_EMOTICONS_PER_PAGE, emoticons.size());
        // subList is copied, so the grid holds its own list rather than a view into the full one.
        grid.setAdapter(new EmoticonsGridAdapter(mContext, new ArrayList<>(emoticons.subList(start, end)), mListener));
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the grid view itself.
        return view == object;
    }
}
