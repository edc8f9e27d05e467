/*
 * Draws a handwritten message with one finger, records it, replays it, erases it and turns it into
 * an animated GIF. Each touch is stored as a `PointPaint` with coordinates scaled to 0–1 of the
 * view size, so the same recording can be drawn at any size. Live drawing keeps parallel path and
 * paint lists that `onDraw` renders pair by pair. `paintImage` and `removeImage` step through the
 * recorded points on a 20 ms `Handler` timer. The static `generateGIF` replays them off the main
 * thread into a 200×200 GIF file.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.custom.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sms.mms.message.messenger.s9theme.xtheme.R;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.util.ArrayList;

public class MyHandWritingCanvas extends View implements View.OnTouchListener {

    /**
     * `arrPath` and `arrPaint` grow in pairs, so path i is always drawn with paint i. A new pair
     * starts a new color segment.
     */
    private ArrayList<Path> arrPath;
    /**
     * The full recording that replay, erase and GIF export read. It is public so hosts can save it
     * and restore it through `setArrPointPaint`.
     */
    public ArrayList<PointPaint> arrPointPaint;
    private ArrayList<Paint> arrPaint;
    private int color;
    /**
     * Set by `setColor` once drawing has begun, then consumed on the next finger-down.
     */
    private boolean flagChangeColor;
    public int idImage;
    private int count;
    private boolean isMultiTouch;
    /**
     * Must be assigned before the first touch, because `ACTION_DOWN` calls it without a null
     * check.
     */
    public StartTouch startTouch;
    private boolean touchActive;

    public MyHandWritingCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyHandWritingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyHandWritingCanvas(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(Color.BLACK);
        touchActive = true;
        arrPath = new ArrayList<>();
        arrPointPaint = new ArrayList<>();

        arrPaint = new ArrayList<>();
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (arrPaint.size() > 0) {
            for (int i = 0; i < arrPaint.size(); i++) {
                canvas.drawPath(arrPath.get(i), arrPaint.get(i));
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are still consumed while drawing is disabled, so they do not pass to views
        // underneath.
        if (!touchActive) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        final Handler handler;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startTouch.startTouch();

                // The first stroke creates its path and paint lazily, using the color current at
                // that moment.
                if (arrPaint.size() == 0) {
                    arrPath.add(new Path());
                    arrPaint.add(paint(color));
                }

                boolean flagStep = false;
                isMultiTouch = false;

                // A new pair is opened only if the color really differs from the last paint.
                // `flagStep` records this so replay opens a new paint at the same point.
                if (flagChangeColor && arrPaint.get(arrPaint.size() - 1).getColor() != color) {
                    flagChangeColor = false;
                    arrPath.add(new Path());
                    arrPaint.add(paint(color));
                    flagStep = true;
                }

                arrPath.get(arrPath.size() - 1).moveTo(x, y);
                // Example: a touch at x=540 on a 1080-pixel-wide view is stored as 0.5. Replay
                // multiplies this by the current width, and the GIF multiplies it by 200.
                float pxNorm = x / getWidth();
                float pyNorm = y / getHeight();
                arrPointPaint.add(new PointPaint(pxNorm, pyNorm, color, flagStep, true));
                break;
            case MotionEvent.ACTION_MOVE:
                // After a second finger has touched, moves are ignored until the next
                // `ACTION_DOWN` resets `isMultiTouch`.
                if (!isMultiTouch && arrPath.size() > 0) {
                    arrPath.get(arrPath.size() - 1).lineTo(x, y);
                    pxNorm = x / getWidth();
                    pyNorm = y / getHeight();
                    arrPointPaint.add(new PointPaint(pxNorm, pyNorm, color, false, false));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = true;
                // A second finger wipes the drawing and the recording after 500 ms and shows the
                // heart drawable as the background.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrPath.clear();
                        arrPaint.clear();
                        arrPointPaint.clear();
                        invalidate();
                        idImage = R.drawable.ic_heart;
                        setBackgroundResource(R.drawable.ic_heart);
                        handler.removeCallbacks(this);
                    }
                }, 500);

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Starts a fresh path so later lines do not join the stroke drawn before the
                // second finger. No point is recorded for it.
                arrPath.add(new Path());
                arrPaint.add(paint(color));
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Returns right away; the callback receives the file `Uri`, or null on failure, on the main
     * thread.
     */
    public static void generateGIF(ArrayList<PointPaint> arrPointPaint, OnGIFGenerateCallback onGIFGenerateCallback) {
        Ultility.log("arrPointPaint size = " + arrPointPaint.size());
        new GifGeneratorAsync().execute(arrPointPaint, onGIFGenerateCallback);
    }

    public void setColor(int color) {
        this.color = color;

        // Before anything is drawn, the first `ACTION_DOWN` already uses the new color, so no
        // segment change is needed.
        if (arrPaint.size() != 0) {
            flagChangeColor = true;
        }
    }

    public void setBackground(final int id) {
        idImage = id;

        if (id != 0) {
            setBackgroundResource(id);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    public void clearPaint() {
        arrPath.clear();
        arrPaint.clear();
        invalidate();
    }

    /**
     * Replays the recording one point per 20 ms tick, so 100 points take about 2 seconds.
     * `clearPaint` empties the live lists but keeps `arrPointPaint`, which is the source of the
     * replay.
     */
    public void paintImage(int idImage, final EndAnimationPaint onEndAnimationPaint) {
        setBackground(idImage);
        clearPaint();
        count = 0;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (count < arrPointPaint.size()) {
                    // Index 0 always opens the first path and paint, so `lastIndex` lookups below
                    // never hit an empty list.
                    if (count == 0 || arrPointPaint.get(count).flagStep) {
                        arrPaint.add(paint(arrPointPaint.get(count).color));
                        arrPath.add(new Path());
                    }

                    if (count == 0 || arrPointPaint.get(count).startTouch) {
                        arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(count).x * getWidth(), arrPointPaint.get(count).y * getHeight());
                    } else {
                        arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(count).x * getWidth(), arrPointPaint.get(count).y * getHeight());
                    }

                    invalidate();
                    count++;
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                    onEndAnimationPaint.endPaint();
                }
            }
        }, 20);
    }

    /**
     * Each tick rebuilds every path from the remaining points and then drops the oldest point, so
     * the drawing erases from its start. When no points remain, the background returns to black.
     */
    public void removeImage() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arrPointPaint.size() > 0) {
                    arrPath.clear();

                    // When the leading point opened a color segment, its paint is dropped so the
                    // paints stay in step with the paths rebuilt from index 0.
                    if (arrPointPaint.get(0).flagStep) {
                        arrPaint.remove(0);
                    }

                    for (int i = 0; i < arrPointPaint.size(); i++) {
                        if (i == 0 || arrPointPaint.get(i).flagStep) {
                            Path path = new Path();
                            path.moveTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            arrPath.add(path);
                        } else {
                            if (arrPointPaint.get(i).startTouch) {
                                arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            } else {
                                arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(i).x * getWidth(), arrPointPaint.get(i).y * getHeight());
                            }
                        }
                    }

                    invalidate();
                    arrPointPaint.remove(0);
                    handler.postDelayed(this, 20);
                } else {
                    arrPaint.clear();
                    arrPath.clear();
                    invalidate();
                    setBackground(0);
                    handler.removeCallbacks(this);
                }
            }
        }, 20);
    }


    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return paint;
    }

    /**
     * Copies into the existing list rather than keeping the caller's list. Null leaves the
     * recording empty.
     */
    public void setArrPointPaint(ArrayList<PointPaint> arrPointPaint) {
        this.arrPointPaint.clear();
        if (arrPointPaint != null) {
            this.arrPointPaint.addAll(arrPointPaint);
        }
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    public static class GifGeneratorAsync extends AsyncTask<Object, Void, Uri> {
        ArrayList<PointPaint> arrPointPaint;
        OnGIFGenerateCallback onGIFGenerateCallback;

        @Override
        protected Uri doInBackground(Object... params) {
            onGIFGenerateCallback = (OnGIFGenerateCallback) params[1];
            arrPointPaint = (ArrayList<PointPaint>) params[0];

            try {
                // The folder is created with `mkdir`, so its parent, the shared Pictures
                // directory, must already exist.
                File gifDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/iMESSAGE_GIF/");

                if (!gifDir.exists()) {
                    gifDir.mkdir();
                }

                // set up file path
                File outFile = new File(gifDir, "IMG_" + System.currentTimeMillis() + ".gif");
                GifEncoder gifEncoder = new GifEncoder();
                // Each frame is a 200×200 bitmap, which matches the factor of 200 applied to the
                // normalised coordinates.
                gifEncoder.init(200, 200, outFile.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);

                ArrayList<Path> arrPath = new ArrayList<>();
                ArrayList<Paint> arrPaint = new ArrayList<>();

                // at least 1 so short drawings do not divide by zero
                int step = Math.max(1, Math.min((arrPointPaint.size() - 2) / 3, arrPointPaint.size()));

                Ultility.log("step = " + step);
                Ultility.log("in thread arrPointPaint size = " + arrPointPaint.size());
                int countFrame = 0;

                for (int i = 0; i < arrPointPaint.size(); i++) {
                    if (i == 0 || arrPointPaint.get(i).flagStep) {
                        arrPaint.add(paint(arrPointPaint.get(i).color));
                        arrPath.add(new Path());
                    }

                    if (i == 0 || arrPointPaint.get(i).startTouch) {
                        arrPath.get(arrPath.size() - 1).moveTo(arrPointPaint.get(i).x * 200, arrPointPaint.get(i).y * 200);
                    } else {
                        arrPath.get(arrPath.size() - 1).lineTo(arrPointPaint.get(i).x * 200, arrPointPaint.get(i).y * 200);
                    }

                    // A frame is encoded every `step` points, but never at the last point. For 32
                    // points, step = min(30/3, 32) = 10, which gives frames at i = 0, 10, 20 and
                    // 30.
                    if (i % step == 0 && i != arrPointPaint.size() - 1) {
                        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.BLACK);

                        for (int j = 0; j < arrPaint.size(); j++) {
                            canvas.drawPath(arrPath.get(j), arrPaint.get(j));
                        }

                        Ultility.log("encode frame ...");
                        gifEncoder.encodeFrame(bitmap, 0);
                        countFrame++;
                        bitmap.recycle();
                    }
                }

                // With fewer than 5 frames, such as 4 for 32 points or none for a single point,
                // one more frame of the finished drawing is appended so the GIF ends complete.
                if (countFrame < 5) {
                    Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.BLACK);

                    for (int j = 0; j < arrPaint.size(); j++) {
                        canvas.drawPath(arrPath.get(j), arrPaint.get(j));
                    }

                    Ultility.log("encode last frame");
                    gifEncoder.encodeFrame(bitmap, 0);
                }

                gifEncoder.close();
                Ultility.log("Finish encode GIF ...");

                return Uri.fromFile(outFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);

            if (onGIFGenerateCallback != null) {
                onGIFGenerateCallback.onGIFGenerateComplete(uri);
            }
        }
    }

    public interface OnGIFGenerateCallback {
        void onGIFGenerateComplete(Uri uri);
    }

    public interface EndAnimationPaint {
        void endPaint();
    }

    public interface StartTouch {
        void startTouch();
    }
}
