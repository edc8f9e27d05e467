/*
 * Hosts the messaging screen: an inbox list and a message-detail pane share one container, while
 * the compose, settings, theme, bubble-color, background, apps and profile screens go into a
 * second container, most of them as fragment back-stack entries. The activity owns
 * arrConversation, the loaded thread rows that the inbox fragment draws. It fills that list page
 * by page with loadSomeSMSData and reconciles it against a fresh read with updateSMSData after an
 * incoming SMS, on resume and on back navigation. Fragments and the SMS receiver reach it through
 * EventBus events, which are handled on the main thread between onStart and onStop. Toolbar and
 * bottom-bar taps arrive through listener interfaces. Each change of the visible screen also sets
 * mainToolbarType through updateTabType, which cross-fades the inbox and detail toolbars.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sms.mms.message.messenger.s9theme.xtheme.Config;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.BottomInboxView;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.MyInboxToolbar;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.MyMessageDetailToolbar;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MapFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MessageDetailFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MyInboxFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.MyProfileDetailFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.NewSMSFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.AppsFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.BackgroundFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.BubbleColorFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MySettingFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting.MyThemeFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.receiver.delivery.IncomingSmsReceiver;
import com.sms.mms.message.messenger.s9theme.xtheme.service.HeadlessSmsSendService;
import com.sms.mms.message.messenger.s9theme.xtheme.service.NotifService;
import com.sms.mms.message.messenger.s9theme.xtheme.smsUltils.SMSUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the toolbar, bottom-bar and Google API client callback interfaces itself, so onCreate
 * registers this activity with each of them and their calls land in the methods below.
 */
