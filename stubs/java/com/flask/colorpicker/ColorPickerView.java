// Stand-in for com.flask.colorpicker.ColorPickerView (QuadFlask Android-Color-Picker, JitPack, not served here).
// Only its wheel type is used by the app; the chooser itself is built by ColorPickerDialogBuilder.
package com.flask.colorpicker;

public class ColorPickerView {
    private ColorPickerView() {
    }

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
