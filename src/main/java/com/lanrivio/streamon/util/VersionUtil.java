/*
 * Translates an integer version code into a display label. The nested VERSION_CODES class holds
 * the numeric codes 1 through 26, VERSION_NAMES holds the matching labels, and getVersionName
 * joins the two with a switch that has one case per code. Nothing is cached or shared, so every
 * call is a plain lookup, and codes outside the listed set yield an empty string.
 */
package com.lanrivio.streamon.util;

/**
 * Holds only static members and no instance state, so callers use it without creating an object.
 */
public class VersionUtil {

    /**
     * Each value here is used as a case label in getVersionName, so it must stay a compile-time
     * constant; giving two constants the same value would stop the switch from compiling because
     * of duplicate case labels.
     */
    public static class VERSION_CODES {
        public static final int BASE = 1;
        public static final int BASE_1_1 = 2;
        public static final int CUPCAKE = 3;
        public static final int DONUT = 4;
        public static final int ECLAIR = 5;
        public static final int ECLAIR_0_1 = 6;
        public static final int ECLAIR_MR1 = 7;
        public static final int FROYO = 8;
        public static final int GINGERBREAD = 9;
        public static final int GINGERBREAD_MR1 = 10;
        public static final int HONEYCOMB = 11;
        public static final int HONEYCOMB_MR1 = 12;
        public static final int HONEYCOMB_MR2 = 13;
        public static final int ICE_CREAM_SANDWICH = 14;
        public static final int ICE_CREAM_SANDWICH_MR1 = 15;
        public static final int JELLY_BEAN = 16;
        public static final int JELLY_BEAN_MR1 = 17;
        public static final int JELLY_BEAN_MR2 = 18;
        public static final int KITKAT = 19;
        public static final int KITKAT_WATCH = 20;
        public static final int LOLLIPOP = 21;
        public static final int LOLLIPOP_MR1 = 22;
        public static final int MARSHMALLOW = 23;
        public static final int NOUGAT = 24;
        public static final int NOUGAT_1 = 25;
        public static final int OREO = 26;
    }

    /**
     * Labels returned by getVersionName, paired with VERSION_CODES by matching field name. The
     * first thirteen are the bare name, while those from ICE_CREAM_SANDWICH on put a version
     * number or range in front of the name, mostly separated by a vertical bar.
     */
    public static class VERSION_NAMES {
        public static final String BASE = "BASE";
        public static final String BASE_1_1 = "BASE_1_1";
        public static final String CUPCAKE = "CUPCAKE";
        public static final String DONUT = "DONUT";
        public static final String ECLAIR = "ECLAIR";
        public static final String ECLAIR_0_1 = "ECLAIR_0_1";
        public static final String ECLAIR_MR1 = "ECLAIR_MR1";
        public static final String FROYO = "FROYO";
        public static final String GINGERBREAD = "GINGERBREAD";
        public static final String GINGERBREAD_MR1 = "GINGERBREAD_MR1";
        public static final String HONEYCOMB = "HONEYCOMB";
        public static final String HONEYCOMB_MR1 = "HONEYCOMB_MR1";
        public static final String HONEYCOMB_MR2 = "HONEYCOMB_MR2";
        public static final String ICE_CREAM_SANDWICH = "4.0-4.0.2 ICE_CREAM_SANDWICH";
        public static final String ICE_CREAM_SANDWICH_MR1 = "4.0.3-4.0.4 | ICE_CREAM_SANDWICH_MR1";
        public static final String JELLY_BEAN = "4.1 | JELLY_BEAN";
        public static final String JELLY_BEAN_MR1 = "4.2 | JELLY_BEAN_MR1";
        public static final String JELLY_BEAN_MR2 = "4.3 | JELLY_BEAN_MR2";
        public static final String KITKAT = "4.4–4.4.4 | KITKAT";
        public static final String KITKAT_WATCH = "4.4W–4.4W.2 | KITKAT_WATCH";
        public static final String LOLLIPOP = "5.0 | LOLLIPOP";
        public static final String LOLLIPOP_MR1 = "5.1 | LOLLIPOP_MR1";
        public static final String MARSHMALLOW = "6.0 | MARSHMALLOW";
        public static final String NOUGAT = "7.0 | NOUGAT";
        public static final String NOUGAT_1 = "7.1 | NOUGAT";
        public static final String OREO = "8.0 | OREO";
    }

