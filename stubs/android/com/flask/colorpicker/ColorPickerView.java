// Stand-in for the flask colour-picker library (not served here): the wheel types a picker offers.
package com.flask.colorpicker;

/**
 * Only the enum is present; the library's ColorPickerView is an Android View that draws the wheel.
 */
public class ColorPickerView {
    public enum WHEEL_TYPE { FLOWER, CIRCLE }
}
