/*
 * Shows the message threads in a RecyclerView whose rows come from the same list object as
 * MainActivity.arrConversation, with colours, icons and backgrounds taken from the JSON theme file
 * and theme_path in ContextSessionData. While the activity has not loaded every thread, the
 * adapter adds one extra loading row at the end. Binding that row posts LoadMoreDataMessageEvent
 * through EventBus. When the activity's isEditing flag is set, taps toggle thread ids in
 * arrThreadIdMarkToDelete and refresh the activity's bottom view. Otherwise a tap posts
 * OpenMessageDetailMessageEvent with the row's position. The adapter also tracks the one open
 * SwipeLayout, so at most one row's tv_clear action is exposed at a time.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxFragment extends BaseFragment {
    public static final boolean IS_FAKE = false;

    private RecyclerView rv_sms;
    public SMSAdapter adapter;

    String names[] = {"Holly Johnson", "Anna Haro", "Frank Martin", "Etiene Fayette", "Family", "Eric Jonhson", "Lisa Eslinger", "Newton", "UMass", "Ramires", "Silva", "Kaly"};
    String message[] = {"At 8h45 pm, play football in the marica stadium", "Hehe", "I have a song for you, its called want u back", "From totally awesome teeth, Hi, we have an opening at 2:00", "Thank so much", "Your mom is hk people", "You are currently in 'dogfood' as 'ak'", "Hey, Sexy!!!", "The Early English Text Society, present, past and future", "Am here, it's rainy", "Open the package", "Was sunny in los gatos"};



    public static MyInboxFragment newInstance() {
        return new MyInboxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited rootView field. onViewCreated, showInboxFragment and
        // hideInboxFragment read this field rather than the view argument.
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }

    /**
     * Holds a reference to the activity's list, not a copy. Rows removed by a tv_clear tap here
     * also leave MainActivity.arrConversation, and items the activity adds show up here once one
     * of the notify methods reports them.
     */
    private ArrayList<ItemThreadMessage> arrConversation;
    /**
     * Kept as a field so notifyItemAddWithRange can ask which positions are fully on screen.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Target of the page background: either the blurred custom image or the theme's bg.jpg, never
     * both, because the second load is skipped when customBackground is true.
     */
    private ImageView imv_overlay;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rv_sms = (RecyclerView) rootView.findViewById(R.id.rv_sms);
        fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        imv_overlay = (ImageView) rootView.findViewById(R.id.imv_overlay);

        // Created anew each time the view is built, so thread selections do not survive the view
        // being recreated.
        arrThreadIdMarkToDelete = new ArrayList<>();
        // Set before the adapter is attached, because getItemCount and onBindViewHolder read this
        // list as soon as the RecyclerView lays out.
        arrConversation = ((MainActivity) getActivity()).arrConversation;

        adapter = new SMSAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        rv_sms.setLayoutManager(layoutManager);
        rv_sms.setAdapter(adapter);

        // Both conditions are needed: a stored image URI alone is not shown unless
        // customBackgroundOn is also set. The result is reused below to stop the theme bg.jpg from
        // replacing this image.
        boolean customBackground = !ContextSessionData.getInstance().backgroundImageUri.equals("") &&
                ContextSessionData.getInstance().customBackgroundOn;
        if (customBackground){
            // Loaded into a SimpleTarget instead of straight into the view, so the bitmap can be
            // rescaled and blurred before it reaches imv_overlay.
            Glide.with(getContext())
                    .load(ContextSessionData.getInstance().backgroundImageUri)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            try {
                                int screen_height = Ultility.getScreenHeight(getContext());
                                // Scales to the screen height and keeps the aspect ratio. Example:
                                // a 1920 px screen and an 1000x800 bitmap give ratio 2.4, so the
                                // new size is 2400x1920. The (int) cast drops any fraction of the
                                // width.
                                float scale_ratio = screen_height / (float)resource.getHeight();
                                float new_width = scale_ratio * resource.getWidth();
                                resource = Bitmap.createScaledBitmap(resource, (int) new_width, screen_height, true);

                                // async() has Blurry do the blur work off the calling thread and
                                // then set the result on imv_overlay. The radius is read from
                                // session data each time the view is created.
                                Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async()
                                        .from(resource).into(imv_overlay);
                            } catch (Exception e) {
                                // Any failure in scaling or blurring is only logged, and the
                                // overlay keeps whatever it showed before.
                                e.printStackTrace();
                            }
                        }
                    });
        }

        try{
            // If "fragment" or "inbox_fragment" is missing, the JSONException skips both
            // background steps below.
            JSONObject json_fragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment");
            JSONObject json_inbox_fragment = json_fragment.getJSONObject("inbox_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            // A theme without a main background gets the colour from
            // inbox_fragment.background_color. With a main background, bg.jpg from theme_path is
            // shown in the overlay instead, unless the custom background is shown there.
            if (!ContextSessionData.getInstance().usedMainBackground()){
                fl_content_container.setBackgroundColor(Color.parseColor(json_inbox_fragment.getString("background_color")));
            }

            if(ContextSessionData.getInstance().usedMainBackground() && !customBackground){
                // theme_path is joined directly to "bg.jpg", so it has to end with a path
                // separator for the file to be found.
                Glide.with(getContext()).load(Uri.fromFile(new File(ContextSessionData.getInstance().theme_path + "bg.jpg"))).into((ImageView)rootView.findViewById(R.id.imv_overlay));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void updateUI(){
        // Rebinds every row. Each row then rereads isEditing, the selection list and the shared
        // conversation list.
        Ultility.log("update UI ...");
        adapter.notifyDataSetChanged();
    }

    /**
     * position is the first new index in arrConversation, and range_size must equal the number of
     * items the caller inserted there. When the top row was fully visible and the insert is at 0,
     * the list jumps to the new first item instead of staying anchored on the old one.
     */
    public void notifyItemAddWithRange(final int position, final int range_size){
        if (adapter != null){
            // Read before the insert is reported, so the check below uses the layout as it was
            // before the new rows. With nothing fully visible, both calls give -1 (NO_POSITION)
            // and no scroll happens.
            int firstCompletelyPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastCompletelyPos = layoutManager.findLastCompletelyVisibleItemPosition();

            if (range_size == 1){
                adapter.notifyItemInserted(position);
            }else{
                adapter.notifyItemRangeInserted(position, range_size);
            }

            // Example: rows 0 to 7 fully visible and position 0 leads to a scroll to row 0 at
            // offset 0. If the user has scrolled so the first full row is 3, position 0 fails the
            // range test and the scroll stays where it is.
            if (position >= firstCompletelyPos && position <= lastCompletelyPos){
                if (position == 0){
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }
    }

    /**
     * Reports range_size changed items starting at position. A count of 1 uses the single-item
     * call, and any other count uses the range call.
     */
    public void notifyItemChange(final int position, final int range_size){
        if (adapter != null){
            if (range_size == 1){
                adapter.notifyItemChanged(position);
            }else{
                adapter.notifyItemRangeChanged(position, range_size);
            }
        }
    }

    public void notifyDataSetChange(){
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports range_size items removed from start. The caller must already have removed them from
     * arrConversation so getItemCount agrees with the report.
     */
    public void notifyDataRemove(final int start, final int range_size){
        if (adapter != null){
            if (range_size == 1){
                adapter.notifyItemRemoved(start);
            }else{
                adapter.notifyItemRangeRemoved(start, range_size);
            }
        }
    }

    /**
     * true when edit mode begins: any open swipe row is closed first, so no tv_clear action stays
     * exposed during selection. false when it ends: all selections are dropped. The full rebind
     * then shows or hides the checkers from MainActivity.isEditing, so the activity has to set
     * that flag before calling.
     */
    public void requestEditModeStateChange(boolean state){
        if (adapter != null){
            if (state == true){
                adapter.closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }else{
                arrThreadIdMarkToDelete.clear();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Thread ids selected in edit mode. onClick toggles an id in or out, so each id appears at
     * most once. The same list is handed to the activity's bottom_view.
     */
    public ArrayList<Long> arrThreadIdMarkToDelete;

    /**
     * Row views for one thread. The theme styling done in the constructor stays for the holder's
     * whole life, and thread-specific text, icons and swipe state are set on every bind.
     */
    private class SMSVH extends RecyclerView.ViewHolder{
        ImageView imv_avatar;
        TextView tv_sender;
        TextView tv_receive_time;
        TextView tv_message_content;
        ProgressBar progress_bar;
        LinearLayout ll_conversation_container;
        ImageView imv_right_arrow;
        SwipeLayout swipe_layout;
        TextView tv_clear;
        View divider;
        ImageView imv_checked;

        /**
         * Runs once per created row, not per bind, so the theme JSON lookups and icon loads here
         * are not repeated while scrolling.
         */
        SMSVH(View view){
            super(view);
            imv_avatar = (ImageView) view.findViewById(R.id.imv_avatar);
            tv_sender = (TextView) view.findViewById(R.id.tv_sender);
            tv_receive_time = (TextView) view.findViewById(R.id.tv_receive_time);
            tv_message_content = (TextView) view.findViewById(R.id.tv_message_content);
            progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
            ll_conversation_container = (LinearLayout) view.findViewById(R.id.ll_conversation_container);
            imv_right_arrow = (ImageView) view.findViewById(R.id.imv_right_arrow);
            swipe_layout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = (TextView) view.findViewById(R.id.tv_clear);
            divider = view.findViewById(R.id.divider);
            imv_checked = (ImageView) view.findViewById(R.id.imv_checked);

            // Sets the checker to match the current mode at creation. If the activity cast or
            // lookup fails, the error is ignored and the layout's default visibility stays.
            try{
                boolean is_editing = ((MainActivity)getActivity()).isEditing;
                if (is_editing) {
                    showChecker();
                }else {
                    hideChecker();
                }
            }catch (Exception e){

            }


            try {
                // Each key is read in order. A missing key throws JSONException and skips every
                // styling step after it, including the divider setting.
                JSONObject item_json = ContextSessionData.getInstance()
                        .jsonThemeFile
                        .getJSONObject("fragment")
                        .getJSONObject("inbox_fragment")
                        .getJSONObject("SMSVH");
                String theme_path = ContextSessionData.getInstance().theme_path;
                tv_clear.setBackgroundColor(Color.parseColor(item_json.getString("tv_clear_background_color")));
                tv_clear.setTextColor(Color.parseColor(item_json.getString("tv_clear_color")));
                // Icon file names from the theme are joined to theme_path, so that path has to end
                // with a separator.
                Glide.with(MyInboxFragment.this.getContext()).load(Uri.fromFile(new File(theme_path + item_json.getString("imv_checked_icon")))).into(imv_checked);
                tv_sender.setTextColor(Color.parseColor(item_json.getString("tv_sender_text_color")));
                Glide.with(MyInboxFragment.this.getContext()).load(Uri.fromFile(new File(theme_path + item_json.getString("imv_right_arrow_icon")))).into(imv_right_arrow);

                // Follows the fragment's background rule: with a main background image the divider
                // is removed. Otherwise it gets the theme colour.
                if (!ContextSessionData.getInstance().usedMainBackground()){
                    divider.setBackgroundColor(Color.parseColor(item_json.getString("divider_background_color")));
                }else{
                    divider.setVisibility(View.GONE);
                }
            }catch (JSONException e){
                e.printStackTrace();;
            }
        }

        void showChecker(){
            imv_checked.setVisibility(View.VISIBLE);
        }

        void hideChecker(){
            imv_checked.setVisibility(View.GONE);
        }
    }



    /**
     * Carries no data. onBindViewHolder posts it when the trailing loading row is bound and no
     * load is running.
     */
    public static class LoadMoreDataMessageEvent{

    }

    /**
     * Carries the adapter position of the tapped row, which is the index of the thread in
     * arrConversation at the time of the tap.
     */
    public static class OpenMessageDetailMessageEvent {
        int clickPosition;

        OpenMessageDetailMessageEvent(int clickPosition) {
            this.clickPosition = clickPosition;
        }

        public int getClickPosition() {
            return clickPosition;
        }
    }

    private FrameLayout fl_content_container;
    /**
     * Fades the fragment in over 400 ms, starting from its current alpha. If a hide fade is cut
     * short, the show starts from the partial value instead of jumping.
     */
    public void showInboxFragment(){
        if(appearanceViewAnimator != null){
            appearanceViewAnimator.cancel();
        }

        // getView() and rootView are the same view here, because onCreateView returns rootView.
        appearanceViewAnimator = ViewAnimator
                .animate(getView())
                .duration(400)
                .alpha(rootView.getAlpha(), 1)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        // Cleared when the fade ends or is cancelled, so a null field means no
                        // fade is running.
                        appearanceViewAnimator = null;
                    }
                })
                .start();
    }

    /**
     * Same as showInboxFragment but fades the alpha down to 0. Any fade still running is cancelled
     * first, so two fades never drive the alpha at once.
     */
    public void hideInboxFragment(){
        if(appearanceViewAnimator != null){
            appearanceViewAnimator.cancel();
        }

        appearanceViewAnimator = ViewAnimator
                .animate(getView())
                .duration(400)
                .alpha(rootView.getAlpha(), 0)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        appearanceViewAnimator = null;
                    }
                })
                .start();
    }

    /**
     * The fade currently running, or null. The show and hide methods share it so each can cancel
     * the other.
     */
    ViewAnimator appearanceViewAnimator;

    /**
     * Also serves as the click listener and swipe listener for every row, so open-row tracking and
     * the dismiss flag are shared across all rows.
     */
    private class SMSAdapter extends RecyclerView.Adapter<SMSVH> implements View.OnClickListener, SwipeLayout.SwipeListener{
        @Override
        public SMSVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_sms_layout, parent, false);
            return new SMSVH(view);
        }

        @Override
        public void onBindViewHolder(final SMSVH holder, int position) {
            // Indices below the list size are threads. The one index equal to the size exists only
            // while getItemCount adds the loading row.
            if(position < arrConversation.size()){
                // real data
                try {
                    // In edit mode the right swipe is turned off, so tv_clear cannot be pulled out
                    // during selection. The checker icon shows whether this thread's id is in
                    // arrThreadIdMarkToDelete.
                    boolean is_editing = ((MainActivity)getActivity()).isEditing;
                    if (is_editing){
                        holder.showChecker();
                        holder.swipe_layout.setRightSwipeEnabled(false);

                        boolean check = false;

                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++){
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId){
                                check = true;
                                break;
                            }
                        }

                        holder.imv_checked.setImageResource(check == true ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    }else{
                        holder.swipe_layout.setRightSwipeEnabled(true);
                        holder.hideChecker();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The holder is stored as the tag so onClick can recover the row's current adapter
                // position from the clicked view.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(this);
                // Removing first keeps the adapter registered only once per layout, however often
                // a recycled row is rebound. Without it, each swipe callback would fire once per
                // past bind.
                holder.swipe_layout.removeSwipeListener(this);
                holder.swipe_layout.addSwipeListener(this);

                ItemThreadMessage item = arrConversation.get(position);

                holder.tv_clear.setTag(holder);
                // The position is read at click time, not taken from the bind, so the row's
                // current thread is deleted even after earlier removals shifted rows. The three
                // getAdapterPosition calls return the same index, because the adapter only learns
                // of the removal on the last line.
                holder.tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long threadid = arrConversation.get(holder.getAdapterPosition()).threadId;
                        SMSUltils.startDelete(getContext(), false, new ArrayList<Long>(Arrays.asList(threadid)));
                        arrConversation.remove(holder.getAdapterPosition());
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                });

                // Recycled rows keep their last style, so both branches set typeface and colour.
                // This stops a read row from staying bold after it showed an unread thread.
                if(item.read == 0){
                    holder.tv_receive_time.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.tv_message_content.setTypeface(Typeface.DEFAULT_BOLD);
                    try{
                        JSONObject json_item = ContextSessionData.getInstance().jsonThemeFile
                                .getJSONObject("fragment")
                                .getJSONObject("inbox_fragment")
                                .getJSONObject("SMSVH");
                        holder.tv_receive_time.setTextColor(Color.parseColor(json_item.getString("tv_receive_time_text_color_unread")));
                        holder.tv_message_content.setTextColor(Color.parseColor(json_item.getString("tv_message_content_text_color_unread")));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    // Passing null with NORMAL resets both views to the default family in regular
                    // style, undoing the bold set for unread rows.
                    holder.tv_receive_time.setTypeface(null, Typeface.NORMAL);
                    holder.tv_message_content.setTypeface(null, Typeface.NORMAL);
                    try{
                        JSONObject json_item = ContextSessionData.getInstance().jsonThemeFile
                                .getJSONObject("fragment")
                                .getJSONObject("inbox_fragment")
                                .getJSONObject("SMSVH");
                        // Both the time and the text take the tv_message_content_text_color_read
                        // colour.
                        holder.tv_receive_time.setTextColor(Color.parseColor(json_item.getString("tv_message_content_text_color_read")));
                        holder.tv_message_content.setTextColor(Color.parseColor(json_item.getString("tv_message_content_text_color_read")));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                // For each recipient the name is used, then the number, then a placeholder.
                // Several recipients are joined with " & ". Example: names {"Bo","",""} and
                // numbers {"","123",""} give "Bo & 123 & Anonymous3". Zero recipients leave the
                // name empty. names and numbers must be at least as long as recipient_ids.
                String sender_name = "";
                if(item.recipient_ids.length == 1){
                    // 1 sender name
                    if(!item.names[0].equals("")){
                        sender_name += item.names[0];
                    }else {
                        if (!item.numbers[0].equals("")) {
                            sender_name += item.numbers[0];
                        }else {
                            sender_name = "Anonymous";
                        }
                    }
                }else if (item.recipient_ids.length > 1){
                    // multi sender name
                    for (int i = 0; i < item.recipient_ids.length; i++){
                        if(!item.names[i].equals("")) {
                            sender_name += i == 0 ? item.names[i] : " & " + item.names[i];
                        }else if (!item.numbers[i].equals("")){
                            sender_name += i == 0 ? item.numbers[i] : " & " + item.numbers[i];
                        }else {
                            sender_name += i == 0 ? "Anonymous" + (i + 1) : " & " + "Anonymous" + (i + 1);
                        }

                    }
                }

                holder.tv_sender.setText(sender_name);
                // Any nonzero hasAttach shows the fixed attachment text instead of the body.
                if (arrConversation.get(position).hasAttach != 0){
                    holder.tv_message_content.setText("Attachment ...");
                }else{
                    holder.tv_message_content.setText("" + item.body);
                }
                holder.tv_receive_time.setText(Ultility.getTimeAgo(item.date));

                // The contact photo is used only when the first URI is non-empty. Otherwise the
                // theme's ic_contact.png is loaded from theme_path. Both loads target the avatar
                // view, so a rebind cancels the load still running for the row's previous thread.
                if(item.uriPhotos.length != 0 && !item.uriPhotos[0].equals("")) {
                    Glide.with(getContext())
                            .load(item.uriPhotos[0])
                            .asBitmap()
                            .into(new BitmapImageViewTarget(holder.imv_avatar) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    holder.imv_avatar.setImageBitmap(resource);
                                }
                            });
                }else{
                    // set default avatar image
                    try{
                        String path = ContextSessionData.getInstance().theme_path;
                        Glide.with(getContext()).load(Uri.fromFile(new File(path + "ic_contact.png")))
                                .into(holder.imv_avatar);
                     }catch (Exception e){
                         e.printStackTrace();
                     }
                }

                // Needed because this holder may last have been bound as the loading row, which
                // hides the content and shows the spinner.
                holder.progress_bar.setVisibility(View.GONE);
                holder.ll_conversation_container.setVisibility(View.VISIBLE);
            }else{
                // donot have real data -> set loading state on view holder
                holder.swipe_layout.setRightSwipeEnabled(false);
                // The loading row gets no swipe listener and no click action, so swipes and taps
                // on the spinner do nothing.
                holder.swipe_layout.removeSwipeListener(this);
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(null);
                holder.progress_bar.setVisibility(View.VISIBLE);
                holder.ll_conversation_container.setVisibility(View.GONE);

                // load more data
                MainActivity mainActivity = (MainActivity) getActivity();

                // The loading row can be bound many times while it sits on screen. Posting only
                // when no loader is running and not everything is loaded keeps one load request in
                // flight at a time.
                if(mainActivity.currentSMSLoader == null && !mainActivity.isLoadAllSMS){
                    EventBus.getDefault().post(new LoadMoreDataMessageEvent());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: 20 threads with more to load gives 21 items, and index 20 is the loading
            // row. Once isLoadAllSMS is true the count is 20 and no loading row exists.
            return ((MainActivity)getActivity()).isLoadAllSMS ? arrConversation.size() : arrConversation.size() + 1;
        }

        @Override
        public void onClick(View view) {
            // Every exception in this handler is swallowed. For example, a tap on a row with no
            // adapter position (-1) fails in arrConversation.get and is ignored.
            try {
                boolean is_editing = ((MainActivity)getActivity()).isEditing;
                if (is_editing) {
                    RecyclerView.ViewHolder itemViewHolder = (RecyclerView.ViewHolder) view.getTag();
                    int itemPos = itemViewHolder.getAdapterPosition();

                    // The selection is toggled by thread id. Example: with [5, 9], tapping thread
                    // 9 finds index 1 and leaves [5], and tapping thread 7 finds nothing and gives
                    // [5, 7].
                    int index = -1;

                    for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                        if (arrConversation.get(itemPos).threadId == arrThreadIdMarkToDelete.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    if (index < 0) {
                        arrThreadIdMarkToDelete.add(arrConversation.get(itemPos).threadId);
                    } else {
                        arrThreadIdMarkToDelete.remove(index);
                    }

                    // Updates only the tapped row's icon instead of rebinding. The activity's
                    // bottom view is then given the whole list and the selection so it can
                    // refresh.
                    if (itemViewHolder instanceof SMSVH) {
                        boolean check = false;

                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(itemPos).threadId) {
                                check = true;
                                break;
                            }
                        }

                        ((SMSVH) itemViewHolder).imv_checked.setImageResource(check == true ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    }

                    ((MainActivity) getActivity()).bottom_view.updateUI(arrConversation, arrThreadIdMarkToDelete);
                } else {
                    // After a row starts to open, the first click is consumed and only clears the
                    // flag. The next click closes the open row, and only a click with no open row
                    // opens the thread. Example: swipe row A open, then tap three times: nothing,
                    // A closes, detail opens.
                    if (shouldDismissNextTouch) {
                        shouldDismissNextTouch = false;
                    } else {
                        if (currentOpenSwipeLayout != null) {
                            closeAndReleasecurrentOpenSwipeLayoutIffPossible();
                        } else {
                            RecyclerView.ViewHolder itemViewHolder = (RecyclerView.ViewHolder) view.getTag();
                            int itemPos = itemViewHolder.getAdapterPosition();
                            EventBus.getDefault().post(new OpenMessageDetailMessageEvent(itemPos));
                        }
                    }
                }
            }catch (Exception e){

            }
        }

        /*
        * ===============================================
        * SWIPE AREA
        * ==============================================
        * */

        private SwipeLayout currentOpenSwipeLayout = null;
        /**
         * Opening a different row closes the tracked one first, so only one row shows tv_clear at
         * a time. Then this layout is recorded and the next click is set to be consumed.
         */
        @Override
        public void onStartOpen(SwipeLayout layout) {
            // closeAndReleasecurrentOpenSwipeLayoutIffPossible clears the field before the other
            // row's close callbacks arrive, so those callbacks find no match and leave the new
            // layout recorded.
            if(currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null){
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // Repeats the onStartOpen steps when opening completes. If this layout is already
            // recorded, only the flag is set again.
            if(currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null){
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // Only the recorded layout clears the field. A stale row finishing its close after
            // another row opened does not drop the new one.
            if(currentOpenSwipeLayout == layout){
                currentOpenSwipeLayout = null;
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            // Same check as onStartClose, run when the close completes. By then the field is
            // usually already null.
            if(currentOpenSwipeLayout == layout){
                currentOpenSwipeLayout = null;
            }
        }

        /**
         * Returns true only when a row was open and has been told to close. Clearing the field
         * right away means later callbacks for that layout do not match it.
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible(){
            if(currentOpenSwipeLayout != null){
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                return true;
            }
            return false;
        }

        /**
         * Offset updates during a drag need no action here. The method exists only because
         * SwipeListener requires it.
         */
        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        /**
         * Finger release needs no action here. Open and close tracking rely on the four open and
         * close callbacks above.
         */
        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        /**
         * Set by both open callbacks and cleared by the first click that follows. It is not reset
         * when a row closes by swipe, so the next click after that is still consumed.
         */
        private boolean shouldDismissNextTouch = false;
    }

}
