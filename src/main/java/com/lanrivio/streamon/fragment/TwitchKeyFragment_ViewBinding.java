/*
 * Connects TwitchKeyFragment's views: on construction it fills the fragment's input field and
 * routes the register button's clicks to onClick, and unbind undoes both.
 */
package com.lanrivio.streamon.fragment;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanrivio.streamon.R;

public class TwitchKeyFragment_ViewBinding implements Unbinder {
    private TwitchKeyFragment target;

    private View registButton;

    public TwitchKeyFragment_ViewBinding(final TwitchKeyFragment target, View source) {
        this.target = target;

        // Throws with the quoted description if the layout has no view with this id, so the layout
        // and field must stay in step.
        target.mInput = Utils.findRequiredViewAsType(source, R.id.f_regist_twitch_key_input, "field 'mInput'", AppCompatEditText.class);
        registButton = Utils.findRequiredView(source, R.id.f_regist_twitch_key_btn, "method 'onClick'");
        // The debouncing listener drops a repeat click that arrives before the first one has been
        // handled, so a quick double tap does not start two save requests.
        registButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        TwitchKeyFragment target = this.target;
        // A second unbind fails loudly instead of silently clearing the bindings again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mInput = null;

        registButton.setOnClickListener(null);
        registButton = null;
    }
}
