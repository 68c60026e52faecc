/*
 * Shows progress spinners, material and alert dialogs, toasts and a chime from any thread by
 * posting the work to the main looper through a cached Handler. Each dialog is kept in a static
 * field, so the class tracks one progress dialog and one alert dialog at a time, and showing a new
 * one first closes the one still on screen. getHandler keeps the last Context in mCtx and builds a
 * new Handler whenever a different Context object arrives. The show calls return before anything
 * appears, and because every Handler here uses the same main looper, posted requests run in the
 * order they were made. Errors thrown while building or showing are caught inside the posted
 * tasks, and several of them reset the stored field to null.
 */
package com.lanrivio.streamon.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.PurchaseWebViewActivity;
import com.lanrivio.streamon.widget.GProgressDialog;

/**
 * UI 관련 함수들. Toast,Dialog 등
 */
public class UIUtils {
    private static final String TAG = "GGOMA_TAG_" + UIUtils.class.getSimpleName();

    /**
     * The progress dialog this class tracks; replaced on each show and set to null when showing or
     * dismissing throws.
     */
    private static GProgressDialog progressDialog;
    /**
     * Last dialog built by showMaterialDialog; it is overwritten on the next call but never
     * dismissed in this class.
     */
    private static MaterialDialog materialDialog;
    private static Toast toast;
    /**
     * Shared by every alert path below, so opening any alert here closes the one opened before
     * through this class.
     */
    private static AlertDialog alertDialog;

    /**
     * Handler and mCtx act as a one-entry cache keyed by Context identity (compared with !=, not
     * equals).
     */
    private static Handler handler;
    private static Context mCtx;

    /**
     * The default variant lets a touch outside the spinner cancel it.
     */
    public static void showProgressDialog(Context context) {
        showProgressDialog(context, true);
    }

