/*
 * Hosts a drawing canvas with seven color swatches and buttons to clear or send the drawing. The
 * swatch at index choose is drawn as an outlined square and the rest as filled squares. Tapping a
 * swatch moves the outline and sets the canvas color. The first touch on the canvas shows the send
 * and clear buttons and hides the big-paint button, and clearing reverses this. Sending passes the
 * canvas stroke list and background id, together with this fragment, to sendHandWritingListener.
 * An image path returned under KEY_BIG_PAINT is reported through sentImage.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.MyHandWritingCanvas;
import com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting.PointPaint;
import com.sms.mms.message.messenger.s9theme.xtheme.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;

public class MyHandWritingFragment extends BaseFragment implements View.OnClickListener {

    public MyHandWritingCanvas handWritingCanvas;
    /**
     * The request code that onActivityResult matches to accept a finished image path.
     */
    public static final int KEY_BIG_PAINT = 1;
    /**
     * Swatch view ids. Index i lines up with imageColor[i] and arrColorDefault[i], so the three
     * must keep the same order and length (seven).
     */
    private int[] idRadioButton = new int[]{R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow,
    R.id.rb_pink, R.id.rb_white};
    private ImageView[] imageColor = new ImageView[7];
    /**
     * Index of the selected swatch. It starts at 0, the first color.
     */
    private int choose;
    public SendHandWritingListener sendHandWritingListener;
    public ImageView imBigPaint,imSentTabMedia,imClearPaint;
    public long threadId;

    private ArrayList<String> arrColorDefault;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrColorDefault = new ArrayList<>();

    }

    public static MyHandWritingFragment newInstance() {
        return new MyHandWritingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hand_writing, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handWritingCanvas = (MyHandWritingCanvas) view.findViewById(R.id.hand_writing_canvas);
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = (ImageView) view.findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }
        // updateArrColor uses handWritingCanvas and imageColor, so it must run after the lookups
        // above.
        updateArrColor();
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose != i) {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            }
        }

        // This listener only runs on a later touch, by which time the three buttons below have
        // been looked up.
        handWritingCanvas.startTouch = new MyHandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                imSentTabMedia.setVisibility(View.VISIBLE);
                imClearPaint.setVisibility(View.VISIBLE);
                imBigPaint.setVisibility(View.GONE);
            }
        };
        imBigPaint = (ImageView) view.findViewById(R.id.im_paint_top);
        imBigPaint.setOnClickListener(this);
        imSentTabMedia = (ImageView) view.findViewById(R.id.im_paint_sent);
        imSentTabMedia.setOnClickListener(this);
        imClearPaint = (ImageView) view.findViewById(R.id.im_clear_paint);
        imClearPaint.setOnClickListener(this);
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);{
            if (resultCode == Activity.RESULT_OK && data != null) {
                switch (requestCode) {
                    case KEY_BIG_PAINT:
                        // The result intent carries a file path under the key "data", which is
                        // turned into a file Uri for the listener.
                        String path = data.getStringExtra("data");
                        if (sendHandWritingListener != null) {
                            sendHandWritingListener.sentImage(Uri.fromFile(new File(path)));
                        }
                        break;
                }
            }
            // This runs for every result, including a cancelled one, and it resets the selection
            // to the first color.
            updateArrColor();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.im_paint_top:
                break;
            case R.id.im_clear_paint:
                // Clearing removes the strokes, resets the background to 0 and drops the point
                // list, then puts the buttons back to their state before drawing.
                handWritingCanvas.clearPaint();
                handWritingCanvas.setBackground(0);
                handWritingCanvas.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imSentTabMedia.setVisibility(View.GONE);
                imBigPaint.setVisibility(View.VISIBLE);
                break;
            case R.id.im_paint_sent:
                if(sendHandWritingListener != null)
                {
                    // Sends the raw stroke list and background id rather than a rendered image.
                    // Passing this fragment lets the receiver act on it.
                    sendHandWritingListener.sentMedia(handWritingCanvas.arrPointPaint,
                            handWritingCanvas.idImage,MyHandWritingFragment.this);
                }
            break;
            default:
                // a color swatch was tapped
                imageColor[choose].setImageDrawable(drawableDefault(arrColorDefault.get(choose)));
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        choose = i;
                        imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
                        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(i)));
                        break;
                    }
                }
                break;
        }
    }
    /**
     * Adds the seven swatch colors in idRadioButton order. It then resets the selection to index
     * 0, applies that color to the canvas and redraws every swatch.
     */
    private void updateArrColor(){
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");
        choose = 0;
        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose == i) {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            }
        }
    }
    /**
     * A filled square in the swatch color, sized from size_pick_paint, used for swatches that are
     * not selected.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor(color));
        gradientDrawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),
                (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gradientDrawable;
    }

    /**
     * An outline only: a 10 px stroke in the swatch color with no fill, marking the selected
     * swatch.
     */
    private GradientDrawable drawableChoose(String color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(10, Color.parseColor(color));
        gradientDrawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint),
                (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gradientDrawable;
    }
    /**
     * Host callbacks. sentImage receives a finished image file; sentMedia receives the raw strokes
     * and background id.
     */
    public interface SendHandWritingListener {
        void sentImage(Uri uri);

        void sentMedia(ArrayList<PointPaint> arrPointPaint,int idBackground,MyHandWritingFragment fragment);
    }
}
