/*
 * Settings screen for the chat background. The user can pick an image from an in-app gallery grid,
 * the system document picker or the camera, choose a blur radius, and turn the custom background
 * on or off. Its views are coloured from the "bubble_fragment" section of the theme JSON and from
 * image files under theme_path. Every chosen image goes through changeChatBackground, which writes
 * the choice into the ContextSessionData singleton, persists it with overwritePrefData, and then
 * opens the blur chooser. Confirming there restarts MainActivity with CLEAR_TOP. pendingCameraUri
 * carries the camera target from the click to onActivityResult.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.activity.MainActivity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.SingleItemGallery;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.ReadGalleryUltil;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the camera, blur radius, photo library and enable rows,
 * which are routed by view id in onClick.
 */
public class BackgroundFragment extends BaseFragment implements View.OnClickListener {
    public static final String BACKGROUND_FRAGMENT = "BackgroundFragment";
    private GalleryAdapter galleryAdapter;

    private ImageView imv_background_enable;
    private RecyclerView rv_gallery;
    private ArrayList<SingleItemGallery> arrUri;

    /**
     * Holds customBackgroundOn as it was when the view was created. The back button compares it
     * with the live value to decide whether MainActivity must be restarted.
     */
    boolean initCustomBackgroundOn;

    public static BackgroundFragment newInstance() {
        return new BackgroundFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_background, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch on the root view, so touches on empty areas go no
        // further than this fragment's view.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Read here, before any click handler can change the setting.
        initCustomBackgroundOn = ContextSessionData.getInstance().customBackgroundOn;

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);

        LinearLayout ll_camera = rootView.findViewById(R.id.ll_camera);
        TextView tv_camera = rootView.findViewById(R.id.tv_camera);

        LinearLayout ll_blur_radius = rootView.findViewById(R.id.ll_blur_radius);
        TextView tv_blur_radius = rootView.findViewById(R.id.tv_blur_radius);

        LinearLayout ll_photo_library = rootView.findViewById(R.id.ll_photo_library);
        TextView tv_photo_library = rootView.findViewById(R.id.tv_photo_library);

        LinearLayout ll_background_enable = rootView.findViewById(R.id.ll_background_enable);
        TextView tv_background_enable = rootView.findViewById(R.id.tv_background_enable);
        imv_background_enable = rootView.findViewById(R.id.imv_background_enable);

