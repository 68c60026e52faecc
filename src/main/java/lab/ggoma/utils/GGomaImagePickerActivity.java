/*
 * A transient activity that launches the picture picker as soon as it is created, with request
 * code 3001, and hands the picked result on after a delay. It finishes on every path: when
 * launching fails, on a non-OK result, and after handling the pick.
 */
package lab.ggoma.utils;

import android.content.Intent;
import android.os.Bundle;

import com.lanrivio.streamon.activity.BaseActivity;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.Utils;

public class GGomaImagePickerActivity extends BaseActivity
{
    private final static String  TAG = "GGOMA_TAG";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // If launching the picker throws, the error is logged and the activity closes at once.
            Utils.startGetPic(this, 3001);
        }
        catch (Exception e) {
            LogUtils.v(TAG, e.toString());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick finishes without calling userPickPhoto.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        switch (requestCode) {
            case 3001:

                // After 1500 ms the base class handler passes a clone of the result intent to
                // userPickPhoto, and the activity finishes only after that call.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        userPickPhoto((Intent) data.clone());
                        finish();
                    }
                }, 1500);

                break;
            default:
                break;
        }
    }
}
