// Stand-in for the flask colour-picker library (not served here): told of each colour tapped.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
