package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

// Stand-in for flask's ColorPickerView: the library is not served. A square grid of colours: a grey
// column, then one column a hue, light at the top and dark at the bottom; a touch picks a cell.
public class ColorPickerView extends View {
    /**
     * Only FLOWER is declared in this stub; the library's WHEEL_TYPE also offers CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final int density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor;
    private OnColorSelectedListener listener;

    /**
     * This constructor takes the density and the starting colour directly, while the library's
     * view is built from a Context and optional AttributeSet and gets those values through
     * setters.
     */
    public ColorPickerView(Context context, int density, int initialColor) {
        super(context);
        this.density = density;
        selectedColor = initialColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    private int colorAt(int column, int row) {
        if (column == 0) {
            float v = 1f - (float) row / (density - 1);
            return Color.HSVToColor(new float[]{0f, 0f, v});
        }
        float hue = 360f * (column - 1) / (density - 1);
        float saturation = Math.min(1f, 2f * (row + 1) / density);
        float value = Math.min(1f, 2f * (density - row) / density);
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / density;
        for (int column = 0; column < density; column++) {
            for (int row = 0; row < density; row++) {
                int color = colorAt(column, row);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint);
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(cell / 8);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(column * cell, row * cell, (column + 1) * cell, (row + 1) * cell, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cell = (float) getWidth() / density;
        int column = Math.max(0, Math.min(density - 1, (int) (event.getX() / cell)));
        int row = Math.max(0, Math.min(density - 1, (int) (event.getY() / cell)));
        selectedColor = colorAt(column, row);
        invalidate();
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}