        // The list must exist before the adapter is attached, because getItemCount reads its size
        // on the first layout pass.
        arrUri = new ArrayList<>();
        rv_gallery = rootView.findViewById(R.id.rv_gallery);
        // Three columns. GalleryVH sizes each cell to a third of the RecyclerView width to match.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        rv_gallery.setLayoutManager(layoutManager);
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);

        ll_camera.setOnClickListener(this);
        ll_blur_radius.setOnClickListener(this);
        ll_photo_library.setOnClickListener(this);
        ll_background_enable.setOnClickListener(this);
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the enable switch was toggled since the screen opened, MainActivity is
                // relaunched with CLEAR_TOP and this activity finished so the change takes effect.
                // Otherwise only the shared back event from BubbleColorFragment is posted.
                if (initCustomBackgroundOn != ContextSessionData.getInstance().customBackgroundOn) {
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                } else {
                    EventBus.getDefault().post(new BubbleColorFragment.BubbleFragmentBackClickMessageEvent());
                }
            }
        });


        final View divider1 = rootView.findViewById(R.id.divider1);
        final View divider2 = rootView.findViewById(R.id.divider2);
        final View divider3 = rootView.findViewById(R.id.divider3);
        final View divider4 = rootView.findViewById(R.id.divider4);
        final View divider5 = rootView.findViewById(R.id.divider5);
        final View divider6 = rootView.findViewById(R.id.divider6);

        // Each getString throws JSONException when its key is missing. The catch below then skips
        // every styling step after the failing key, while the steps already run stay applied.
        try {
            JSONObject fragment_json = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment")
                    .getJSONObject("bubble_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;
            if (ContextSessionData.getInstance().usedMainBackground()) {
                ImageView imv_overlay = rootView.findViewById(R.id.imv_overlay);
                // theme_path is joined to the file name directly, so it has to end with a path
                // separator.
                File f_bg = new File(ContextSessionData.getInstance().theme_path + "bg.jpg");
                Uri uri = Uri.fromFile(f_bg);
                Glide.with(getContext())
                        .load(uri)
                        .into(imv_overlay);
            }
            if (ContextSessionData.getInstance().usedToolbarBackground()) {
                ImageView imv_toolbar = rootView.findViewById(R.id.imv_toolbar);
                Uri uri_toolbar = Uri.fromFile(new File(theme_path + "toolbar_background.png"));
                Glide.with(getContext())
                        .load(uri_toolbar)
                        .into(imv_toolbar);
            } else {
                // Colour values must be strings that Color.parseColor accepts, such as "#RRGGBB".
                // It throws IllegalArgumentException otherwise, and the JSONException catch does
                // not handle that.
                fl_toolbar.setBackgroundColor(Color.parseColor(fragment_json.getString("fl_toolbar_background")));
            }

            tv_title.setTextColor(Color.parseColor(fragment_json.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(fragment_json.getString("background_color")));
            // The back icon is a file name from the theme JSON, resolved against theme_path and
            // loaded with Glide.
            Uri uri = Uri.fromFile(new File(theme_path + fragment_json.getString("imv_back_icon")));
            Glide
                    .with(getContext())
                    .load(uri)
                    .into(imv_back);
            tv_camera.setTextColor(Color.parseColor(fragment_json.getString("item_text_color")));
            tv_blur_radius.setTextColor(Color.parseColor(fragment_json.getString("item_text_color")));
            tv_photo_library.setTextColor(Color.parseColor(fragment_json.getString("item_text_color")));
            tv_background_enable.setTextColor(Color.parseColor(fragment_json.getString("item_text_color")));
            ll_camera.setBackgroundColor(Color.parseColor(fragment_json.getString("item_background_color")));
            ll_blur_radius.setBackgroundColor(Color.parseColor(fragment_json.getString("item_background_color")));
            ll_photo_library.setBackgroundColor(Color.parseColor(fragment_json.getString("item_background_color")));
            ll_background_enable.setBackgroundColor(Color.parseColor(fragment_json.getString("item_background_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(fragment_json.getString("background_color")));

            // When the theme draws a main background image behind this screen, the dividers are
            // made transparent instead of taking the theme colour.
            if (ContextSessionData.getInstance().usedMainBackground()) {
                //do not set color for divider
                divider1.setBackgroundColor(Color.TRANSPARENT);
                divider2.setBackgroundColor(Color.TRANSPARENT);
                divider3.setBackgroundColor(Color.TRANSPARENT);
                divider4.setBackgroundColor(Color.TRANSPARENT);
                divider5.setBackgroundColor(Color.TRANSPARENT);
                divider6.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider1.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
                divider2.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
                divider3.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
                divider4.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
                divider5.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
                divider6.setBackgroundColor(Color.parseColor(fragment_json.getString("divider_background_color")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The callback refills arrUri and refreshes the grid. Without read permission,
            // NoPermissionException is thrown, the permission is requested, and the load is
            // retried in onRequestPermissionsResult.
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete() {
                @Override
                public void loadComplete(ArrayList<SingleItemGallery> arr) {
                    arrUri.clear();
                    arrUri.addAll(arr);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            ReadGalleryUltil.askReadPermission(this);
        }

        // Sets the switch icon from the current session value.
        updateUI();
    }

    @Override
    public void updateUI() {
        // Shows switch_on or switch_off from the session singleton. It is called after creation
        // and after each toggle.
        imv_background_enable.setImageResource(ContextSessionData.getInstance().customBackgroundOn ? R.drawable.switch_on : R.drawable.switch_off);
    }

    /**
     * Request codes that tell the camera result from the picker result in onActivityResult.
     */
    public final int SELECT_IMAGE = 8930;
    public final int TAKE_PICTURE = 2102;
    /**
     * The camera writes to the EXTRA_OUTPUT file and returns no data URI, so the target is
     * remembered here for use in onActivityResult, and kept in the saved state in case the screen
     * is rebuilt while the camera is open.
     */
    private Uri pendingCameraUri;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera target when the fragment is recreated while the camera app is
            // open, so a TAKE_PICTURE result can still find its file.
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_blur_radius:
                // With a null listener, pressing Close only dismisses the dialog.
                openBlurRadiusChooser(null);
                break;
            case R.id.ll_photo_library:
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for an openable image. The
                // chosen URI comes back through data.getData() under SELECT_IMAGE.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                startActivityForResult(Intent.createChooser(intent, "Select image"),
                        SELECT_IMAGE);
                break;
            case R.id.ll_camera:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Photos go into a "message_sound" folder at the root of external storage. mkdirs
                // creates it on first use.
                String imagePath = Environment.getExternalStorageDirectory().toString() + "/message_sound";
                File imageDirectory = new File(imagePath);
                if (!imageDirectory.exists()) imageDirectory.mkdirs();

                // The name carries the current time in milliseconds, so captures made at different
                // milliseconds get different files.
                File file = new File(imagePath, "Message" + System.currentTimeMillis() + ".jpg");

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // Stored before the camera starts, because the result handler has no other way to
                // learn the path.
                pendingCameraUri = Uri.fromFile(file);
                startActivityForResult(takePictureIntent, TAKE_PICTURE);

                break;

            case R.id.ll_background_enable:
                // Flips the flag, persists it and redraws the switch. initCustomBackgroundOn is
                // left unchanged so the back button can detect the toggle.
                ContextSessionData.getInstance().customBackgroundOn = !ContextSessionData.getInstance().customBackgroundOn;
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery is reloaded only for this fragment's request code and only if permission is
        // now granted. A denial leaves the grid empty.
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE && ReadGalleryUltil.hasReadPermission(getContext())) {
            try {
                ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryIntoSingleArrayComplete() {
                    @Override
                    public void loadComplete(ArrayList<SingleItemGallery> arr) {
                        arrUri.clear();
                        arrUri.addAll(arr);
                        galleryAdapter.notifyDataSetChanged();
                    }
                });
            } catch (ReadGalleryUltil.NoPermissionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so nothing changes when the user backs out of
        // the picker or the camera.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                // camera
                String uri = pendingCameraUri.toString();
                changeChatBackground(uri);
            } else if (requestCode == SELECT_IMAGE) {
                if (data != null) {
                    // photo library
                    String uri = data.getData().toString();
                    changeChatBackground(uri);
                }
            }
        }
    }

    /**
     * Confirmation dialog shared by the camera, the picker and the gallery grid. "Later" only
     * dismisses it. "Change Background" saves the URI and turns the background on before the blur
     * chooser opens, so the image is kept even if no radius is chosen.
     */
    private void changeChatBackground(final String uri) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Change background")
                .setMessage("Do you want to change chat background?")
                .setPositiveButton("Change Background", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContextSessionData.getInstance().customBackgroundOn = true;
                        ContextSessionData.getInstance().backgroundImageUri = uri;
                        ContextSessionData.getInstance().overwritePrefData();
                        // The listener makes the chooser's Close button also restart MainActivity,
                        // so both of its buttons lead to the restart after a new image.
                        openBlurRadiusChooser(new OnDialogCloseListener() {
                            @Override
                            public void onDialogClose() {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                getActivity().finish();
                            }
                        });
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Callback fired when the blur chooser is closed with its Close button.
     */
    public interface OnDialogCloseListener {
        void onDialogClose();
    }

    /**
     * Dialog with a SeekBar for the blur radius. Progress p stands for radius p + 1.
     */
    private void openBlurRadiusChooser(final OnDialogCloseListener listener) {
        //open dialog pick blur radius
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_blur_chooser_layout, null);
        mBuilder.setView(mView);
        mBuilder.setTitle("Pick Blur Radius");
        final SeekBar sbBetVal = mView.findViewById(R.id.sbBetVal);
        final TextView tvBetVal = mView.findViewById(R.id.tvBetVal);
        // Max 24 gives radii 1 to 25. Progress 0 is radius 1 and progress 24 is radius 25.
        sbBetVal.setMax(24);
        // seek bar progress is the blur radius minus one
        blurRadius = ContextSessionData.getInstance().blurRadius;
        tvBetVal.setText("Blur Radius : " + (blurRadius));
        // setProgress clamps out-of-range values into 0..24. For example, a stored radius of 0
        // becomes progress -1 and shows as 0.
        sbBetVal.setProgress(ContextSessionData.getInstance().blurRadius - 1);
        sbBetVal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every move updates both the field and the label. The value is only saved when
                // Set is pressed.
                blurRadius = i + 1;
                tvBetVal.setText("Blur Radius : " + (blurRadius));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mBuilder.setPositiveButton("Set Blur Radius", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Saving a radius also turns the custom background on, persists both values and
                // restarts MainActivity.
                ContextSessionData.getInstance().customBackgroundOn = true;
                ContextSessionData.getInstance().blurRadius = blurRadius;
                ContextSessionData.getInstance().overwritePrefData();
                Intent i = new Intent(getActivity(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            }
        });
        mBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Null when the chooser was opened from the blur radius row.
                if (listener != null) {
                    listener.onDialogClose();
                }
            }
        });
        mBuilder.create();
        mBuilder.show();
    }

    /**
     * Working radius shared by the SeekBar listener and the Set button. The start value of 0 is
     * replaced each time the chooser opens.
     */
    int blurRadius = 0;

    /**
     * Adapter over arrUri. One click listener instance serves every cell and finds the item from
     * the clicked view.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryVH> implements View.OnClickListener {
        @Override
        public GalleryVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_background_fragment_gallery_layout, parent, false);
            return new GalleryVH(v);
        }

        @Override
        public void onBindViewHolder(GalleryVH holder, int position) {
            // The position is looked up at click time with getChildAdapterPosition, not captured
            // here, so recycled views always map to their current item.
            holder.itemView.setOnClickListener(this);
            Glide.with(getContext())
                    .load(arrUri.get(position).imageUri)
                    .placeholder(-1)
                    .centerCrop()
                    .into(holder.imv_gallery);
        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            int pos = rv_gallery.getChildAdapterPosition(view);
            // A tapped gallery image goes through the same confirmation as the camera and the
            // picker.
            changeChatBackground(arrUri.get(pos).imageUri);
        }
    }

    /**
     * Holder that makes each gallery image a square a third of the grid width.
     */
    private class GalleryVH extends RecyclerView.ViewHolder {
        ImageView imv_gallery;
        public GalleryVH(View itemView) {
            super(itemView);
            imv_gallery = itemView.findViewById(R.id.imv_gallery);

            // The cast requires imv_gallery's parent in the item layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imv_gallery.getLayoutParams();
            // Uses the RecyclerView's measured width, for example 1080 px gives a 360 px square.
            // It reads 0 if the grid has not been laid out yet.
            params.width = rv_gallery.getWidth() / 3;
            params.height = rv_gallery.getWidth() / 3;
            imv_gallery.setLayoutParams(params);
        }
    }
}