public class MainActivity extends AppCompatActivity implements MyMessageDetailToolbar.OnMessageDetailClickCallback
        , MyInboxToolbar.OnInboxToolbarClickListener, BottomInboxView.OnBottomInboxClick
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used as both the fragment tag and the back-stack entry name, so findFragmentByTag on a
     * back-stack entry's name finds the detail fragment; the back handlers and the open-detail
     * guard rely on that match.
     */
    public static final String MESSAGE_DETAIL_FRAGMENT = "MessageDetailFragment";

    /**
     * Holds the toolbar that should currently show; updateTabType compares against it and skips
     * the fade when the type is unchanged. It is set to INBOX at the end of onCreate.
     */
    private Config.MAIN_TOOLBAR_TYPE mainToolbarType;

    private MyInboxToolbar inbox_toolbar;
    private MyMessageDetailToolbar message_detail_toolbar;
    /**
     * Edit-mode bar, shown by onEditClick and hidden by onFinishEditClick; it is handed the rows
     * and the marked thread ids to draw.
     */
    public BottomInboxView bottom_view;
    /**
     * Background image view, loaded from the theme folder in onCreate only when the session says a
     * main background is in use.
     */
    public ImageView imv_overlay;

    /**
     * The running toolbar cross-fade, if any; updateTabType cancels it before starting another.
     */
    ViewAnimator currentToolbarAnimator;

    /**
     * Inbox list fragment placed in fl_hover; the SMS loaders push list changes to it through its
     * notify methods, and each use here checks it for null first.
     */
    private MyInboxFragment inboxFragment;

    /**
     * Compose view kept in fl_new_message; onBackPressed hides it first whenever it is showing.
     */
    public NewSMSFragment newMessageFragment;
    /**
     * Set when a conversation opens; its draft is saved and the field cleared when the last
     * back-stack entry is popped.
     */
    public MessageDetailFragment messageDetailFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy before any layout is inflated, so the library's
        // font handling applies to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BIND_AUTO_CREATE creates the service if needed; headlessSmsSendService stays null until
        // onServiceConnected runs, and onDestroy unbinds with the same connection object.
        bindService(new Intent(this,HeadlessSmsSendService.class),connection, BIND_AUTO_CREATE);

        imv_overlay = (ImageView) findViewById(R.id.imv_overlay);
        if (ContextSessionData.getInstance().usedMainBackground()){
            Ultility.log("gen new background");
            // Loads bg.jpg from the current theme's path into the overlay view.
            Glide.with(this).load(ContextSessionData.getInstance().theme_path+"bg.jpg").into(imv_overlay);

        }

        // Built once with the location API and this activity as its callbacks; onStart connects it
        // and onStop disconnects it.
        if (mGoogleApiClient == null){
            mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }



        try {
            // Reads the theme JSON's status_bar string and parses it as a color; a missing key
            // throws JSONException, which is caught so the status bar keeps its default color.
            String colorStatus = ContextSessionData.getInstance().jsonThemeFile.getString("status_bar");

            // setStatusBarColor exists only from Lollipop on, and the window paints the bar
            // background only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls sit
            // inside this version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(colorStatus));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Ultility.startService(getBaseContext());

        inbox_toolbar = (MyInboxToolbar) findViewById(R.id.inbox_toolbar);
        inbox_toolbar.setOnInboxToolbarClickListener(this);


        message_detail_toolbar = (MyMessageDetailToolbar) findViewById(R.id.message_detail_toolbar);
        message_detail_toolbar.setOnMessageDetailClickCallback(this);


        bottom_view = (BottomInboxView) findViewById(R.id.bottom_view);
        bottom_view.setOnBottomInboxClick(this);

        // The compose fragment goes into fl_new_message, the same container that the settings
        // screens are later added to.
        newMessageFragment = NewSMSFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_new_message,newMessageFragment)
                .commit();

        // Starts the first page before inboxFragment exists: the clearing step skips its notify
        // because the field is still null, and the load callback checks the field again when it
        // delivers.
        loadSomeSMSData(false);

        // The inbox goes into fl_hover with replace and no back-stack entry, so the back stack is
        // empty while only the inbox shows; the back handlers treat an empty stack as nothing to
        // pop.
        inboxFragment = MyInboxFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_hover,inboxFragment)
                .commit();
        mainToolbarType = Config.MAIN_TOOLBAR_TYPE.INBOX;

        SMSUltils.askForDefaultSmsApp(this,-1);
    }


    /**
     * Filled through the service's binder once the bind completes; null before that.
     */
    public HeadlessSmsSendService headlessSmsSendService;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            headlessSmsSendService = ((HeadlessSmsSendService.Mybinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    @Override
    public void onStart() {
        // Connects the location client and registers with EventBus; onStop undoes both, so the
        // subscriber methods below receive events only while the activity is started.
        mGoogleApiClient.connect();
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinds the connection that onCreate bound, pairing the two over the activity's life.
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it can touch the list and the fragments directly; any incoming
     * SMS triggers a reconcile of the loaded rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        updateSMSData();
    }

    /**
     * Closes the profile screen by popping the top back-stack entry, then refreshes the rows. An
     * empty stack means nothing covers the inbox, so it returns. The toolbar type is left
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyProfileDetailFragment.ProfileDetailDoneClickMessageEvent event) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }
        this.getSupportFragmentManager().popBackStack();
        updateSMSData();
    }


    /**
     * Same pop-and-refresh as the profile done event, here for the settings screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentDoneClickMessageEvent event) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }
        this.getSupportFragmentManager().popBackStack();
        updateSMSData();
    }

    /**
     * Pops the theme screen to reveal settings again, without refreshing the rows; does nothing on
     * an empty stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyThemeFragment.ThemeFragmentBackClickMessageEvent event) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }
        this.getSupportFragmentManager().popBackStack();

    }




    /**
     * Pops the bubble-color screen the same way as the theme back event, also without a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BubbleColorFragment.BubbleFragmentBackClickMessageEvent event) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }
        this.getSupportFragmentManager().popBackStack();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentAppsMessageEvent event) {

        Toast.makeText(this,"Apps",Toast.LENGTH_SHORT).show();
        // Pushes the apps screen over fl_new_message with slide animations;
        // AppsFragment.APP_FRAGMENT is used as both the tag and the back-stack name.
        AppsFragment appsFragment = AppsFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,appsFragment,AppsFragment.APP_FRAGMENT).addToBackStack(AppsFragment.APP_FRAGMENT)
                .commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 89){

            if (NotifService.IS_RUNNING){

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChooseThemeMessageEvent event) {
        // The four animations are enter, exit, pop-enter and pop-exit, so the screen slides in
        // from the right and slides back out to the right when popped. The tag and the back-stack
        // name are the same string.
        MyThemeFragment themeFragment = MyThemeFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,themeFragment,"ThemeFragment")
                .addToBackStack("ThemeFragment")
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentBubbleColorMessageEvent event) {
        // Adds the bubble-color screen over settings the same way;
        // BubbleFragmentBackClickMessageEvent pops it.
        BubbleColorFragment changeBubbleFragment = BubbleColorFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,changeBubbleFragment,"ChangeBubbleColorFragment")
                .addToBackStack("ChangeBubbleColorFragment")
                .commit();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChangeBackgroundMessageEvent event) {
        // Adds the background screen over fl_new_message with a back-stack entry named
        // BackgroundFragment.
        BackgroundFragment backgroundFragment = BackgroundFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_new_message,backgroundFragment,"ChangeBubbleColorFragment")
                .addToBackStack("BackgroundFragment")
                .commit();

    }

    /**
     * Opens the conversation at the clicked position. That position indexes arrConversation, so it
     * must lie within the loaded rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.OpenMessageDetailMessageEvent event) {
        Ultility.log("request addToBackStack MessageDetail");
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // If the top back-stack entry already holds a detail fragment, a second open request is
        // dropped, so repeated taps do not stack two detail screens.
        if (fragmentManager.getBackStackEntryCount()!=0){
            String latestFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName();
            if (fragmentManager.findFragmentByTag(latestFragment) instanceof MessageDetailFragment){
                return;
            }
        }

        // The detail toolbar receives the row itself, while the fragment receives only its index.
        message_detail_toolbar.setData(arrConversation.get(event.getClickPosition()));
        messageDetailFragment = MessageDetailFragment.newInstance(event.getClickPosition());
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left,R.anim.enter_from_left,R.anim.exit_to_right)
                .add(R.id.fl_hover,messageDetailFragment, MESSAGE_DETAIL_FRAGMENT)
                .addToBackStack(MESSAGE_DETAIL_FRAGMENT)
                .commit();
        // Switches to the detail toolbar and hides the inbox list through updateTabType.
        updateTabType(Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL);
        Ultility.log("addToBackStack MessageDetail");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.LoadMoreDataMessageEvent event) {
        // Asks for the next page; loadSomeSMSData ignores the request while a page is still
        // loading or after the last page has arrived.
        loadSomeSMSData(true);
    }

    @Override
    public void onBackPressed() {
        // Back closes the compose view first if it is showing. Otherwise it pops one back-stack
        // entry, picks the toolbar for the screen that will then be on top, and reconciles the
        // rows. On an empty stack it returns without finishing the activity.
        if (newMessageFragment!=null&&newMessageFragment.isShow()){
            newMessageFragment.hideView();
            return;
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }


        // With two or more entries, the entry below the top becomes visible after the pop, and its
        // name is looked up as a tag to pick the toolbar. For example, with
        // [MessageDetailFragment, SettingFragment] the entry at count-2 is the detail fragment, so
        // the detail toolbar stays.
        if (fragmentManager.getBackStackEntryCount()>=2){
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2).getName());
            updateTabType(getMainToolbarType(fragment));
        }
        else {
            // Popping the only entry returns to the inbox, so the open conversation's draft is
            // saved and the reference dropped before the toolbar switches.
            if (messageDetailFragment!=null){
                messageDetailFragment.saveDraft();
                messageDetailFragment = null;
            }
            updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
        }
        fragmentManager.popBackStack();
        updateSMSData();
    }


    /**
     * Cross-fades the inbox and detail toolbars over 500 ms, starting from their current alpha so
     * a fade cut short continues from where it stopped, and shows or hides the inbox fragment to
     * match. A running fade is cancelled even when the type does not change.
     */
    private void updateTabType(Config.MAIN_TOOLBAR_TYPE newTabType){

        if (currentToolbarAnimator!=null){
            currentToolbarAnimator.cancel();
            currentToolbarAnimator = null;
        }

        // An equal type means the toolbars already match; returning here also keeps the inbox
        // fragment from being shown or hidden a second time.
        if (mainToolbarType==newTabType){
            return;
        }
        mainToolbarType = newTabType;
        switch (newTabType){
            case INBOX:{
                // INBOX case: the inbox toolbar becomes visible as its fade-in starts, and the
                // detail toolbar is set to GONE once its fade-out stops.
                currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(),1f).duration(500)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                inbox_toolbar.setVisibility(View.VISIBLE);
                            }
                        }).andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(),0f).duration(500)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                message_detail_toolbar.setVisibility(View.GONE);
                                currentToolbarAnimator = null;
                            }
                        })
                        .start();

                inboxFragment.showInboxFragment();
                break;
            }
            case MESSAGE_DETAIL:{
                // MESSAGE_DETAIL case, the reverse: the inbox toolbar goes GONE after it fades
                // out, and the detail toolbar becomes VISIBLE as it fades in.
                currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(),0f).duration(500)
                        .onStop(new AnimationListener.Stop() {
                            @Override
                            public void onStop() {
                                inbox_toolbar.setVisibility(View.GONE);
                            }
                        }).andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(),1f).duration(500)
                        .onStart(new AnimationListener.Start() {
                            @Override
                            public void onStart() {
                                message_detail_toolbar.setVisibility(View.VISIBLE);
                                currentToolbarAnimator = null;
                            }
                        }).start();
                inboxFragment.hideInboxFragment();


                break;
            }
        }
    }

    /**
     * Maps a fragment to the toolbar it needs: the inbox fragment gives INBOX, and any other
     * fragment, including null from a failed tag lookup, gives MESSAGE_DETAIL.
     */
    private Config.MAIN_TOOLBAR_TYPE getMainToolbarType(Fragment fragment){
        if (fragment instanceof  MyInboxFragment){
            return Config.MAIN_TOOLBAR_TYPE.INBOX;
        } else if (fragment instanceof MessageDetailFragment){
            return Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
        }
        return Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
    }

    @Override
    public void onImvInfoClick(ItemThreadMessage itemThreadMessage) {
        // Opens the contact profile for the given thread, sliding up from the bottom over
        // fl_new_message; its done event pops it and refreshes the rows.
        MyProfileDetailFragment profileDetailFragment = MyProfileDetailFragment.newInstance(itemThreadMessage);
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom,R.anim.exit_to_bottom,R.anim.enter_from_bottom,R.anim.exit_to_bottom)
                .add(R.id.fl_new_message,profileDetailFragment,"ProfileDetailFragment")
                .addToBackStack("ProfileDetailFragment")
                .commit();
    }

    @Override
    public void onBackClick() {
        // Toolbar back arrow: the same pop logic as onBackPressed but without the compose-view
        // check. It also passes the detail toolbar to Ultility.hideKeyboard after the pop.
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount()==0){
            return;
        }
        if (fragmentManager.getBackStackEntryCount()>=2){
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-2).getName());
            updateTabType(getMainToolbarType(fragment));
        }
        else {
            if (messageDetailFragment!=null){
                messageDetailFragment.saveDraft();
                messageDetailFragment = null;
            }
            updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
        }
        fragmentManager.popBackStack();
        Ultility.hideKeyboard(this,message_detail_toolbar);
        updateSMSData();
    }

    @Override
    protected void onResume() {
        // Each resume reconciles the rows, which picks up messages that arrived while the activity
        // was stopped and unregistered from EventBus. If the first page has not arrived yet, the
        // list is empty and this restarts that load through loadSomeSMSData(false).
        super.onResume();
        updateSMSData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted SMS read permission reloads the list from scratch, since the earlier load
        // ended on NoPermissionException.
        if( requestCode == SMSUltils.SMS_PERMISSION_REQUEST_CODE) {
            boolean readPermission = SMSUltils.hasReadPermission(getBaseContext());
            if( readPermission) {
                loadSomeSMSData(false);
            }
        }
        // Location results post an event for MapFragment. grantResults is checked for length
        // because an interrupted request returns it empty.
        if (  requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new MapFragment.LocationPermissionRequestMessageEvent());
            }
        }
    }


    /**
     * The running refresh task from updateSMSData; a new refresh cancels it.
     */
    public AsyncTask currentSMSUpdater;
    /**
     * The running page load; while it is non-null, further page loads are refused until its
     * callback clears it.
     */
    public AsyncTask currentSMSLoader;
    /**
     * Loaded thread rows in inbox order; the inbox fragment and the edit bar read them, and each
     * change made here is followed by a matching notify call.
     */
    public ArrayList<ItemThreadMessage> arrConversation = new ArrayList<>();
    /**
     * Set once a page comes back with any size other than LOAD_MESSAGE_COUNT; it blocks load-more
     * until a fresh load resets it.
     */
    public boolean isLoadAllSMS = false;
    /**
     * Page size for load-more, and the minimum size of the refresh window in updateSMSData.
     */
    public static final int LOAD_MESSAGE_COUNT = 10;

    /**
     * With isLoadNext false, cancels any page in progress, clears the list and reloads from offset
     * 0. With true, reads the next page from offset arrConversation.size(); for example, with 20
     * rows loaded a load-more asks for 10 threads from offset 20.
     */
    private void loadSomeSMSData(boolean isLoadNext) {
        Ultility.log("request load more ... "+isLoadNext);

        if (!isLoadNext){
            if (currentSMSLoader!=null){
                currentSMSLoader.cancel(true);
                currentSMSLoader = null;
            }
            isLoadAllSMS = false;
            arrConversation.clear();
            if (this.inboxFragment!=null){
                this.inboxFragment.notifyDataSetChange();
            }
        }

        // After a reset, isLoadAllSMS is false and currentSMSLoader is null, so a fresh load
        // always goes ahead; a load-more stops here at the end of data or while a page is pending.
        if (isLoadAllSMS){
            return;
        }
        if (currentSMSLoader!=null){
            return;
        }

        try {
            currentSMSLoader = SMSUltils.readSMSThread(getBaseContext(), arrConversation.size(), LOAD_MESSAGE_COUNT, new SMSUltils.OnReadThreadMessageCallback() {
                @Override
                public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {
                    Ultility.log("loadSomeSMSData size = "+data.size());
                    int oldSize = arrConversation.size();
                    // Any page whose size is not exactly LOAD_MESSAGE_COUNT ends paging: 0, 7 or
                    // 12 rows all set isLoadAllSMS, while exactly 10 leaves more to fetch.
                    if (data.size()==0){
                        isLoadAllSMS = true;
                    }
                    else {
                        if (data.size()<LOAD_MESSAGE_COUNT){
                            isLoadAllSMS = true;
                        } else if (data.size()>LOAD_MESSAGE_COUNT){
                            isLoadAllSMS = true;
                        }
                        for (int i=0;i<data.size();i++){
                            arrConversation.add(data.get(i));
                        }
                    }
                    if (inboxFragment!=null){
                        if (data.size()==0){
                            inboxFragment.updateUI();
                        }
                        else {
                            // For load-more, the row at the old end is redrawn and the new range
                            // is announced from there; for example, with 20 old rows and 10 new
                            // ones, row 20 is redrawn and rows 20 to 29 are inserted. A fresh load
                            // redraws the whole list.
                            if (isLoadNext){
                                inboxFragment.notifyItemChange(oldSize,1);
                                inboxFragment.notifyItemAddWithRange(oldSize,data.size());
                            }
                            else {
                                inboxFragment.notifyDataSetChange();
                            }
                        }
                    }
                    // Clearing the field here is what lets the next load-more through.
                    currentSMSLoader = null;
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            // Without read permission, the loader is cleared, the inbox redraws and permission is
            // requested; onRequestPermissionsResult reloads once it is granted.
            currentSMSLoader = null;
            if (inboxFragment!=null){
                inboxFragment.updateUI();
            }
            SMSUltils.askReadPermission(this);
        }

    }


    /**
     * Refreshes the loaded rows in place instead of reloading them, so the loaded pages stay. Each
     * new call cancels any refresh still running, so the latest request wins.
     */
    public void updateSMSData() {

        if (currentSMSUpdater!=null){
            currentSMSUpdater.cancel(true);
            currentSMSUpdater = null;
        }
        if (currentSMSUpdater!=null){
            return;
        }

        // Nothing is shown yet, so there is nothing to refresh; the first page is loaded instead.
        if (arrConversation.size()==0){
            loadSomeSMSData(false);
            return;
        }

        try {
            // Re-reads the first arrConversation.size() threads from offset 0, and at least a page,
            // so a short inbox takes in every new thread; for example, with 20 loaded rows it asks
            // for threads 0 to 19 again. A thread newer than those pushes one older thread out of
            // the window, and that older row stays in the list untouched.
            currentSMSUpdater = SMSUltils.readSMSThread(getBaseContext(), 0, Math.max(arrConversation.size(), LOAD_MESSAGE_COUNT), new SMSUltils.OnReadThreadMessageCallback() {
                @Override
                public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {

                    Ultility.log("data size = "+data.size());
                    // For each fresh row, looks up its thread in the loaded list by threadId with
                    // a linear scan; -1 means the thread is not loaded.
                    for (int i=0;i<data.size();i++){
                        int position = -1;

                        for (int j=0;j<arrConversation.size();j++){
                            if (data.get(i).threadId == arrConversation.get(j).threadId){
                                position = j;
                                break;
                            }
                        }

                        if (position>=0){
                            // A row counts as changed if its date, read flag or body differs, with
                            // bodies compared ignoring case. Unchanged rows stay where they are
                            // even if their order in the fresh page differs.
                            if (data.get(i).date != arrConversation.get(position).date||
                                    data.get(i).read != arrConversation.get(position).read||
                                    !data.get(i).body.equalsIgnoreCase(arrConversation.get(position).body)){
                                // Changed and at the same index: the row is replaced in place and
                                // redrawn.
                                if (position==i){
                                    arrConversation.remove(position);
                                    arrConversation.add(i,data.get(i));
                                    if (inboxFragment!=null){
                                        inboxFragment.notifyItemChange(i,1);
                                    }

                                }
                                else {
                                    // Changed and moved: the row is removed from its old index and
                                    // inserted at i, with remove and insert notices. For example,
                                    // a new SMS in the thread at index 3 puts it at i = 0, so it
                                    // leaves index 3 and rows 0 to 2 shift down to 1 to 3.
                                    arrConversation.remove(position);
                                    if (inboxFragment!=null){
                                        inboxFragment.notifyDataRemove(position,1);
                                    }
                                    arrConversation.add(i,data.get(i));
                                    if (inboxFragment!=null){
                                        inboxFragment.notifyItemAddWithRange(i,1);
                                    }

                                }
                            }

                        }
                        else {
                            // A thread not yet in the list is placed at i, its place in the
                            // fresh page. This also shifts every index after it by one for the
                            // rest of this loop.
                            arrConversation.add(i,data.get(i));
                            if (inboxFragment!=null){
                                inboxFragment.notifyItemAddWithRange(i,1);
                            }
                            Ultility.log("add item when update");
                        }
                    }

                    // Cleared only here in the callback, so a later call finds nothing to cancel.
                    currentSMSUpdater = null;
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            // Same permission path as the page loader: clear the task, redraw the inbox and ask
            // for read permission.
            currentSMSUpdater = null;
            if (inboxFragment!=null){
                inboxFragment.updateUI();
            }
            SMSUltils.askReadPermission(this);
        }

    }


    /**
     * True between onEditClick and onFinishEditClick, and passed to the inbox fragment to switch
     * its edit mode.
     */
    public boolean isEditing = false;

    @Override
    public void onEditClick() {
        // Enters edit mode; the bottom bar is given the rows and the current marks before it is
        // shown.
        isEditing = true;
        if (inboxFragment!=null){
            inboxFragment.requestEditModeStateChange(isEditing);
            bottom_view.updateUI(arrConversation,inboxFragment.arrThreadIdMarkToDelete);
        }
        bottom_view.showView();
    }

    @Override
    public void onFinishEditClick() {
        // Leaves edit mode in the inbox fragment and hides the bottom bar.
        isEditing = false;
        if (inboxFragment!=null){
            inboxFragment.requestEditModeStateChange(isEditing);
        }
        bottom_view.hideView();
    }

    @Override
    public void onNewMessageClick() {
        if (newMessageFragment!=null){
            // Shows the compose view; back then hides it before touching the back stack.
            newMessageFragment.showView();
        }
    }

    @Override
    public void onSettingClick() {
        // Opens settings sliding up over fl_new_message; its done event pops it and refreshes the
        // rows.
        MySettingFragment mySettingFragment = MySettingFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom,R.anim.exit_to_bottom,R.anim.enter_from_bottom,R.anim.exit_to_bottom)
                .add(R.id.fl_new_message,mySettingFragment,"SettingFragment")
                .addToBackStack("SettingFragment")
                .commit();
    }

    /**
     * Request code that onRequestPermissionsResult uses to tell location results apart from SMS
     * ones.
     */
    public final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9453;

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReadClick() {

        // Marks threads read on a background task behind a dialog that cannot be cancelled, so the
        // user cannot act until it ends. With no thread marked, every loaded row is marked read;
        // otherwise only rows whose threadId is in the mark list.
        if (inboxFragment!=null){
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The task walks a copy of the loaded rows, as the main thread may change the list
            // meanwhile (a new SMS, a resume).
            final ArrayList<ItemThreadMessage> rows = new ArrayList<>(arrConversation);
            AsyncTask<Void,Integer,Void> asyncTask = new AsyncTask<Void,Integer,Void>(){


                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (inboxFragment.arrThreadIdMarkToDelete.size()==0){
                            for (int i=0;i<rows.size();i++){
                                // Each thread is written as read through SMSUltils, flagged read
                                // in the row object, and its index published so the main thread
                                // redraws that row.
                                SMSUltils.markThreadMessageRead(getBaseContext(),rows.get(i).threadId);
                                rows.get(i).read = 1;
                                publishProgress(i);
                            }
                        }
                        else {
                            for (int i=0;i<rows.size();i++){
                                // Linear match against the mark list; break stops at the first
                                // match, so each row is marked at most once.
                                for (int j = 0; j< inboxFragment.arrThreadIdMarkToDelete.size(); j++){
                                    if (rows.get(i).threadId == inboxFragment.arrThreadIdMarkToDelete.get(j)){
                                        SMSUltils.markThreadMessageRead(getBaseContext(),rows.get(i).threadId);
                                        rows.get(i).read = 1;
                                        publishProgress(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception exception){

                    }

                    // An exception caught above ends the loop early; onPostExecute still runs and
                    // closes the dialog.
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    if (inboxFragment!=null){
                        // Runs on the main thread; the index is a position in the copy, which
                        // matches the inbox position as it was when the copy was taken.
                        inboxFragment.notifyItemChange(values[0],1);
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (inbox_toolbar!=null){
                        // Ends edit mode through the toolbar's own edit-done path before the
                        // dialog closes.
                        inbox_toolbar.performEditDoneClick();
                    }
                    progressDialog.dismiss();
                }
            };
            asyncTask.execute();
        }
    }

    @Override
    public void onDeleteClick() {
        // Deletes each marked thread and its row, then hands the bottom bar the smaller list and
        // the now empty marks.
        if (inboxFragment!=null){
            // Takes off the first marked thread id each time, deletes that thread and its row if
            // listed, repeating until the mark list is empty. A marked thread with no row in
            // arrConversation (e.g. after a fresh reload) is still deleted.
            while (inboxFragment.arrThreadIdMarkToDelete.size()>0){
                long threadId = inboxFragment.arrThreadIdMarkToDelete.remove(0);
                SMSUltils.startDelete(getBaseContext(),false,new ArrayList<>(Arrays.asList(threadId)));
                // Removes the first row with that id and notifies its index; for example, marks
                // [5, 9] over rows with ids [9, 5, 2] remove index 1, then index 0, leaving [2].
                for (int i=0;i<arrConversation.size();i++){
                    if (threadId == arrConversation.get(i).threadId){
                        arrConversation.remove(i);
                        inboxFragment.notifyDataRemove(i,1);
                        break;
                    }
                }
            }
            if (bottom_view!=null){
                bottom_view.updateUI(arrConversation,inboxFragment.arrThreadIdMarkToDelete);
            }
        }
    }

    /**
     * Built in onCreate, and connected only between onStart and onStop.
     */
    public GoogleApiClient mGoogleApiClient;
    public void getLocationPermission(){
        // Requests fine location only when it is not granted yet; the answer comes back in
        // onRequestPermissionsResult, which posts the MapFragment event on a grant. When the
        // permission is already granted, nothing is posted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
