/*
 * Shows a settings list of installed chat apps, each with an on/off switch, and keeps the choices
 * as a pipe-separated package string under "apps_fillter" in the "notif" preferences.
 * onViewCreated wires the views, applies colors and images from the session's theme JSON, then
 * starts TaskLoad, which scans installed packages off the main thread and hands the matches back
 * in onPostExecute. The adapter and holder both read the shared listApps and colorText fields. A
 * tap flips one item's flag, redraws that row and rewrites the whole stored string.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemApps;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AppsFragment extends BaseFragment {

    private RecyclerView rApps;
    private PackageManager packageManager;
    private ArrayList<ItemApps> listApps = new ArrayList<>();
    private Adapeter adapeter;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * Text color for app names, taken from the theme's title color; it stays 0 if the theme block
     * fails before it is parsed.
     */
    int colorText = 0;
    public static String APP_FRAGMENT = "fragment_apps";

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        packageManager = getContext().getPackageManager();
        preferences = getContext().getSharedPreferences("notif", Context.MODE_PRIVATE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        rApps = (RecyclerView) rootView.findViewById(R.id.rApps);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rApps.setLayoutManager(layoutManager);
        adapeter = new Adapeter();
        rApps.setAdapter(adapeter);

        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        LinearLayout background = (LinearLayout) rootView.findViewById(R.id.ll_content_container);
        View divider = rootView.findViewById(R.id.divider);
        FrameLayout fl_toolbar = (FrameLayout) rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = (ImageView) rootView.findViewById(R.id.imv_back);
        imv_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new MyThemeFragment.ThemeFragmentBackClickMessageEvent());
            }
        });

        // Any missing JSON key or unparsable color throws here and skips the remaining theme
        // steps, but the app list below is still loaded.
        try {
            JSONObject jsonFragmnet = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("fragment")
                    .getJSONObject("theme_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            colorText = Color.parseColor(jsonFragmnet.getString("tv_title_text_color"));

            if(ContextSessionData.getInstance().usedMainBackground()){
                // theme_path is joined to the file name with no separator added, so it must
                // already end with one.
                Glide.with(getContext())
                        .load(Uri.fromFile(new File(ContextSessionData.getInstance().theme_path+"bg.jpg")))
                        .into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }else{
                background.setBackgroundColor(
                        Color.parseColor(jsonFragmnet.getString("background_color")));
            }
            // Same choice for the toolbar: the theme folder's image when enabled, else the
            // fl_toolbar_background color.
            if(ContextSessionData.getInstance().usedToolbarBackground()==true){
                Glide.with(getContext())
                        .load(Uri.fromFile(new File(theme_path+"toolbar_background.png")))
                        .into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            }else{
                fl_toolbar.setBackgroundColor(
                        Color.parseColor(jsonFragmnet.getString("fl_toolbar_background")));
            }

            tv_title.setTextColor(
                    Color.parseColor(jsonFragmnet.getString("tv_title_text_color")));

            // The back icon's file name comes from the theme JSON and is resolved inside the theme
            // folder.
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + jsonFragmnet.getString("imv_back_icon")))).into(imv_back);

            divider.setBackgroundColor(Color.parseColor(jsonFragmnet.getString("divider_background_color")));


        } catch (Exception e) {
            e.printStackTrace();
        }//end of try catch
        // Runs after theming whether or not it failed; preferences and packageManager are set
        // above, and TaskLoad needs both.
        new TaskLoad().execute();

    }

    /**
     * Returns "Unknown" when no ApplicationInfo is given; the label is the text of the CharSequence
     * the PackageManager returns, styled or not.
     */
    private String getApplicationName(ApplicationInfo applicationInfo) {
        String name = "Unknown";
        if (applicationInfo != null) {
            name = this.packageManager.getApplicationLabel(applicationInfo).toString();
        }
        return name;
    }

    /**
     * One listener, the adapter itself, serves every row; the position is looked up at click time
     * rather than captured at bind, so it stays correct after rows change.
     */
    class Adapeter extends RecyclerView.Adapter<AppsHolder> implements View.OnClickListener {

        @Override
        public AppsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutApps = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apps, parent, false);
            AppsHolder appsHolder = new AppsHolder(layoutApps);
            layoutApps.setOnClickListener(this);
            return appsHolder;
        }

        @Override
        public void onBindViewHolder(AppsHolder holder, int position) {
            holder.setData(listApps.get(position));
        }

        @Override
        public int getItemCount() {
            return listApps.size();
        }

        @Override
        public void onClick(View v) {
            int p = rApps.getChildAdapterPosition(v);
            // A row still leaving in its change animation has no position; its tap is dropped.
            if (p == RecyclerView.NO_POSITION) return;
            // Flipping the flag, rebinding the row so its switch icon updates, then saving keeps
            // the list, the screen and the stored filter in step.
            listApps.get(p).isOpen = !listApps.get(p).isOpen;
            notifyItemChanged(p);
            changeAppsFilter();
        }
    }
    /**
     * Rebuilds the filter from scratch out of every switched-on item, each followed by "|": with
     * WhatsApp on, LINE off and Telegram on it stores "com.whatsapp|org.telegram.messenger|". The
     * trailing pipe is what the loader's contains(pkg + "|") check matches. With everything off an
     * empty string is stored, which the loader reads as all off, unlike a missing value.
     */
    private void changeAppsFilter() {
        StringBuilder filter = new StringBuilder();

        for (int i = 0; i < listApps.size(); i++) {
            if (listApps.get(i).isOpen) {

                filter.append(listApps.get(i).pkg + "|");
            }
        }
        Log.e("aaaaaaaaaaaaaaa", filter.toString());
        // commit() writes synchronously on the main thread, so the value is stored before the
        // click handler returns.
        preferences.edit().putString("apps_fillter", filter.toString()).commit();

    }
    /**
     * Views are found once per holder; setData resets the icon, name, switch and color each time
     * because holders are reused for other rows.
     */
    class AppsHolder extends RecyclerView.ViewHolder {
        private ImageView im_ic, im_ss;
        private TextView tv_name;

        public AppsHolder(View itemView) {
            super(itemView);
            im_ic = (ImageView) itemView.findViewById(R.id.im_ic_app);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name_app);
            im_ss = (ImageView) itemView.findViewById(R.id.imv_ss);
        }

        public void setData(ItemApps itemApps) {
            Glide.with(getContext()).load(itemApps.icon).into(im_ic);
            tv_name.setText(itemApps.name);
            im_ss.setImageResource((itemApps.isOpen) ? R.drawable.switch_on : R.drawable.switch_off);
            tv_name.setTextColor(colorText);
        }
    }

    /**
     * Reads the stored filter and the installed packages on a background thread and publishes the
     * result on the main thread, so the adapter's list is only touched there.
     */
    class TaskLoad extends AsyncTask<Void, Void, ArrayList<ItemApps>> {

        @Override
        protected ArrayList<ItemApps> doInBackground(Void... voids) {
            // This local list shadows the field, so the scan never changes the list the adapter is
            // showing.
            ArrayList<ItemApps> listApps = new ArrayList<>();
            // Each switch takes its state from the stored filter; with nothing stored, all are on.
            String filter = preferences.getString("apps_fillter", null);
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            for (int i = 0; i < packageInfos.size(); i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                String pkg = applicationInfo.packageName;
                String name = getApplicationName(applicationInfo);
                // Builds an android.resource URI from the app's package and its numeric icon
                // resource id, which Glide loads in the holder.
                String icon = "android.resource://" + applicationInfo.packageName + "/drawable/" + applicationInfo.icon;
                Log.e("load apps: ", icon + "/" + name + "/" + pkg);
                // keep only installed chat apps from the known package list
                if ("|com.whatsapp|jp.naver.line.android|com.google.android.talk|com.google.android.apps.messaging|com.google.android.gm|com.facebook.orca|org.telegram.messenger|com.viber.voip|com.skype.raider|"
                        .contains("|" + pkg + "|") && !pkg.equalsIgnoreCase("android")) {
                    listApps.add(new ItemApps(icon, name, pkg));
                    // A package is on when no filter has ever been saved, or when the saved string
                    // contains it followed by "|".
                    listApps.get(listApps.size() - 1).isOpen = filter == null || filter.contains(pkg + "|");
                }
            }
            return listApps;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemApps> itemApps) {
            super.onPostExecute(itemApps);
            // Clears and refills the existing list instead of replacing it, so the adapter keeps
            // reading the same object.
            listApps.clear();
            listApps.addAll(itemApps);
            Log.e("size of app", "" + listApps.size());
            // The spinner is hidden only when an adapter exists to be notified.
            if (adapeter != null) {
                adapeter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateUI() {

    }
}
