// Stand-in for com.flask.colorpicker.builder.ColorPickerDialogBuilder (QuadFlask Android-Color-Picker, AndroidX
// build, JitPack, not served here). build() gives an androidx AlertDialog whose content is a simple chooser
// made in code: a preview bar of the selected colour over a grid of swatches with `density` columns
// (at least 2) and five rows - a grey ramp from white to black, then `density` hues around the colour wheel
// light, full and dark, then the same hues pale. Swatches are round for WHEEL_TYPE.CIRCLE, square for FLOWER.
// The selection starts at initialColor; tapping a swatch selects it (outlined) and calls the
// OnColorSelectedListener; the positive button calls ColorPickerClickListener.onClick(dialog, selectedColor,
// {selectedColor}); the negative button calls its DialogInterface.OnClickListener.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which shows a colour wheel view, build() makes a grid of plain Views. Each
 * build() resets the selection to initialColor and rebuilds mPreview and mSwatches. select and
 * showSelection then share that state, so a tap redraws every swatch's outline.
 */
public class ColorPickerDialogBuilder {
    private final Context mContext;
    private int mInitialColor = Color.WHITE;
    private ColorPickerView.WHEEL_TYPE mWheelType = ColorPickerView.WHEEL_TYPE.FLOWER;
    private int mDensity = 8;
    private OnColorSelectedListener mOnColorSelectedListener;
    private CharSequence mPositiveText;
    private ColorPickerClickListener mPositiveListener;
    private CharSequence mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;

    private int mSelectedColor;
    private View mPreview;
    private final List<View> mSwatches = new ArrayList<>();

    private ColorPickerDialogBuilder(Context context) {
        mContext = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        mInitialColor = initialColor;
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        mWheelType = wheelType;
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        mDensity = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        mOnColorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        mSelectedColor = mInitialColor;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setView(createContent());
        if (mPositiveText != null) {
            builder.setPositiveButton(mPositiveText, (dialog, which) -> {
                if (mPositiveListener != null) {
                    // The listener gets mSelectedColor as it is at the click: the last tapped
                    // swatch, or initialColor if none was tapped.
                    mPositiveListener.onClick(dialog, mSelectedColor, new Integer[]{mSelectedColor});
                }
            });
        }
        if (mNegativeText != null) {
            builder.setNegativeButton(mNegativeText, mNegativeListener);
        }
        return builder.create();
    }

    private View createContent() {
        mSwatches.clear();
        // density sets the column count here, never below 2, so the grey ramp never divides by
        // zero. With 8, hues step 45 degrees and the greys run 255, 219, 182, 146, 109, 73, 36, 0.
        int columns = Math.max(2, mDensity);
        int pad = dp(16);
        int gap = dp(3);

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, 0);

        mPreview = new View(mContext);
        content.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)));

        for (int row = 0; row < 5; row++) {
            LinearLayout line = new LinearLayout(mContext);
            line.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lineParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28));
            lineParams.topMargin = row == 0 ? dp(12) : gap;
            content.addView(line, lineParams);
            for (int column = 0; column < columns; column++) {
                final int color = paletteColor(row, column, columns);
                View swatch = new View(mContext);
                swatch.setTag(color);
                swatch.setOnClickListener(v -> select(color));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                params.leftMargin = column == 0 ? 0 : gap;
                line.addView(swatch, params);
                mSwatches.add(swatch);
            }
        }
        showSelection();
        return content;
    }

    /** Row 0: greys; rows 1-3: hues light, full, dark; row 4: hues pale. */
    private static int paletteColor(int row, int column, int columns) {
        if (row == 0) {
            int level = Math.round(255f * (columns - 1 - column) / (columns - 1));
            return Color.rgb(level, level, level);
        }
        float hue = 360f * column / columns;
        switch (row) {
            case 1:
                return Color.HSVToColor(new float[]{hue, 0.5f, 1f});
            case 2:
                return Color.HSVToColor(new float[]{hue, 1f, 1f});
            case 3:
                return Color.HSVToColor(new float[]{hue, 1f, 0.55f});
            default:
                return Color.HSVToColor(new float[]{hue, 0.2f, 1f});
        }
    }

    private void select(int color) {
        mSelectedColor = color;
        showSelection();
        if (mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(color);
        }
    }

    private void showSelection() {
        mPreview.setBackground(shape(mSelectedColor, false, false));
        for (View swatch : mSwatches) {
            int color = (Integer) swatch.getTag();
            swatch.setBackground(shape(color, mWheelType == ColorPickerView.WHEEL_TYPE.CIRCLE, color == mSelectedColor));
        }
    }

    private GradientDrawable shape(int color, boolean round, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // A thin grey edge keeps white swatches visible; the selected one gets a thick contrasting outline.
        boolean light = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 160;
        if (selected) {
            drawable.setStroke(dp(3), light ? Color.BLACK : Color.WHITE);
        } else {
            drawable.setStroke(dp(1), Color.LTGRAY);
        }
        return drawable;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics()));
    }
}
