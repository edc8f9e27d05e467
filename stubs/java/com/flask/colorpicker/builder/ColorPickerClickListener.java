package com.flask.colorpicker.builder;

import android.content.DialogInterface;

// Stand-in for flask's color picker button listener: the library is not served.
public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
