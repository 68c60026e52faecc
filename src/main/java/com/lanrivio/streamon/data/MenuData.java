/*
 * Describes one menu entry (icon resource, title, subtitle, checked flag and an ACTION code) for
 * other code to show and act on. The three constructors leave different starting states. The empty
 * one leaves iconRes at -1 and action at 0, and the three-argument one also leaves action at 0
 * with isCheck false. Only the five-argument form sets every field.
 */
package com.lanrivio.streamon.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MenuData {

    private String title = "";
    private String subTitle = "";
    private int iconRes  = -1;
    /**
     * Without an initializer this is 0, which is not among the ACTION values.
     */
    private @ACTION int action;
    private boolean isCheck = false;

    public MenuData() {}

    public MenuData(int iconRes, String title, String subTitle) {
        this.iconRes = iconRes;
        this.title = title;
        this.subTitle = subTitle;
    }

    public MenuData(int iconRes, String title, String subTitle, boolean isCheck, @ACTION int action) {
        this.iconRes = iconRes;
        this.title = title;
        this.subTitle = subTitle;
        this.isCheck = isCheck;
        this.action = action;
    }

    public void setIconRes(int iconRes) { this.iconRes = iconRes; }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getIconRes() { return iconRes; }
    public String getTitle() {
        return title;
    }
    public String getSubTitle() {
        return subTitle;
    }

    public @ACTION int getAction() { return action; }

    public void setAction(@ACTION int action) {
        this.action = action;
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Named setIsCheck while the getter is isCheck, so code that expects setCheck by bean naming
     * will not find it.
     */
    public void setIsCheck(boolean check) {
        this.isCheck = check;
    }

    /**
     * Int codes 1 to 13 kept only in source. Since 0 is not used, getAction returning 0 shows that
     * no constructor or setter assigned a code, unless 0 was passed explicitly.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACTION {
        int LIVE       = 1;
        int RECORD     = 2;
        int OVERLAY    = 3;
        int CHAT_MSG   = 4;
        int SHARE      = 5;
        int MUTE       = 6;
        int PAUSE      = 7;
        int SETTING    = 8;
        int STATE      = 9;
        int CHAT       = 10;
        int SCREEN     = 11;
        int TOONATION  = 12;
        int BACKTOGAMER = 13;
    }
}
