/*
 * Shows device images in a horizontal strip and reports the image the user picks through
 * onSelectedListener. On view creation it asks ReadGalleryUltil to load the images. If read
 * permission is missing, it requests it and tries again in onRequestPermissionsResult. Each loaded
 * item holds a top path and an optional bottom path, shown as one column. A null item is drawn as
 * a header with camera and gallery buttons. Image taps report a file Uri at once. The header
 * buttons launch the camera or a document picker, and onActivityResult reports their result the
 * same way, always passing true as the second argument.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemGridViewGallery;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.ReadGalleryUltil;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;
import java.util.ArrayList;

public class MyGalleryFragment extends BaseFragment {

    private RecyclerView rv_gallery;
    /**
     * This list is shared by the adapter and both load callbacks. It is created in onCreate so it
     * exists before onViewCreated binds the adapter, and it is changed in place so the adapter
     * keeps seeing the same list.
     */
    private ArrayList<ItemGridViewGallery> arrUri;
    GalleryAdapter galleryAdapter;
    public OnSelectedListener onSelectedListener;




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrUri = new ArrayList<>();
    }

    public static MyGalleryFragment newInstance() {
        return new MyGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_gallery = (RecyclerView) view.findViewById(R.id.rv_gallery);
        rv_gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter is set up before loading starts, so loadComplete can always notify it.
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);
        // When permission is absent, readImageFromGallery throws NoPermissionException. The catch
        // block then asks for permission, and loading resumes in onRequestPermissionsResult.
        try {
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                @Override
                public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                    // The list is cleared before new items are added, so a repeated load replaces
                    // the items instead of adding duplicates.
                    MyGalleryFragment.this.arrUri.clear();
                    MyGalleryFragment.this.arrUri.addAll(arrUri);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            ReadGalleryUltil.askReadPermission(MyGalleryFragment.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults. If it is denied, the
        // list simply stays empty.
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE) {
            if (ReadGalleryUltil.hasReadPermission(getContext())) {
                try {
                    ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                        @Override
                        public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                            MyGalleryFragment.this.arrUri.clear();
                            MyGalleryFragment.this.arrUri.addAll(arrUri);
                            galleryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ReadGalleryUltil.NoPermissionException e) {
                    // A second failure here is only logged and does not ask again, so a refusal
                    // cannot cause a request loop.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void updateUI() {

    }

    /**
     * Holds one column of two stacked images. The bottom image may be hidden.
     */
    class RecycleViewHolder extends RecyclerView.ViewHolder {
        private ImageView imTop, imBottom;
        private LinearLayout ll_item_gallery_top, ll_item_gallery_bottom;

        RecycleViewHolder(View itemView) {
            super(itemView);
            imTop = (ImageView) itemView.findViewById(R.id.im_item_gallery_top);
            imBottom = (ImageView) itemView.findViewById(R.id.im_item_gallery_bottom);
            ll_item_gallery_top = (LinearLayout) itemView.findViewById(R.id.ll_item_gallery_top);
            ll_item_gallery_bottom = (LinearLayout) itemView.findViewById(R.id.ll_item_gallery_bottom);
        }


        ImageView getImTop() {
            return imTop;
        }


        ImageView getImBottom() {
            return imBottom;
        }

    }

    /**
     * The header cell, with the camera and gallery entry points.
     */
    class RecycleViewHeader extends RecyclerView.ViewHolder {
        RelativeLayout rlCamera, rlGallery;

        RecycleViewHeader(View itemView) {
            super(itemView);
            rlCamera = (RelativeLayout) itemView.findViewById(R.id.rl_header_camera);
            rlGallery = (RelativeLayout) itemView.findViewById(R.id.rl_header_gallery);

        }
    }


    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        @Override
        public int getItemViewType(int position) {
            // a null entry stands for the camera/gallery header
            if (arrUri.get(position) == null) {
                // View type 0 means the header and 1 means an image column. onCreateViewHolder
                // relies on these two values.
                return 0;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                View view = layoutInflater.inflate(R.layout.item_girdview_gallery, parent, false);
                return new RecycleViewHolder(view);
            } else {
                View view = layoutInflater.inflate(R.layout.header_girdview, parent, false);
                return new RecycleViewHeader(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RecycleViewHolder) {
                RecycleViewHolder mHolder = (RecycleViewHolder) holder;
                // The top image is loaded without a null check. The bottom image, by contrast, is
                // optional.
                Glide.with(getContext()).load(arrUri.get(position).uriTop).placeholder(-1).centerCrop().into(mHolder.getImTop());
                // The holder is stored as the tag so that onClick can recover the item's current
                // adapter position from the clicked view. One listener, the adapter itself, serves
                // every clickable view.
                mHolder.ll_item_gallery_top.setTag(mHolder);
                mHolder.ll_item_gallery_bottom.setTag(mHolder);
                mHolder.ll_item_gallery_top.setOnClickListener(this);
                mHolder.ll_item_gallery_bottom.setOnClickListener(this);
                // The bottom slot is hidden (GONE) when an item has only one image. This also
                // keeps a recycled view from showing an image left over from another item.
                if (arrUri.get(position).uriBottom != null) {
                    mHolder.getImBottom().setVisibility(View.VISIBLE);
                    Glide.with(getContext()).load(arrUri.get(position).uriBottom).placeholder(-1).centerCrop().into(mHolder.getImBottom());
                } else {
                    mHolder.getImBottom().setVisibility(View.GONE);
                }
            } else if (holder instanceof RecycleViewHeader) {
                RecycleViewHeader mHolder = (RecycleViewHeader) holder;
                mHolder.rlCamera.setTag(mHolder);
                mHolder.rlGallery.setTag(mHolder);
                mHolder.rlCamera.setOnClickListener(this);
                mHolder.rlGallery.setOnClickListener(this);
            }


        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            // The tag is the holder that onBindViewHolder stored. getAdapterPosition gives the
            // item's position at click time, not the position it had when bound.
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            int position = viewHolder.getAdapterPosition();
            Ultility.log("position = " + position);
            switch (view.getId()) {

                case R.id.ll_item_gallery_top:
                    if (onSelectedListener != null) {
                        // The stored path is a plain file path, so it is wrapped in a file Uri
                        // before being reported.
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriTop)), true);
                    }
                    break;

                case R.id.ll_item_gallery_bottom:
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriBottom)), true);
                    }
                    break;

                case R.id.rl_header_camera:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Photos go to a folder on external storage, which is created if it is
                    // missing. Each file is named Message followed by the current milliseconds and
                    // .jpg, so every capture gets a new file.
                    String photoDirPath = Environment.getExternalStorageDirectory().toString()
                            + "/message_sound";

                    File photoDir = new File(photoDirPath);

                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }

                    File photoFile = new File(photoDirPath, "Message" + System.currentTimeMillis() + ".jpg");


                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    // The target Uri is kept here because, for the camera, onActivityResult
                    // reports this Uri and does not read the result intent.
                    pendingCameraUri = Uri.fromFile(photoFile);
                    startActivityForResult(intent, TAKE_PICTURE);
                    break;
                case R.id.rl_header_gallery:
                    Intent mIntent = new Intent();
                    mIntent.setType("image/*");
                    mIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    mIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    startActivityForResult(Intent.createChooser(mIntent, "Select image"), SELECT_IMAGE);
                    break;
            }
        }
    }

    public interface OnSelectedListener {
        void onSelected(Uri uri, boolean isFromGallery);
    }

    /**
     * The target file of the latest camera request, read when the TAKE_PICTURE result arrives.
     */
    private Uri pendingCameraUri;
    /**
     * These request codes tell picker results apart from camera results in onActivityResult.
     */
    public final int SELECT_IMAGE = 430;
    public final int TAKE_PICTURE = 102;

    public MyGalleryFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ultility.log("result ???");
        Ultility.log("resultCode = " + resultCode);
        // A cancelled camera or picker reports nothing.
        if (resultCode == Activity.RESULT_OK) {
            Ultility.log("ok ...");
            // For the camera, the Uri saved before launch is reported, not anything carried in
            // data.
            if (requestCode == TAKE_PICTURE) {
                Ultility.log("take picture");
                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(pendingCameraUri, true);
                }
            } else if (requestCode == SELECT_IMAGE) {
                Ultility.log("select image");
                // The picker's selected document Uri comes from data.getData(). A null data intent
                // reports nothing.
                if (data != null) {
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(data.getData(), true);
                    }
                }
            }
        }
    }
}
