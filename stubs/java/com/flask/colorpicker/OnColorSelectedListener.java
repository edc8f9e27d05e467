package com.flask.colorpicker;

// Stand-in for flask's color picker listener: the library is not served.
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
