/*
 * Shows a list of JsonData as item_theme rows, each with its name and a thumbnail that Glide loads
 * and centre-crops, and reports a tapped row's adapter position to the listener. The list is kept
 * by reference, so the caller's later changes appear after it notifies the adapter.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.JsonData;
import com.sms.mms.message.messenger.s9theme.xtheme.event.OnClickListenner;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private Context mContext;
    private ArrayList<JsonData> mJsonDatas;
    private OnClickListenner.AdapterListenner mAdapterListenner;

    public ThemeAdapter(Context context, ArrayList<JsonData> jsonDatas, OnClickListenner.AdapterListenner adapterListenner) {
        mContext = context;
        mJsonDatas = jsonDatas;
        mAdapterListenner = adapterListenner;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row gets the RecyclerView's layout
        // params and the RecyclerView adds it itself.
        return new ThemeViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_theme, parent, false));
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        JsonData jsonData = mJsonDatas.get(position);
        holder.mNameTextView.setText(jsonData.getName());
        // Glide ties the load to mContext, and loading into a recycled view replaces the earlier
        // request for that view.
        Glide.with(mContext).load(jsonData.getThumbnail()).centerCrop().into(holder.mThumbnailImageView);
    }

    @Override
    public int getItemCount() {
        return mJsonDatas.size();
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnailImageView;
        private TextView mNameTextView;

        ThemeViewHolder(View itemView) {
            super(itemView);
            mThumbnailImageView = itemView.findViewById(R.id.imv_theme_thumbnail);
            mNameTextView = itemView.findViewById(R.id.tv_theme_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time rather than captured at bind time, so
                    // a moved row reports its current index. It can be NO_POSITION (-1) while the
                    // row is being removed, and it is passed on unchecked.
                    mAdapterListenner.OnClickItemListenner(getAdapterPosition());
                }
            });
        }
    }
}
