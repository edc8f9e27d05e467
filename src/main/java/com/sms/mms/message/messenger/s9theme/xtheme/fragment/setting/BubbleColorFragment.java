/*
 * A settings screen for choosing four message bubble colors: left bubble background, left bubble
 * text, right bubble background and right bubble text. It also offers a reset to defaults.
 * onViewCreated styles the screen from the "bubble_fragment" section of the theme JSON held by the
 * ContextSessionData singleton, wires the row clicks, and then calls updateUI to paint the four
 * preview swatches from the session's current colors. Tapping a row opens a color picker seeded
 * with that color. Pressing Pick writes the choice back into ContextSessionData, persists it with
 * overwritePrefData and repaints through updateUI. The back tap is posted on EventBus instead of
 * being handled here.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.sms.mms.message.messenger.s9theme.xtheme.ContextSessionData;
import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleColorFragment extends BaseFragment implements View.OnClickListener {

    public static final String CHANGE_BUBBLE_COLOR = "ChangeBubbleColorFragment";

    /**
     * The four swatch views are fields because updateUI repaints them after every pick or reset.
     * They stay null until onViewCreated assigns them, so updateUI must not run before that.
     */
    View left_bubble_view;
    View left_bubble_text_view;
    View right_bubble_view;
    View right_bubble_text_view;


    public BubbleColorFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and builds no Bundle, because the fragment reads all of its state from
     * ContextSessionData.
     */
    public static BubbleColorFragment newInstance() {
        return new BubbleColorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment and is assigned here so that onViewCreated can
        // look up every child through it.
        rootView = inflater.inflate(R.layout.fragment_change_bubble_color, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes each touch that reaches the root and is not taken by a child, so
        // taps between the rows do not fall through to views underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // View
        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        LinearLayout ll_left_bubble = rootView.findViewById(R.id.ll_left_bubble);
        TextView tv_left_bubble = rootView.findViewById(R.id.tv_left_bubble);
        left_bubble_view = rootView.findViewById(R.id.left_bubble_view);
        LinearLayout ll_left_bubble_text = rootView.findViewById(R.id.ll_left_bubble_text);
        TextView tv_left_bubble_text = rootView.findViewById(R.id.tv_left_bubble_text);
        left_bubble_text_view = rootView.findViewById(R.id.left_bubble_text_view);
        LinearLayout ll_right_bubble = rootView.findViewById(R.id.ll_right_bubble);
        TextView tv_right_bubble = rootView.findViewById(R.id.tv_right_bubble);
        right_bubble_view = rootView.findViewById(R.id.right_bubble_view);
        LinearLayout ll_right_bubble_text = rootView.findViewById(R.id.ll_right_bubble_text);
        TextView tv_right_bubble_text = rootView.findViewById(R.id.tv_right_bubble_text);
        right_bubble_text_view = rootView.findViewById(R.id.right_bubble_text_view);
        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);

        // set colors and styles
        try {
            // If "fragment" or "bubble_fragment" is missing, getJSONObject throws JSONException.
            // Control then jumps to the catch and skips all styling below, while the click wiring
            // after the try still runs. A color string that Color.parseColor cannot read throws
            // IllegalArgumentException, which this catch does not handle.
            JSONObject jsonData = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            if (ContextSessionData.getInstance().usedMainBackground()) {
                // The image path is built by plain concatenation, so theme_path must already end
                // with a path separator for "bg.jpg" to resolve inside the theme folder.
                Glide.with(getContext()).load(Uri.fromFile(new File(ContextSessionData.getInstance().theme_path + "bg.jpg")))
                        .into((ImageView) rootView.findViewById(R.id.imv_overlay));
            }
            // The toolbar gets either a flat color from the JSON or the theme's
            // toolbar_background.png image, never both.
            if (!ContextSessionData.getInstance().usedToolbarBackground()) {
                fl_toolbar.setBackgroundColor(Color.parseColor(jsonData.getString("fl_toolbar_background")));
            } else {
                Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + "toolbar_background.png")))
                        .into((ImageView) rootView.findViewById(R.id.imv_toolbar));
            }
            tv_title.setTextColor(Color.parseColor(jsonData.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(jsonData.getString("background_color")));
            // "imv_back_icon" holds a file name relative to theme_path, not a color.
            Glide.with(getContext()).load(Uri.fromFile(new File(theme_path + jsonData.getString("imv_back_icon")))).into(imv_back);
            // A single "item_text_color" value styles all five row labels, and the lines after
            // this apply a single "item_background_color" to all five rows.
            tv_left_bubble.setTextColor(Color.parseColor(jsonData.getString("item_text_color")));
            tv_right_bubble.setTextColor(Color.parseColor(jsonData.getString("item_text_color")));
            tv_left_bubble_text.setTextColor(Color.parseColor(jsonData.getString("item_text_color")));
            tv_right_bubble_text.setTextColor(Color.parseColor(jsonData.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(jsonData.getString("item_text_color")));
            ll_left_bubble.setBackgroundColor(Color.parseColor(jsonData.getString("item_background_color")));
            ll_left_bubble_text.setBackgroundColor(Color.parseColor(jsonData.getString("item_background_color")));
            ll_right_bubble.setBackgroundColor(Color.parseColor(jsonData.getString("item_background_color")));
            ll_right_bubble_text.setBackgroundColor(Color.parseColor(jsonData.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(jsonData.getString("item_background_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(jsonData.getString("background_color")));

            // When the main background image is in use, the dividers are made transparent so the
            // image shows through. Otherwise they take "divider_background_color".
            if (ContextSessionData.getInstance().usedMainBackground()) {
                divider1.setBackgroundColor(Color.TRANSPARENT);
                divider2.setBackgroundColor(Color.TRANSPARENT);
                divider3.setBackgroundColor(Color.TRANSPARENT);
                divider4.setBackgroundColor(Color.TRANSPARENT);
                divider5.setBackgroundColor(Color.TRANSPARENT);
                divider6.setBackgroundColor(Color.TRANSPARENT);
                divider7.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider1.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider2.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider3.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider4.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider5.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider6.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
                divider7.setBackgroundColor(Color.parseColor(jsonData.getString("divider_background_color")));
            }

        } catch (JSONException e) {
            // The failure is only logged, so the views keep whatever their layout defines.
            e.printStackTrace();
        }

        // Events
        ll_left_bubble.setOnClickListener(this);
        ll_left_bubble_text.setOnClickListener(this);
        ll_right_bubble.setOnClickListener(this);
        ll_right_bubble_text.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        // The fragment does not close itself. It posts an event on the default EventBus, so what
        // happens on back depends on a subscriber for BubbleFragmentBackClickMessageEvent.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new BubbleFragmentBackClickMessageEvent());
            }
        });

        // Runs after the styling so the swatches start out showing the session's stored colors.
        updateUI();
    }

    @Override
    public void updateUI() {

        // Each preview is painted as a background color, including the two text colors. This
        // method is called from onViewCreated, after a reset and after a Pick.
        right_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_text_color);
        left_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_bg_color);
        left_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_text_color);
        right_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_bg_color);
    }

    @Override
    public void onClick(View view) {
        // Maps each row to a type code: 1 is left text, 2 is left background, 3 is right text and
        // 4 is right background. openColorChooser uses the same codes both to seed the picker and
        // to write the result back.
        switch (view.getId()) {
            case R.id.ll_left_bubble_text:
                openColorChooser(1);
                break;
            case R.id.ll_left_bubble:
                openColorChooser(2);
                break;
            case R.id.ll_right_bubble_text:
                openColorChooser(3);
                break;
            case R.id.ll_right_bubble:
                openColorChooser(4);
                break;
            case R.id.ll_reset_to_default:
                // The order matters. The defaults are restored first, then persisted so they
                // survive a restart, then repainted so the swatches match.
                ContextSessionData.getInstance().resetBubbleColorsToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;

        }
    }

    /**
     * Codes 1 to 3 select a specific color, and any other value falls through to the right bubble
     * background. Passing 4 and passing an unexpected number therefore behave the same way.
     */
    private void openColorChooser(final int type) {
        Ultility.log("choose ...");
        int initialColor;
        if (type == 1) {
            initialColor = ContextSessionData.getInstance().bubble_left_text_color;
        } else if (type == 2) {
            initialColor = ContextSessionData.getInstance().bubble_left_bg_color;
        } else if (type == 3) {
            initialColor = ContextSessionData.getInstance().bubble_right_text_color;
        } else {
            initialColor = ContextSessionData.getInstance().bubble_right_bg_color;
        }

        // The dialog is seeded with the current color, so opening it and cancelling changes
        // nothing. It uses the library's flower wheel at density 12.
        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle("Choose color")
                .initialColor(initialColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Live selections while dragging are ignored. The session changes only when
                    // Pick is pressed.
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("Pick", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // For example, tapping ll_right_bubble_text passes type 3, which seeds the
                        // picker with bubble_right_text_color. Pick then stores selectedColor in
                        // that same field, saves it and repaints right_bubble_text_view.
                        if (type == 1) {
                            ContextSessionData.getInstance().bubble_left_text_color = selectedColor;
                        } else if (type == 2) {
                            ContextSessionData.getInstance().bubble_left_bg_color = selectedColor;
                        } else if (type == 3) {
                            ContextSessionData.getInstance().bubble_right_text_color = selectedColor;
                        } else {
                            ContextSessionData.getInstance().bubble_right_bg_color = selectedColor;
                        }
                        // Persisting before repainting means the value on screen is already the
                        // saved one.
                        ContextSessionData.getInstance().overwritePrefData();
                        updateUI();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, and the session colors stay as they were.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .build()
                .show();

    }

    /**
     * An empty marker event that carries no data. Its type alone tells subscribers that the back
     * icon was tapped.
     */
    public static class BubbleFragmentBackClickMessageEvent {

    }

}
