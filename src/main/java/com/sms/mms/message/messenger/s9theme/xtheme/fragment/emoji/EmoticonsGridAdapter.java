/*
 * Decodes each cell's asset image afresh on every getView, with no cache, and reuses the recycled
 * ImageView the grid passes back.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.emoji;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sms.mms.message.messenger.s9theme.xtheme.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows the emoticon images from assets/emoticons; a tap reports the file name.
 */
public class EmoticonsGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> paths;
    private KeyClickListener mListener;

    public EmoticonsGridAdapter(Context context, ArrayList<String> paths, KeyClickListener listener) {
        mContext = context;
        this.paths = paths;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the root of item_emoticon is an ImageView, for both recycled and newly
        // inflated cells.
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.item_emoticon, parent, false);
        }
        final String path = paths.get(position);
        try {
            InputStream stream = mContext.getAssets().open("emoticons/" + path);
            image.setImageBitmap(BitmapFactory.decodeStream(stream));
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the image stops a recycled cell from showing the previous emoticon when
            // this asset fails to open.
            image.setImageDrawable(null);
        }
        // A new listener is set on every bind, so a recycled cell reports this position's name and
        // not its old one.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.keyClickedIndex(path);
            }
        });
        return image;
    }

    public interface KeyClickListener {
        void keyClickedIndex(String emoji);
    }
}
