/*
 * Spinner that calls an optional listener just before its normal click handling opens the
 * dropdown, so a caller can react at the moment the user opens it.
 */
package com.lanrivio.streamon.customui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner 가 열리는 시점을 callback 으로 알려주기 위해 사용
 * - performClick() 호출시 SpinnerOpenListener.onOpen() 을 먼저 호출한다.
 */
public class CallbackSpinner extends AppCompatSpinner {

    /**
     * Null until setListener is called; while it is null, clicks behave as on a plain spinner.
     */
    private SpinnerOpenListener mListener;

    public interface SpinnerOpenListener {
        public void onOpen();
    }

    public CallbackSpinner(Context context) {
        super(context);
    }

    public CallbackSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallbackSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener runs before super.performClick, so its work happens before the spinner's own
     * click handling.
     */
    @Override
    public boolean performClick() {
        if (mListener != null) {
            mListener.onOpen();
        }
        return super.performClick();
    }

    public void setListener(SpinnerOpenListener listener) {
        mListener = listener;
    }
}