    /**
     * outside only decides whether a touch outside cancels; the back key can always cancel,
     * because setCancelable(true) is fixed. A null context is ignored.
     */
    public static void showProgressDialog(Context context, boolean outside) {
        if(context == null) {
            return;
        }
        // Posting moves the work onto the main thread, so callers may be on a worker thread, and
        // the spinner appears only after this method returns.
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the visible spinner before replacing the reference keeps a window
                    // from staying on screen with nothing pointing at it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new GProgressDialog(context);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(outside);
                    progressDialog.setDimBehind(false);
                    progressDialog.show();
                }
                catch(Exception e) {
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Runs after any show posted earlier, because all Handlers on one Looper share its message
     * queue; a dismiss right after a show therefore still closes it.
     */
    public static void dismissProgressDialog(Context context) {
        if(context == null) {
            return;
        }
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // After a successful dismiss the field still holds the closed dialog until
                        // the next show replaces it.
                        progressDialog.cancel();
                    }
                }
                catch(Exception e) {
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * synchronized only guards the posting; the dialog work itself runs later on the main thread,
     * outside the lock.
     */
    public static synchronized void showMaterialDialog(final Context context, final MaterialDialog.Builder builder) {
        if(context == null) {
            return;
        }

        getHandler(context).post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The app colours are forced onto every builder, overriding what the caller
                    // set for content, background and both buttons. mCtx is read when the task
                    // runs, so the colours come from the Context most recently passed to
                    // getHandler.
                    builder.contentColorRes(R.color.c_ffffff);
                    builder.backgroundColorRes(R.color.c_1f2532);
                    builder.negativeColor(mCtx.getResources().getColor(R.color.c_d63860));
                    builder.positiveColor(mCtx.getResources().getColor(R.color.c_ffffff));

                    if (builder != null) {
                        materialDialog = builder.build();
                        // A non-Activity Context has no window token, so the dialog gets an
                        // overlay window type: TYPE_APPLICATION_OVERLAY from API 26,
                        // TYPE_SYSTEM_ALERT before. Both need the draw-over-other-apps permission;
                        // without it show throws and the exception is swallowed below.
                        if (!(context instanceof Activity)) {
                            int alertDialogType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            materialDialog.getWindow().setType(alertDialogType);
                        }
                        // Dimming is removed so the screen behind stays fully visible.
                        materialDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        materialDialog.show();
                    }
                }
                catch(Exception e) {

                }
            }
        });
    }

    /**
     * Negative ids are dropped without a message; the text is looked up on the caller's thread
     * before the toast is posted.
     */
    public static void showToast(Context context, final int stringId) {
        if(context != null && stringId >= 0) {
            showToast(context, context.getResources().getString(stringId));
        }
    }

    public static void showToast(Context context, final int stringId, int duration) {
        if(context != null && stringId >= 0) {
            showToast(context, context.getResources().getString(stringId), duration);
        }
    }

    public static void showToast(Context context, final String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * A new Toast is made on each call instead of reusing the toast field, so quick repeated calls
     * queue up one after another.
     */
    public static void showToast(final Context context, final String text, int duration) {
        if(context == null) {
            return;
        }
        getHandler(context).post(() -> {
            try {
                Toast.makeText(context, text, duration).show();
            }
            catch(Exception e) {

            }
        });
    }

    /**
     * A call that wraps the context in a new ContextThemeWrapper always gets a fresh Handler.
     * Every Handler is built on context.getMainLooper(), so all of them post to the same
     * main-thread queue.
     */
    private static Handler getHandler(Context context) {
        if (mCtx != context || handler == null) {
            mCtx = context;
            handler = new Handler(context.getMainLooper());
        }
        return handler;

    }

    /**
     * MediaPlayer.create returns null when the sound cannot be prepared; the resulting
     * NullPointerException is caught and logged. The completion listener releases the player, so
     * each call holds its own player until the chime ends.
     */
    public static void playBellSound(Context context) {
        try {
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.sound_chord);

            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
        catch(Exception e) {
            LogUtils.d(TAG, e.toString());
        }
    }

    /**
     * The caller's builder is shown as given; the theme wrapper only serves as the Handler's
     * context, because the builder already carries its own.
     */
    public static synchronized void showAlertDialog(Context context, AlertDialog.Builder builder) {
        if(context == null) {
            return;
        }
        getHandler(new ContextThemeWrapper(context, R.style.MyPopupMenu)).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This path dismisses where the other alert paths cancel, so the previous
                    // alert's cancel listener does not fire here.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }

                    if (builder != null) {
                        alertDialog = builder.create();

                        alertDialog.show();
                    }
                }
                catch(Exception e) {
                    LogUtils.d(TAG, e.toString());
                    alertDialog = null;
                }
            }
        });
    }

    /**
     * The three public wrappers apply the MyPopupMenu style through a ContextThemeWrapper before
     * handing over.
     */
    public static synchronized void showAlertDialogSelectDefault(Context context, String title, String message) {
        showAlertSelectDialog(new ContextThemeWrapper(context, R.style.MyPopupMenu), title, message);
    }

    /**
     * Unlike the variant above, the purchase screen opened from here gets a status extra and the
     * app keeps running.
     */
    public static synchronized void showAlertDialogSelectDefault1(Context context, String title, String message) {
        showAlertSelectDialog1(new ContextThemeWrapper(context, R.style.MyPopupMenu), title, message);
    }

    public static synchronized void showAlertDialogDefault(Context context, String title, String message) {
        showAlertDialog(new ContextThemeWrapper(context, R.style.MyPopupMenu), title, message);
    }

    /**
     * Builds a non-cancellable alert with upgrade and cancel buttons; cancel has no listener and
     * only closes the alert.
     */
    private static void showAlertSelectDialog(final Context context, final String title, final String msg) {
        if(context == null) {
            return;
        }

        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    if(!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setCancelable(false);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // CLEAR_TOP removes activities above an existing purchase screen in
                            // its task, and NEW_TASK is added because the context may not be an
                            // Activity.
                            final Intent intent = new Intent(context, PurchaseWebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", title);
                            intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", "https://studio-store.example/store/studio");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            // Kills this app's own process right after requesting the purchase
                            // screen, so every static field in the app, including the ones in this
                            // class, is lost.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    alertDialog = builder.create();
                    if(!(context instanceof Activity)) {
                        int alertDialogType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        alertDialog.getWindow().setType(alertDialogType);
                    }
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alertDialog.show();
                }
                catch(Exception e) {
                    LogUtils.d(TAG, e.toString());
                    alertDialog = null;
                }
            }
        });
    }

    /**
     * Differs from showAlertSelectDialog only in the extra status flag set to true and in leaving
     * the process running after the upgrade tap.
     */
    private static void showAlertSelectDialog1(final Context context, final String title, final String msg) {
        if(context == null) {
            return;
        }
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    if(!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setCancelable(false);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final Intent intent = new Intent(context, PurchaseWebViewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_TITLE", title);
                            intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_URL", "https://studio-store.example/store/studio");
                            intent.putExtra("tv.streetgamer.intent.extra.EXTRA_VALUE_STATUS", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    alertDialog = builder.create();
                    if(!(context instanceof Activity)) {
                        int alertDialogType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        alertDialog.getWindow().setType(alertDialogType);
                    }

                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alertDialog.show();
                }
                catch(Exception e) {
                    LogUtils.d(TAG, e.toString());
                    alertDialog = null;
                }
            }
        });
    }

    /**
     * An informational alert with one confirm button that just closes it; unlike the select
     * dialogs it stays cancellable with the back key.
     */
    private static void showAlertDialog(Context context, final String title, final String msg) {
        if(context == null) {
            return;
        }
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    if(!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.confirm, null);
                    alertDialog = builder.create();
                    if(!(context instanceof Activity)) {
                        int alertDialogType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        alertDialog.getWindow().setType(alertDialogType);
                    }

                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    alertDialog.show();
                }
                catch(Exception e) {
                    LogUtils.d(TAG, e.toString());
                    alertDialog = null;
                }
            }
        });
    }
}
