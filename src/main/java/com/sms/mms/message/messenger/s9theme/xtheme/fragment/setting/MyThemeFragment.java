/*
 * Lists downloadable themes fetched as JSON from a settings URL, shows them in a three-column grid
 * and lets the user download, unzip and switch to one. Loading starts in setupData through
 * LoadDatasFromSever, whose result fills mJsonDatas and an adapter that calls OnClickItemListenner
 * back on this fragment. A click stores mPosition, which DownloadFileFromURL, the progress flags
 * and the change-theme dialogs all read, so only one selection is tracked at a time. Per-theme
 * "download" flags in the DOWNLOAD_SUCCESS preferences decide whether a click offers a switch or a
 * download.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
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
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.adapter.ThemeAdapter;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.JsonData;
import com.sms.mms.message.messenger.s9theme.xtheme.event.OnClickListenner;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.helper.MyHelper;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Handle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyThemeFragment extends BaseFragment implements OnClickListenner.AdapterListenner {
    public static final String THEME_FRAGMENT = "ThemeFragment";
    /**
     * Built once when the class loads, from the JVM system property themes.host if it is set, or
     * else from the default base, with /setting.json appended.
     */
    public static final String URL_LINK_SETTING =
            System.getProperty("themes.host", "https://themes.example") + "/setting.json";
    private TextView mTitleTextView;
    private FrameLayout mToolBarFrameLayout;
    private ImageView mBackImageView;
    private RecyclerView mRecyclerView;
    private TextView mChooseThemeTextView;
    private LinearLayout mContentContainerLinearLayout;
    private View mDivider;
    /**
     * Replaced wholesale by the list task's result; a click position indexes into it, so it must
     * match what the grid shows.
     */
    private ArrayList<JsonData> mJsonDatas;
    private ProgressDialog pDialog;
    /**
     * Prefix for per-theme download folders; the 1-based theme number is appended, e.g. click
     * position 2 gives ...Theme_3, and the zip is written beside it as Theme_3.zip.
     */
    private String mPathSave;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    /**
     * Last clicked grid position, 0-based; every file name, preference key and folder link adds 1
     * to it.
     */
    private int mPosition;
    private ProgressBar mProgressBar;

    public MyThemeFragment() {

    }

    /**
     * Folder passed to changeTheme for a theme number, under the app's external files directory;
     * index 3 yields ".../S9 SMS/theme_3/" with a trailing slash.
     */
    public static String setUpFolderLink(Context context, int index) {
        return context.getExternalFilesDir(Environment.getDataDirectory().toString()) + "/S9 SMS/theme_" + index + "/";
    }

    public static MyThemeFragment newInstance() {
        return new MyThemeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intitView(view);

    }

    /**
     * Views must be bound before setupData and setupWidget, since both write to the title,
     * progress bar and recycler view.
     */
    private void intitView(View view) {
        mDivider = view.findViewById(R.id.divider);
        mRecyclerView = view.findViewById(R.id.rv_theme);
        mToolBarFrameLayout = view.findViewById(R.id.fl_toolbar);
        mContentContainerLinearLayout = view.findViewById(R.id.ll_content_container);
        mBackImageView = view.findViewById(R.id.imv_back);
        mTitleTextView = view.findViewById(R.id.tv_title);
        mChooseThemeTextView = view.findViewById(R.id.tv_choose_theme);
        mProgressBar = view.findViewById(R.id.progress_bar);
        setupData();
        attachEvent();
        setupWidget(view);
    }

    /**
     * Without a network the list task is never started, so the grid stays empty and only the
     * warning text and Snackbar appear.
     */
    private void setupData() {
        mJsonDatas = new ArrayList<>();
        mPathSave = getActivity().getExternalFilesDir(Environment.getDataDirectory().toString()) + "/S9 SMS/Theme_";
        if (MyHelper.isNetworkAvailable(getActivity())) {
            mChooseThemeTextView.setText("Choose Theme");
            // execute runs onPreExecute at once on this thread, which shows the progress bar
            // before the next line hides it; setupWidget then shows it again until onPostExecute
            // hides it.
            new LoadDatasFromSever(MyThemeFragment.this).execute(URL_LINK_SETTING);
            mProgressBar.setVisibility(View.GONE);
        } else {
            // Show a warning message
            Snackbar.make(mRecyclerView, "No internet connection", 5000).show();
            mChooseThemeTextView.setText("No internet connection");
        }
        // Must be set before any click, since downloadAndUnZipTheme and the download task both
        // read it.
        sharedPreferences = getActivity().getSharedPreferences("DOWNLOAD_SUCCESS", Context.MODE_PRIVATE);
    }

    private void attachEvent() {
        // Back is reported as an EventBus event rather than by finishing or popping anything here.
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ThemeFragmentBackClickMessageEvent());
            }
        });
    }

    /**
     * Styles the screen from the "theme_fragment" section of the current theme JSON and image
     * files in the current theme folder.
     */
    private void setupWidget(View view) {
        try {
            // Shown only while the theme list loads, which needs the network.
            if (MyHelper.isNetworkAvailable(getActivity())) mProgressBar.setVisibility(View.VISIBLE);
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject
                    ("fragment").getJSONObject("theme_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;
            // Either the theme's bg.jpg is drawn into the overlay image or the container gets the
            // JSON background colour, never both.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "bg.jpg")))
                        .into((ImageView) view.findViewById(R.id.imv_overlay));
            } else
                mContentContainerLinearLayout.setBackgroundColor(Color.parseColor(jsonObject.getString
                        ("background_color")));

            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "toolbar_background.png")))
                        .into((ImageView) view.findViewById(R.id.imv_toolbar));
            } else mToolBarFrameLayout.setBackgroundColor(Color.parseColor(jsonObject.getString
                    ("fl_toolbar_background")));

            mTitleTextView.setTextColor(Color.parseColor(jsonObject.getString("tv_title_text_color")));
            // The back icon's file name comes from the JSON and is resolved against the current
            // theme folder.
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + jsonObject.getString(
                    "imv_back_icon")))).into(mBackImageView);

            mChooseThemeTextView.setTextColor(Color.parseColor(jsonObject.getString("tv_choose_theme_text_color")));
            mDivider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by ThemeAdapter with the 0-based grid position of the tapped theme.
     */
    @Override
    public void OnClickItemListenner(int position) {
        mPosition = position;
        downloadAndUnZipTheme(position);
    }

    /**
     * Part of the listener interface; nothing here needs refreshing.
     */
    @Override
    public void updateUI() {
    }

    private void downloadAndUnZipTheme(final int position) {
        File file = new File(mPathSave + (position + 1));
        // Key is "download" plus the 1-based number, e.g. position 0 reads "download1"; it is
        // false when never written.
        Boolean download = sharedPreferences.getBoolean("download" + (position + 1), false);
        // A theme counts as installed only when its folder exists and its flag is true; a folder
        // left by a failed unzip falls through to the download prompt.
        if (file.isDirectory() && download) {
            new AlertDialog.Builder(getContext()).setTitle("Are you sure")
                    .setPositiveButton("Change Theme", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads mPosition, which OnClickItemListenner set to this same
                            // position just before calling here.
                            ContextSessionData.getInstance().changeTheme(setUpFolderLink(getActivity(), mPosition + 1));
                            ContextSessionData.getInstance().overwritePrefData();
                            // Restarts MainActivity with CLEAR_TOP and finishes this activity so
                            // the whole UI rebuilds with the new theme.
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            new AlertDialog.Builder(getContext()).setTitle("Would you like to download the theme?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The zip link comes from the list entry at the clicked position, so
                            // mJsonDatas must still hold the list the grid was built from.
                            String linkZip = mJsonDatas.get(position).getLinkZip();
                            Log.d("BBB", "onClick: " + linkZip);
                            new DownloadFileFromURL(getActivity()).execute(linkZip);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Empty marker posted on EventBus when the back icon is tapped.
     */
    public static class ThemeFragmentBackClickMessageEvent {
    }

    @SuppressLint("StaticFieldLeak")
    class LoadDatasFromSever extends AsyncTask<String, Void, ArrayList<JsonData>> {

        /**
         * Passed to ThemeAdapter so item clicks reach OnClickItemListenner.
         */
        private OnClickListenner.AdapterListenner mAdapterListenner;

        LoadDatasFromSever(OnClickListenner.AdapterListenner adapterListenner) {
            mAdapterListenner = adapterListenner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<JsonData> doInBackground(String... params) {

            Handle sh = new Handle();
            ArrayList<JsonData> jsonDatas = new ArrayList<>();
            // Making a request to url and getting response
            String url = params[0];
            String jsonStr = sh.makeServiceCall(url);
            try {
                // Expects a JSON array of objects with id, name, thumbnail and theme_zip; any
                // exception ends parsing, keeping the items added before it.
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemDatas = jsonArray.getJSONObject(i);
                    int id = itemDatas.getInt("id");
                    String name_theme = itemDatas.getString("name");
                    String link_image = itemDatas.getString("thumbnail");
                    String link_zip = itemDatas.getString("theme_zip");
                    jsonDatas.add(new JsonData(id, name_theme, link_image, link_zip));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Never null: on a failed request or bad JSON it returns an empty or partial list.
            return jsonDatas;
        }

        @Override
        protected void onPostExecute(final ArrayList<JsonData> themes) {
            super.onPostExecute(themes);
            // The fragment's list is swapped for the new one so later clicks index the same data
            // the adapter shows.
            mJsonDatas = themes;
            if (themes.isEmpty()) mChooseThemeTextView.setText("No theme found");
            for (int i = 0; i < themes.size(); i++) {
                mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                // The adapter receives this same list object.
                mRecyclerView.setAdapter(new ThemeAdapter(getActivity(), themes, mAdapterListenner));
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private Context mContext;

        public DownloadFileFromURL(Context context) {
            mContext = context;
        }

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog is a fragment field so onProgressUpdate and onPostExecute can update and
            // dismiss the same dialog.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Downloading file. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                // The length is taken from this connection, while the bytes are read from a
                // separate stream opened by url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file

                File dir = new File(mPathSave + (mPosition + 1));
                // Creates the Theme_N folder; the zip itself is written next to it as Theme_N.zip.
                dir.mkdirs();
                OutputStream output = new FileOutputStream(dir + ".zip");
                byte data[] = new byte[8192];
                long total = 0;
                // Percentage uses the long total, so it cannot overflow; e.g. 4096 of 8192 bytes
                // gives 50. A length of 0 or less means unknown, and then no progress is
                // published.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lengthOfFile > 0) publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // Null tells onPostExecute the download failed, which skips unzipping.
                return null;
            }
            // Any non-null value only signals success; onPostExecute does not use the URL itself.
            return f_url[0];
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
            // The flag is true only while the last update reads exactly 100 and false during
            // earlier updates; onPostExecute then overwrites it with the unzip result.
            editor = sharedPreferences.edit();
            if (Integer.parseInt(progress[0]) == 100) {
                editor.putBoolean("download" + (mPosition + 1), true);
                editor.apply();
            } else {
                editor.putBoolean("download" + (mPosition + 1), false);
                editor.apply();
            }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * *
         */
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            // file_url is null when the download failed
            boolean checkedUnpackZip = file_url != null && MyHelper.unpackZip(mContext.getExternalFilesDir
                            (Environment.getDataDirectory().toString()) + "/S9 SMS/",
                    "Theme_" + (mPosition + 1) + ".zip");
            // The unzip result is the final word: a finished download whose unzip fails leaves the
            // flag false, so the next click offers the download again.
            sharedPreferences.edit().putBoolean("download" + (mPosition + 1), checkedUnpackZip).apply();
            if (checkedUnpackZip) {
                // Dismissed before the isAdded check so the dialog does not stay up if the screen
                // was left.
                pDialog.dismiss();
                // The screen was left while the theme downloaded: it stays downloaded, no question.
                if (!isAdded()) return;
                new AlertDialog.Builder(getContext()).setTitle("Are you sure")
                        .setPositiveButton("Change Theme", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same switch steps as the installed-theme dialog, using the
                                // position whose zip was just unpacked.
                                ContextSessionData.getInstance().changeTheme(setUpFolderLink(getActivity(),
                                        mPosition + 1));
                                ContextSessionData.getInstance().overwritePrefData();
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

            } else {
                pDialog.dismiss();
                // Covers both a failed download and a failed unzip.
                Snackbar.make(mRecyclerView, "Download failed", 5000).show();
            }
        }

    }
}
