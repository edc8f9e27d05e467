/*
 * Shows the profile of one message thread and lets the user call its first number, open or create
 * that number's contact, and switch do-not-disturb for the thread. The display name is built from
 * the thread's parallel name and number arrays. The contacts field holds the Realm rows for the
 * first number. The do-not-disturb listener writes to those rows, queries them again, and redraws
 * the switch from the result. Every view is then styled from the theme JSON and from image files
 * under the theme path. The done button only posts an EventBus event.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ContactEntity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.PhoneCallUltils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileDetailFragment extends BaseFragment {
    public static final String PROFILE_DETAIL_FRAGMENT = "ProfileDetailFragment";
    /**
     * The code treats names, numbers and uriPhotos as parallel arrays indexed by recipient, and
     * reads names[i] and numbers[i] for every index of recipient_ids.
     */
    public ItemThreadMessage itemThreadMessage;

    /**
     * Holds the Realm rows whose phoneNumber equals numbers[0]. It stays null when the thread has
     * no numbers, and both do-not-disturb branches then do nothing because each one requires it to
     * be non-null.
     */
    private RealmResults<ContactEntity> contacts;

    public MyProfileDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The thread is also kept in the arguments bundle, so a fragment rebuilt by the system through
     * the empty constructor reads it back in onCreate.
     */
    public static MyProfileDetailFragment newInstance(ItemThreadMessage itemThreadMessage) {

        MyProfileDetailFragment fragment = new MyProfileDetailFragment();
        fragment.itemThreadMessage = itemThreadMessage;
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemThreadMessage", itemThreadMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when newInstance set it, so this fragment must be
        // created through newInstance and not through the bare constructor.
        itemThreadMessage = (ItemThreadMessage) getArguments().getSerializable("itemThreadMessage");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onViewCreated works through this rootView field rather than its view parameter, so the
        // field must be set before that call.
        rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch that no child handled, so the touch does not
        // propagate to the parent views behind this layout.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final ImageView imvDone = (ImageView)rootView.findViewById(R.id.imv_done);
        final ImageView imv_avatar = (ImageView)rootView.findViewById(R.id.imv_avatar);
        TextView tvName = (TextView)rootView.findViewById(R.id.tv_name);
        ImageView imvCall = (ImageView)rootView.findViewById(R.id.imv_call);
        LinearLayout llInfo = (LinearLayout)rootView.findViewById(R.id.ll_info);
        TextView tvSendCurrentLocation = (TextView)rootView.findViewById(R.id.tv_send_current_location);
        TextView tvShareMyLocation = (TextView)rootView.findViewById(R.id.tv_share_my_location);
        LinearLayout llDoNotDisturb = (LinearLayout)rootView.findViewById(R.id.ll_do_not_disturb);
        final ImageView imv_do_not_disturb = (ImageView)rootView.findViewById(R.id.imv_do_not_disturb);

        FrameLayout flToolbar = (FrameLayout)rootView.findViewById(R.id.fl_toolbar);
        TextView tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
        ImageView imvBrownArrow = (ImageView)rootView.findViewById(R.id.imv_brown_arrow);
        FrameLayout flContentContainer = (FrameLayout)rootView.findViewById(R.id.fl_content_container);
        TextView tvDnd = (TextView)rootView.findViewById(R.id.tv_dnd);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);


        // The do-not-disturb listener below captures this instance, so all of its transactions run
        // on this Realm.
        final Realm realm = Realm.getDefaultInstance();
        // With no numbers the switch keeps the image from the layout. When several rows match, it
        // follows only the first one.
        if(itemThreadMessage.numbers.length > 0) {
            contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
            if(contacts.size() > 0) {
                imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off );
            }
        }

        imvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment does not close itself; the reaction to Done is left to whichever
                // subscriber receives this event type.
                EventBus.getDefault().post(new ProfileDetailDoneClickMessageEvent());
            }
        });

        // Reads uriPhotos[0] with no length check, so an empty photo array throws here. The themed
        // ic_contact.png is loaded below only when there is no photo.
        Glide.with(getContext())
                .load(itemThreadMessage.uriPhotos[0])
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        // This only replaces the avatar once the bitmap arrives; nothing here
                        // changes the avatar if the load fails.
                        imv_avatar.setImageBitmap(bitmap);
                    }
                });

        // Each recipient falls back from name, to number, to "Anonymous". For example, names
        // ["Ann","",""] and numbers ["1","","2"] give "Ann & Anonymous2 & 2". A single recipient
        // gets a plain "Anonymous" with no index, and an empty recipient_ids leaves the name
        // blank.
        String nameList = "";
        if(itemThreadMessage.recipient_ids.length == 1){
            nameList = !itemThreadMessage.names[0].equals("") ? nameList + itemThreadMessage.names[0] : !itemThreadMessage.numbers[0].equals("") ? nameList + itemThreadMessage.numbers[0] : "Anonymous";
        }
        else if(itemThreadMessage.recipient_ids.length > 1){
            for(int i = 0; i < itemThreadMessage.recipient_ids.length; i++){
                nameList = !itemThreadMessage.names[i].equals("") ? nameList + (i == 0 ? "" + itemThreadMessage.names[i] : " & " + itemThreadMessage.names[i])
                : !itemThreadMessage.numbers[i].equals("") ? nameList + (i == 0 ? "" + itemThreadMessage.numbers[i] : " & " + itemThreadMessage.numbers[i])
                : nameList + (i == 0 ? "Anonymous" + (i + 1) : " & Anonymous" + (i + 1));
            }
        }
        tvName.setText(nameList);

        imvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first number is ever dialed, even for a group thread.
                if(itemThreadMessage.numbers.length == 0) return;
                try {
                    PhoneCallUltils.makePhoneCall(getContext(), itemThreadMessage.numbers[0]);
                } catch (PhoneCallUltils.NoPhoneCallPermissionException e) {
                    e.printStackTrace();
                    // After the permission request, nothing in this listener retries the call, so
                    // the user has to tap again.
                    PhoneCallUltils.askPhoneCallPermission(getActivity());
                }
            }
        });

        llInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty names[0] is taken to mean the number is a saved contact, which is
                // then opened for editing. An empty name sends the user to create a contact for
                // numbers[0] instead.
                if(itemThreadMessage.names.length == 0) return;
                if(itemThreadMessage.numbers.length == 0) return;
                if(!itemThreadMessage.names[0].isEmpty()){
                    String phoneNumber = itemThreadMessage.numbers[0];
                    // Uri.encode keeps characters such as '+' or '#' in the number from breaking
                    // the filter path segment.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                    Cursor cur = getContext().getContentResolver().query(uri, null, null, null, null);

                    if (cur != null) {
                        // An empty lookup result (the contact is gone) opens nothing.
                        if (!cur.moveToFirst()) {
                            cur.close();
                            return;
                        }
                        long rowId = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        cur.close();

                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        // Combining the row id with the lookup key gives a contact URI that the
                        // provider can still resolve if the row id changes.
                        Uri personUri = ContactsContract.Contacts.getLookupUri(rowId, lookupKey);
                        intent.setDataAndType(personUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        // Asks the contacts editor to finish after saving, so the user lands back
                        // in this screen.
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        getContext().startActivity(intent);
                    }
                }
                else{
                    // SHOW_OR_CREATE_CONTACT with a tel: URI shows a matching contact if one
                    // exists. EXTRA_FORCE_CREATE skips the confirmation dialog before creating a
                    // new one.
                    Intent intent = new Intent(
                            ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                            Uri.parse("tel:" + itemThreadMessage.numbers[0].toString()));
                    intent.putExtra(
                            ContactsContract.Intents.EXTRA_FORCE_CREATE,
                            true);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    getContext().startActivity(intent);
                }
            }
        });

        // The location rows are dimmed only when the theme uses no main background. They are
        // disabled in both cases.
        if(!ContextSessionData.getInstance().usedMainBackground()) {
            tvSendCurrentLocation.setAlpha(0.5f);
            tvShareMyLocation.setAlpha(0.5f);
        }
        tvSendCurrentLocation.setEnabled(false);
        tvShareMyLocation.setEnabled(false);

        llDoNotDisturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are two cases. With rows for numbers[0], the switch flips based on the
                // first row. With no rows, the first tap creates rows with DND on.
                if(contacts != null && contacts.size() > 0) {
                    // dnd is the new state, the inverse of the first row's flag, and it alone
                    // decides which image is shown afterwards.
                    boolean dnd = !contacts.get(0).isDND;
                    // Turning DND off deletes the rows of every number of the thread instead of
                    // clearing the flag, as turning it on made one for each. The loop runs from the
                    // end so that deletions, which can shrink the live result, do not skip rows.
                    if(!dnd) {
                        realm.beginTransaction();
                        for (String number : itemThreadMessage.numbers) {
                            RealmResults<ContactEntity> rows = realm.where(ContactEntity.class).equalTo("phoneNumber", number).findAll();
                            for (int i = rows.size() - 1; i >= 0; i--) {
                                rows.get(i).deleteFromRealm();
                            }
                        }
                        realm.commitTransaction();
                    }
                    else{
                        realm.beginTransaction();
                        // Turning DND on only flags the rows found for numbers[0]. Rows for the
                        // thread's other numbers are changed only when DND is turned off, which
                        // deletes them.
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).isDND = true;
                        }
                        realm.commitTransaction();
                    }

                    // The query runs again after the commit so that contacts no longer refers to
                    // deleted rows. After DND is turned off it comes back empty, so the next tap
                    // takes the creating branch.
                    if(itemThreadMessage.numbers.length > 0)
                        contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
                    imv_do_not_disturb.setImageResource(dnd ? R.drawable.switch_on : R.drawable.switch_off );
                }
                else if(contacts != null && contacts.size() == 0 && itemThreadMessage.numbers.length > 0 && itemThreadMessage.names.length > 0){
                    realm.beginTransaction();
                    // Creates one row per number and pairs it with names[i], so names must be at
                    // least as long as numbers. For example, numbers ["1","2"] and names ["A",""]
                    // give two rows, both with isDND true.
                    for(int i = 0; i < itemThreadMessage.numbers.length; i++) {
                        ContactEntity contact = realm.createObject(ContactEntity.class);
                        contact.phoneName = itemThreadMessage.names[i];
                        contact.phoneNumber = itemThreadMessage.numbers[i];
                        contact.isDND = true;
                    }
                    realm.commitTransaction();
                    if(itemThreadMessage.numbers.length > 0){
                        contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", itemThreadMessage.numbers[0]).findAll();
                        if(contacts.size() > 0){
                            imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off );
                        }
                    }
                }
            }
        });

        try {
            // A missing key throws JSONException and jumps to the catch. Every styling step after
            // that point is then skipped, including the placeholder avatar and the done icon at
            // the end.
            JSONObject profileDetail = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("profile_detail_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            if (ContextSessionData.getInstance().usedMainBackground()) {
                // theme_path is joined to file names by plain concatenation, so it must already
                // end with a path separator.
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "bg.jpg"))).into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }

            if(ContextSessionData.getInstance().usedToolbarBackground()){
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "toolbar_background.png"))).into((ImageView)rootView.findViewById(R.id.imv_toolbar));
            }
            else{
                // Color.parseColor throws IllegalArgumentException on a malformed color string,
                // and the JSONException catch below does not handle it.
                flToolbar.setBackgroundColor(Color.parseColor(profileDetail.getString("fl_toolbar_background")));
            }

            tvTitle.setTextColor(Color.parseColor(profileDetail.getString("tv_title_text_color")));
            llInfo.setBackgroundColor(Color.parseColor(profileDetail.getString("ll_info_background_color")));
            tvName.setTextColor(Color.parseColor(profileDetail.getString("tv_name_text_color")));
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + profileDetail.getString("imv_call_icon")))).into(imvCall);
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + profileDetail.getString("imv_brown_arrow_icon")))).into(imvBrownArrow);
            tvSendCurrentLocation.setTextColor(Color.parseColor(profileDetail.getString("tv_send_current_location_text_color")));
            tvShareMyLocation.setTextColor(Color.parseColor(profileDetail.getString("tv_share_my_location_text_color")));
            llDoNotDisturb.setBackgroundColor(Color.parseColor(profileDetail.getString("ll_do_not_disturb_background_color")));

            tvSendCurrentLocation.setBackgroundColor(Color.parseColor(profileDetail.getString("tv_send_current_location_background_color")));
            tvShareMyLocation.setBackgroundColor(Color.parseColor(profileDetail.getString("tv_share_my_location_text_color_background_color")));
            tvDnd.setTextColor(Color.parseColor(profileDetail.getString("tv_dnd_text_color")));

            // With a main background the container is made transparent, so bg.jpg loaded into
            // imv_overlay shows through behind the content.
            if(!ContextSessionData.getInstance().usedMainBackground())
                flContentContainer.setBackgroundColor(Color.parseColor(profileDetail.getString("background_color")));
            else{
                flContentContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            // All seven dividers share the single divider_background_color key.
            divider1.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));

            // The placeholder is loaded only when the first photo URI is the empty string. Both
            // this load and the earlier bitmap target write to the same imv_avatar.
            if (itemThreadMessage.uriPhotos[0].equals(""))
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "ic_contact.png"))).into(imv_avatar);
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "ic_done.png"))).into(imvDone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateUI() {

    }

    /**
     * This class carries no data; subscribers recognise the Done click by the event's type alone.
     */
    public static class ProfileDetailDoneClickMessageEvent {

    }

}
