/*
 * Adds one of three fragment classes to a container inside a fragment transaction, chosen by a
 * string type key, and records it on the back stack under that same key. The singleton holds no
 * state. showFragment posts its work to a Handler with zero delay, so the transaction runs on a
 * later pass of the calling thread's looper, not inside the caller. The type string doubles as the
 * fragment tag and the back-stack name, so a lookup or pop by that string reaches this fragment.
 */
package com.lanrivio.streamon.util;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.fragment.AlertBoxDetailFragment;
import com.lanrivio.streamon.fragment.AlertBoxMainFragment;
import com.lanrivio.streamon.fragment.ToonationDetailFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FragmentController {

    /**
     * Holder idiom: INSTANCE is built when this nested class is first loaded, which is the first
     * getInstance call, and class loading guarantees it is created once.
     */
    private static class FragmentControllerHolder {
        public static final FragmentController INSTANCE = new FragmentController();
    }

    public static FragmentController getInstance() {
        return FragmentControllerHolder.INSTANCE;
    }

    /**
     * Source-retention annotations only mark which constants a parameter expects for lint-style
     * checks; they are gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FRAGMENT_TYPE {
        String ALERTBOX_MAIN = "ALERTBOX_MAIN";
        String ALERTBOX_TWIP = "ALERTBOX_TWIP";
        String ALERTBOX_SGETHER = "ALERTBOX_SGETHER";
        String ALERTBOX_TOONATION = "ALERTBOX_TOONATION";
        String ALERTBOX_AFREECA = "ALERTBOX_AFREECA";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FRAGMENT_ID {
        int OVERLAY = R.id.activity_overlay_fragment;
    }

    public void showFragment(@FRAGMENT_TYPE String type, Bundle bundle, @FRAGMENT_ID int fragmentID, FragmentManager fragmentManager) {

        // new Handler() binds to the calling thread's Looper, so showFragment must be called on a
        // thread that has one, usually the main thread.
        new Handler().postDelayed(()->{

            try {

                FragmentTransaction transaction;

                transaction = fragmentManager.beginTransaction();

                switch (type){

                    case FRAGMENT_TYPE.ALERTBOX_MAIN:
                        transaction.add(fragmentID, AlertBoxMainFragment.newInstance(bundle), type);
                        break;
                    case FRAGMENT_TYPE.ALERTBOX_TOONATION:
                        transaction.add(fragmentID, ToonationDetailFragment.newInstance(bundle), type);
                        break;
                    // SGETHER, AFREECA and TWIP all share AlertBoxDetailFragment; only the tag and
                    // back-stack name tell them apart.
                    case FRAGMENT_TYPE.ALERTBOX_SGETHER:
                    case FRAGMENT_TYPE.ALERTBOX_AFREECA:
                    case FRAGMENT_TYPE.ALERTBOX_TWIP:
                        transaction.add(fragmentID, AlertBoxDetailFragment.newInstance(bundle), type);
                        break;
                }

                transaction.addToBackStack(type);

                // commitAllowingStateLoss lets the commit go through even after the activity saved
                // its state, accepting that this transaction can be lost on restore.
                transaction.commitAllowingStateLoss();

            }catch (Exception e){}

        }, 0L);
    }

}
