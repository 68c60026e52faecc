/*
 * Hosts the alert-box screen. onCreate installs the toolbar as the action bar with an up arrow and
 * the alert title. It then has FragmentController place the fragment registered as "ALERTBOX_MAIN"
 * into the overlay container. The public isFinish flag decides whether toolbar items and the back
 * key close the activity or fall back to fragment navigation.
 */
package com.lanrivio.streamon.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.FragmentController;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertBoxActivity extends BaseActivity {
    /**
     * Source-only constants naming the supported alert services by their string keys. They are
     * compared as plain strings, and the annotation is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ALERT_TYPE {
        String SGETHER = "sgether";
        String TWIP = "twip";
        String AFREECA = "afreehp";
        String TOONATION = "toon";
    }

    public static final String KEY_ALERT_LINK = "KEY_ALERT_LINK";
    public static final String KEY_ALERT_URL = "KEY_ALERT_URL";
    public static final String KEY_ALERT_TYPE = "KEY_ALERT_TYPE";

    /**
     * Public so that hosted fragments can switch it. While it is true, the back key and every menu
     * item finish the activity. When it is false, menu items pop the fragment back stack and the
     * back key goes through normal dispatch.
     */
    public boolean isFinish = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.alert);

        FragmentController.getInstance().showFragment("ALERTBOX_MAIN", null, R.id.activity_overlay_fragment, getSupportFragmentManager());
    }

    /**
     * Every selected item is treated as navigation, not only the home arrow. The return value
     * still comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (isFinish) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu shows but holds no items.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handle back button
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isFinish) {
            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