    /**
     * Returns the label for a code by matching it against each VERSION_CODES constant; for example
     * 23 gives "6.0 | MARSHMALLOW" and 1 gives "BASE". Any other value, such as 0, 27 or a
     * negative number, matches no case and leaves the empty default, so the result is never null.
     */
    public static String getVersionName(int version) {
        // Starts empty so an unmatched code falls through the switch and is returned as this value
        // unchanged.
        String versionName = "";
        // There is no default branch: adding a new code means adding both constants and a matching
        // case here, or the new code will map to the empty string.
        switch (version){
            case VERSION_CODES.BASE:
                versionName = VERSION_NAMES.BASE;
                break;
            case VERSION_CODES.BASE_1_1:
                versionName = VERSION_NAMES.BASE_1_1;
                break;
            case VERSION_CODES.CUPCAKE:
                versionName = VERSION_NAMES.CUPCAKE;
                break;
            case VERSION_CODES.DONUT:
                versionName = VERSION_NAMES.DONUT;
                break;
            case VERSION_CODES.ECLAIR:
                versionName = VERSION_NAMES.ECLAIR;
                break;
            case VERSION_CODES.ECLAIR_0_1:
                versionName = VERSION_NAMES.ECLAIR_0_1;
                break;
            case VERSION_CODES.ECLAIR_MR1:
                versionName = VERSION_NAMES.ECLAIR_MR1;
                break;
            case VERSION_CODES.FROYO:
                versionName = VERSION_NAMES.FROYO;
                break;
            case VERSION_CODES.GINGERBREAD:
                versionName = VERSION_NAMES.GINGERBREAD;
                break;
            case VERSION_CODES.GINGERBREAD_MR1:
                versionName = VERSION_NAMES.GINGERBREAD_MR1;
                break;
            case VERSION_CODES.HONEYCOMB:
                versionName = VERSION_NAMES.HONEYCOMB;
                break;
            case VERSION_CODES.HONEYCOMB_MR1:
                versionName = VERSION_NAMES.HONEYCOMB_MR1;
                break;
            case VERSION_CODES.HONEYCOMB_MR2:
                versionName = VERSION_NAMES.HONEYCOMB_MR2;
                break;
            case VERSION_CODES.ICE_CREAM_SANDWICH:
                versionName = VERSION_NAMES.ICE_CREAM_SANDWICH;
                break;
            case VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                versionName = VERSION_NAMES.ICE_CREAM_SANDWICH_MR1;
                break;
            case VERSION_CODES.JELLY_BEAN:
                versionName = VERSION_NAMES.JELLY_BEAN;
                break;
            case VERSION_CODES.JELLY_BEAN_MR1:
                versionName = VERSION_NAMES.JELLY_BEAN_MR1;
                break;
            case VERSION_CODES.JELLY_BEAN_MR2:
                versionName = VERSION_NAMES.JELLY_BEAN_MR2;
                break;
            case VERSION_CODES.KITKAT:
                versionName = VERSION_NAMES.KITKAT;
                break;
            case VERSION_CODES.KITKAT_WATCH:
                versionName = VERSION_NAMES.KITKAT_WATCH;
                break;
            case VERSION_CODES.LOLLIPOP:
                versionName = VERSION_NAMES.LOLLIPOP;
                break;
            case VERSION_CODES.LOLLIPOP_MR1:
                versionName = VERSION_NAMES.LOLLIPOP_MR1;
                break;
            case VERSION_CODES.MARSHMALLOW:
                versionName = VERSION_NAMES.MARSHMALLOW;
                break;

            // Codes 24 and 25 are separate cases with labels "7.0 | NOUGAT" and "7.1 | NOUGAT", so
            // the two stay distinguishable only by their version prefix.
            case VERSION_CODES.NOUGAT:
                versionName = VERSION_NAMES.NOUGAT;
                break;
            case VERSION_CODES.NOUGAT_1:
                versionName = VERSION_NAMES.NOUGAT_1;
                break;
            case VERSION_CODES.OREO:
                versionName = VERSION_NAMES.OREO;
                break;
        }
        // Every case ends with break, so exactly one assignment happens for a matched code before
        // this return.
        return versionName;
    }
}
