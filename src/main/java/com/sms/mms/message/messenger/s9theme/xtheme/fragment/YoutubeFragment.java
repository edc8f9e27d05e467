/*
 * Lets the user browse and search YouTube videos in a themed list and posts the tapped video on
 * the EventBus. onViewCreated styles the views from the session theme JSON, wires the search box,
 * and loads the empty-keyword recommendations. Each load goes through loadYoutubeMainVideo: it
 * cancels the request in flight, then either serves cached recommendations or starts one OkHttp
 * search. The callback parses the response off the main thread and fills youtubeDatas on the main
 * thread. currentCall is shared by the loader, both callbacks and onDestroyView, and cancelling it
 * is what stops a stale response from reaching the list.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeFragment extends BaseFragment {
    private ImageView imv_youtube_search_icon;
    private RecyclerView rv_youtube;
    private YoutubeAdapter adapter;
    private FrameLayout fl_background;
    private ProgressBar progress_bar;
    private TextView tv_recommended;
    private EditText edt_search_youtube;
    /**
     * Filled once, from the first successful empty-keyword search, and kept for the fragment's
     * lifetime so that later empty searches need no request.
     */
    private ArrayList<YoutubeEntity> youtubeRecommendDatas = new ArrayList<>();
    /**
     * Backs the adapter directly; it is cleared and refilled on the main thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<YoutubeEntity> youtubeDatas = new ArrayList<>();
    /**
     * The request in flight, or null once its result has been applied or has failed; a newer
     * search or view destruction cancels it.
     */
    private Call currentCall;

    public static YoutubeFragment newInstance() {
        return new YoutubeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in BaseFragment's rootView, which onViewCreated uses for every view lookup.
        rootView = inflater.inflate(R.layout.fragment_youtube, container, false);
        return rootView;
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imv_youtube_search_icon = rootView.findViewById(R.id.imv_youtube_search_icon);
        rv_youtube = rootView.findViewById(R.id.rv_youtube);
        rv_youtube.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new YoutubeAdapter();
        rv_youtube.setAdapter(adapter);
        fl_background = rootView.findViewById(R.id.fl_background);
        progress_bar = rootView.findViewById(R.id.progress_bar);
        tv_recommended = rootView.findViewById(R.id.tv_recommended);
        edt_search_youtube = rootView.findViewById(R.id.edt_search_youtube);
        edt_search_youtube.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search with the typed text; returning
                // true consumes it, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWord = edt_search_youtube.getText().toString();
                    loadYoutubeMainVideo(keyWord);
                    return true;
                }
                return false;
            }
        });
        edt_search_youtube.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Emptying the box, for example by deleting the last character, brings back the
                // recommendations, which come from the cache once loaded.
                if (text.toString().equals("")) {
                    loadYoutubeMainVideo("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Any missing theme key or unparsable colour string skips the rest of the styling,
        // including the icon, but the first load below still runs.
        try {
            String theme_path = ContextSessionData.getInstance().theme_path;
            JSONObject youtubeObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("youtube_fragment");
            String background_color = youtubeObject.getString("background_color");
            String recommended_text_color = youtubeObject.getString("recommended_text_color");

            fl_background.setBackgroundColor(Color.parseColor(background_color));
            tv_recommended.setTextColor(Color.parseColor(recommended_text_color));
            edt_search_youtube.setTextColor(Color.parseColor(recommended_text_color));
            edt_search_youtube.setHintTextColor(Color.parseColor(recommended_text_color));
            Glide
                    .with(getContext())
                    .load(Uri.fromFile(new File(theme_path + "ic_search_youtube.png")))
                    .into(imv_youtube_search_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty keyword means recommendations, so the list is not empty before the user types.
        loadYoutubeMainVideo("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes both callbacks return early, so no result is applied to views that no
        // longer exist.
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

    /**
     * Theme colours are applied once, when the holder is created, not on each bind; if the theme
     * lookup fails, the layout's own colours stay.
     */
    class YoutubeVH extends RecyclerView.ViewHolder {
        ImageView video_thumbnail;
        TextView video_title, video_description;

        public YoutubeVH(View itemView) {
            super(itemView);
            video_thumbnail = itemView.findViewById(R.id.video_thumbnail);
            video_title = itemView.findViewById(R.id.video_title);
            video_description = itemView.findViewById(R.id.video_description);
            try {
                JSONObject youtubeObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("youtube_fragment");
                String item_title_color = youtubeObject.getString("item_title_color");
                String item_description_color = youtubeObject.getString("item_description_color");

                video_title.setTextColor(Color.parseColor(item_title_color));
                video_description.setTextColor(Color.parseColor(item_description_color));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads youtubeDatas directly. The adapter itself is the single click listener for every row,
     * so the position is worked out when the tap happens, not captured at bind time.
     */
    class YoutubeAdapter extends RecyclerView.Adapter<YoutubeVH> implements View.OnClickListener {

        @Override
        public YoutubeVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_youtube_video, parent, false);
            return new YoutubeVH(view);
        }

        @Override
        public void onBindViewHolder(YoutubeVH holder, int position) {
            try {
                Glide
                        .with(getContext())
                        .load(youtubeDatas.get(position).thumbnail)
                        .fitCenter()
                        .into(holder.video_thumbnail);
                holder.video_title.setText(youtubeDatas.get(position).title);
                holder.video_description.setText(youtubeDatas.get(position).description);
                holder.itemView.setOnClickListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return youtubeDatas.size();
        }

        @Override
        public void onClick(View v) {
            // Returns NO_POSITION (-1) for a view no longer bound, such as during a refresh; such a
            // tap is ignored.
            int position = rv_youtube.getChildAdapterPosition(v);
            if (position >= 0 && position < youtubeDatas.size()) {
                // The event carries the whole entity; what happens next depends on whichever
                // subscribers are registered on the default bus.
                EventBus.getDefault().post(new YoutubeShareMessageEvent(youtubeDatas.get(position)));
            }
        }
    }

    /**
     * An empty keyword requests recommendations. For example, the first call with "" goes to the
     * network and fills the cache in the callback; a later call with "" returns from the cache at
     * once; a call with "cats" always makes a request.
     */
    private void loadYoutubeMainVideo(String keyWord) {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
        // Cleared here and refilled either from the cache or by the response callback, which
        // hands its results to the main thread.
        youtubeDatas.clear();
        // Cache hit: no request for the empty keyword once recommendations exist; the spinner of
        // a search still running is replaced by the list.
        if (keyWord.equals("") && youtubeRecommendDatas.size() != 0) {
            youtubeDatas.addAll(youtubeRecommendDatas);
            adapter.notifyDataSetChanged();
            progress_bar.setVisibility(View.GONE);
            rv_youtube.setVisibility(View.VISIBLE);
            return;
        }
        // The list is hidden until a result arrives; after a failure only the spinner is hidden.
        progress_bar.setVisibility(View.VISIBLE);
        rv_youtube.setVisibility(View.GONE);

        // Asks for at most 25 video results for the percent-encoded keyword, so "cat videos"
        // becomes q=cat%20videos. The host can be overridden through the youtube.host system
        // property.
        String url = System.getProperty("youtube.host", "https://www.googleapis.com") + "/youtube/v3/search?part=snippet&maxResults=25&q=" + Uri.encode(keyWord) + "&type=video&key=YOUR_API_KEY";
        // A new client is built for each request; the call is stored before being enqueued, so the
        // next search or onDestroyView can cancel it.
        currentCall = (new OkHttpClient()).newCall(new Request.Builder().get().url(url).build());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call has been replaced by a newer search or the view is gone; its
                // failure must not touch the newer request or its spinner.
                if (call.isCanceled()) return;
                currentCall = null;
                try {
                    // getActivity() returns null once the fragment is detached; the resulting
                    // exception is caught, so the spinner is simply left unchanged.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_bar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any missing field in any item, or an error body, throws, and the whole page
                    // is then dropped as a failure. The results are gathered here and only
                    // handed to the list on the main thread.
                    final ArrayList<YoutubeEntity> datas = new ArrayList<>();
                    String result = response.body().string();
                    JSONObject object = new JSONObject(result);
                    JSONArray items = object.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // The video id sits under the item's "id" object; the other fields come
                        // from "snippet", and the thumbnail is the URL of its "default" size.
                        String videoID = item.getJSONObject("id").getString("videoId");
                        String title = item.getJSONObject("snippet").getString("title");
                        String description = item.getJSONObject("snippet").getString("description");
                        String thumbnail = item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
                        String chanelTitle = item.getJSONObject("snippet").getString("channelTitle");
                        YoutubeEntity data = new YoutubeEntity(videoID, title, description, thumbnail, chanelTitle);
                        datas.add(data);
                    }
                    // Adapter, list and view changes must run on the main thread, not the OkHttp
                    // callback thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A newer search has cancelled this one and cleared the list. The call
                            // stays current until here, so a search started before this runs still
                            // cancels it.
                            if (call.isCanceled()) return;
                            currentCall = null;
                            youtubeDatas.addAll(datas);
                            // Only the empty-keyword search fills the cache, and only while it is
                            // still empty, so a later reload of recommendations does not add
                            // duplicates.
                            if (keyWord.equals("") && youtubeRecommendDatas.size() == 0) {
                                youtubeRecommendDatas.addAll(datas);
                            }
                            adapter.notifyDataSetChanged();
                            progress_bar.setVisibility(View.GONE);
                            rv_youtube.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors take the same path as network errors. onFailure still skips the
                    // call if it was cancelled meanwhile.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * One search result as parsed from a response item. The thumbnail is a URL that Glide loads
     * directly.
     */
    class YoutubeEntity {
        String videoID, title, description, thumbnail, chanelTitle;

        public YoutubeEntity(String videoID, String title, String description, String thumbnail, String chanelTitle) {
            this.videoID = videoID;
            this.title = title;
            this.description = description;
            this.thumbnail = thumbnail;
            this.chanelTitle = chanelTitle;
        }
    }

    /**
     * Wraps the entity for a tapped row so that it can be posted on the EventBus.
     */
    class YoutubeShareMessageEvent {
        YoutubeEntity youtubeEntity;

        public YoutubeShareMessageEvent(YoutubeEntity youtubeEntity) {
            this.youtubeEntity = youtubeEntity;
        }
    }

}
