/*
 * Callback reporting which EditText changed along with its new text.
 */
package com.lanrivio.streamon.widget;

import android.widget.EditText;

public interface TextWatcherListener {
    void onTextChanged(EditText editText, String text);
}
