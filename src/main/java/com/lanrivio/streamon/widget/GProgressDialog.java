/*
 * A dialog built entirely in code that shows a progress spinner with an optional caption beneath
 * or beside it. The constructor builds the window and a LinearLayout holding the ProgressBar and
 * TextView; the setters later restyle those views, and show() decides at display time whether the
 * caption is visible.
 */
package com.lanrivio.streamon.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class GProgressDialog extends Dialog {

    private final String TAG = "GGOMA_TAG_" + GProgressDialog.class.getSimpleName();

    /**
     * Theme attribute ids passed as the defStyleAttr of the ProgressBar, which pick its size and
     * its light or dark variant.
     */
    public static class Style {
        public static final int NORMAL = android.R.attr.progressBarStyle;

        public static final int SMALL = android.R.attr.progressBarStyleSmall;

        public static final int LARGE = android.R.attr.progressBarStyleLarge;

        public static final int INVERSE = android.R.attr.progressBarStyleInverse;

        public static final int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;

        public static final int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
    }

    private ProgressBar mProgress;
    private TextView mTextView;
    private LinearLayout mLayout;
    private Context mContext;

    /**
     * Gap between spinner and caption in pixels, since setPadding takes raw pixels; setOrientation
     * moves it to the caption's left or top.
     */
    private final int DEFAULT_PADDING = 10;

    public GProgressDialog(Context context, int style) {
        super(context);
        mContext = context;
        initialize(style);
    }

    public GProgressDialog(Context context){
        this(context, Style.NORMAL);
    }

    private void initialize(int style) {

        // The title feature has to be removed before addContentView below, as window features
        // cannot be requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the spinner and text drawn over the dimmed
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setDimBehind(true);

        ViewGroup.LayoutParams linLPW = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //ProgressBar
        mProgress = new ProgressBar(mContext, null, style);
        mProgress.setLayoutParams(linLPW);

        //Text
        mTextView = new TextView(mContext);
        // Hidden until show() finds non-empty text.
        mTextView.setVisibility(View.GONE);
        mTextView.setLayoutParams(linLPW);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

        //LinearLayout
        mLayout = new LinearLayout(mContext);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mProgress);
        mLayout.addView(mTextView);
        addContentView(mLayout, linLPW);
    }

    public void setDimBehind(boolean isDim) {

        if (isDim) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);// 뒷 배경을 어둡게
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Only HORIZONTAL puts the padding on the caption's left; any other value is treated as
     * vertical and puts it on top.
     */
    public void setOrientation(int orientation) {
        if (orientation == LinearLayout.HORIZONTAL) {
            mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
        } else {
            mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
        }
        mLayout.setOrientation(orientation);
    }

    @Override
    public void show(){
        // Visibility is settled only here, so text set while the dialog is already showing stays
        // hidden until the next show().
        if (!TextUtils.isEmpty(mTextView.getText())){
            mTextView.setVisibility(View.VISIBLE);
        }else{
            mTextView.setVisibility(View.GONE);
        }
        super.show();
    }

    public void setText(int resid) {
        mTextView.setText(resid);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList list) {
        mTextView.setTextColor(list);
    }

    public void setTextSize(float size) {
        mTextView.setTextSize(size);
    }

    public void setTextSize(int unit, float size) {
        mTextView.setTextSize(unit, size);
    }

    /**
     * The same drawable serves both the determinate and the indeterminate look, so it applies
     * whichever mode the bar is in.
     */
    public void setProgressDrawable(Drawable drawable) {
        mProgress.setProgressDrawable(drawable);
        mProgress.setIndeterminateDrawable(drawable);
    }

    public void setProgressDrawable(int resid) {
        setProgressDrawable(ContextCompat.getDrawable(mContext, resid));
    }
}
