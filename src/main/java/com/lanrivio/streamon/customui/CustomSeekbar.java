/*
 * Turns a LinearLayout into a stepped selector: child 0 is the label row and child 1 is an
 * AppCompatSeekBar, with one step per title. setTitleList must be called before addSeekBar,
 * because the seek bar maximum and the labels are both read from that list. After setup, the seek
 * bar progress serves directly as an index into the title list, in getCurrentItem and setSelect.
 */
package com.lanrivio.streamon.customui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.DeviceUtils;

import java.util.List;

/**
 * custom appcompat seekbar
 */
public class CustomSeekbar {
    private AppCompatSeekBar mSeekBar;
    private LinearLayout mSeekLin;
    private Context mContext;
    private List<String> mTitleList;

    public CustomSeekbar(Context context) {
        mContext = context;
    }

    public void addSeekBar(LinearLayout layout) {
        // This check is true for any non-null layout, so only a null layout skips the setup.
        if (layout instanceof LinearLayout) {
            layout.setOrientation(LinearLayout.VERTICAL);
            // seekbar 및 thumb image set
            mSeekBar = (AppCompatSeekBar) layout.getChildAt(1);
            // The maximum is the last index, so for example four titles give a progress range of 0
            // to 3.
            mSeekBar.setMax(getMax());

            // text 등 seekbar 위치 조정
            mSeekLin = (LinearLayout) layout.getChildAt(0);
            // These padding and margin values are raw pixels, not dp.
            mSeekLin.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(35, 9, 35, 0);
            mSeekLin.setLayoutParams(params);

            // set text
            addLabelsBelowSeekBar();
        }
    }

    public void setTitleList(List<String> list) {
        mTitleList = list;
    }

    public void setSelect(int position) {
        mSeekBar.setProgress(position);
    }

    public int getCount() {
        return mTitleList.size();
    }

    /**
     * An empty list returns 0 instead of -1; for example, three titles give 2.
     */
    public int getMax() {
        if (mTitleList.size() <= 0) {
            return 0;
        }
        return mTitleList.size() - 1;
    }

    public List<String> getTitleList() {
        return mTitleList;
    }

    /**
     *
     * @return 현재 선택한 seekbar position 리턴
     */
    public int getCurrentPosition() {
        return mSeekBar.getProgress();
    }

    /**
     * Uses the progress as a list index, which stays valid while the list is the one used at
     * setup.
     */
    public String getCurrentItem() {
        return mTitleList.get(mSeekBar.getProgress());
    }

    /**
     * set listeners
     */
    public void setSeekbarSelectionListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        mSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    private void addLabelsBelowSeekBar() {
        // Add labels below progress bar
        for (int i = 0; i < getCount(); i++) {
            TextView label = new TextView(mContext);
            label.setText(mTitleList.get(i));

            // Label text gravity follows the device's layout direction.
            if (DeviceUtils.isRTL()) {
                label.setGravity(Gravity.END);
            } else {
                label.setGravity(Gravity.START);
            }
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(mContext.getResources().getColor(R.color.c_898989));
            label.setBackgroundColor(i);
            mSeekLin.addView(label);

            // Every label except the last gets weight 1, so they share the row, and the last keeps
            // weight 0; for example, three titles give weights 1, 1 and 0.
            label.setLayoutParams(getLayoutParams(i == getMax() ? 0f : 1f));
        }
    }

    private LinearLayout.LayoutParams getLayoutParams(float weight) {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                weight
        );
    }
}
