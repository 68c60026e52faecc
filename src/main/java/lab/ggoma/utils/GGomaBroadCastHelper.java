/*
 * Static helpers that show a default alert dialog with an empty title and a resource string, plus
 * three lookups keyed by broadcast error code. The lookups return a message, a guide URL and a
 * single-button flag. For codes they do not list, they return "", "" and false. Because each
 * lookup lists its own codes, a new error code has to be added separately to each lookup that
 * should know about it.
 */
package lab.ggoma.utils;

import android.content.Context;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.UIUtils;

public class GGomaBroadCastHelper {

    public static void broadCastNetWorkChangedEvent(Context context)
    {
        // A dialog appears only off Wi-Fi; on Wi-Fi this returns without showing anything.
        if(!GGomaMediaServiceUtil.isNetworkWIFIMode(context))
        {
            UIUtils.showAlertDialogDefault(context, "", context.getString(R.string.msg_live_network_changed_noti_nonwifi));
        }
    }

    public static void broadCastForground(Context context)
    {
        UIUtils.showAlertDialogDefault(context, "", context.getString(R.string.toast_message_broadcast_forground));
    }

    public static void broadCastOrientationInvaild(Context context)
    {
        UIUtils.showAlertDialogDefault(context, "", context.getString(R.string.msg_live_orientation_changed_noti_default));
    }

    public static void broadCastMicAlreadyInUse(Context context)
    {
        UIUtils.showAlertDialogDefault(context, "", context.getString(R.string.toast_message_broadcast_mic_already_in_use));
    }

    /**
     * type is a string resource id passed straight to getString, not a category; the network
     * warning below works the same way.
     */
    public static void broadCastBattaryWanning(Context context , int type)
    {
        UIUtils.showAlertDialogDefault(context, "", context.getString(type));
    }

    public static void broadCastNetworkWanning(Context context , int type)
    {
        UIUtils.showAlertDialogDefault(context, "", context.getString(type));
    }

    /**
     * Several codes share one text: for example, 3201 through 3204 and 3206 all give the network
     * error message, while 3205 is not listed and returns "".
     */
    public static String getBroadCastAccientMessage(Context context , int error)
    {
        String msg = "";

        switch (error)
        {
            case 3209:
                msg = context.getString(R.string.msg_error_live_setting);
                break;
            case 3208:
                msg = context.getString(R.string.msg_error_live_permission);
                break;
            case 3207:
                msg = context.getString(R.string.msg_error_live_title);
                break;
            case 3206:
            case 3201:
            case 3202:
            case 3203:
            case 3204:
                msg = context.getString(R.string.toast_message_broadcast_network_error);
                break;
            case 3210:
                msg = context.getString(R.string.msg_error_live_time);
                break;

            case 3211:
                msg = context.getString(R.string.msg_error_live_embed_setting);
                break;

            case 3212:
                msg = context.getString(R.string.msg_error_live_count);
                break;

            default:
                break;
        }

        return msg;
    }

    /**
     * Only 3208 and 3209 have a guide page; every other code, including 3211, returns "".
     */
    public static String getBroadCastAccientGuideURL(int error)
    {
        String url = "";
        switch(error)
        {
            case 3209:
                url =  "https://www.youtube.com/features";
                break;
            case 3208:
                url =  "https://support.google.com/youtube/answer/2853834";
                break;
            default:
                break;
        }

        return url;
    }

    /**
     * True only for 3208, 3209 and 3211; every other code, including the network codes, gives
     * false.
     */
    public static boolean isBroadCastAccientSingBtn(int error)
    {
        boolean res = false;

        switch (error)
        {
            case 3211:
            case 3209:
            case 3208:
                res = true;
                break;
            default:
                break;
        }

        return res;
    }


}
