/*
 * Holds one broadcast destination as public string fields that start empty and are filled in after
 * construction. These cover the publish URL, an optional backup URL, ID, key, title, thumbnail and
 * description.
 */
package lab.ggoma.config;

public class GGomaBroadConfig {

    private static final String TAG = "GGOMA_TAG";

    public String mBroadPublishURL = "";
    public String mBroadPublishBackupURL = "";
    public String mBroadBroadID = "";
    public String mBroadBroadKey = "";
    public String mBroadTitle = "";
    public String mBroadThumbURL = "";
    public String mBroadDesc = "";

    public GGomaBroadConfig(){
    }

    @Override
    public String toString() {
        // Prints every field, including mBroadBroadKey, as labelled segments separated by "|".
        return "GGomaBroadConfig : aurl:" + mBroadPublishURL + "|burl:" + mBroadPublishBackupURL +"|id:" + mBroadBroadID + "|key:" + mBroadBroadKey + "|title:" + mBroadTitle + "|thumb:" + mBroadThumbURL + "|desc:" + mBroadDesc;
    }
}
