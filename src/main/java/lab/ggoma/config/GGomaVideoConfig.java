/*
 * Holds video encoder settings as public mutable fields. The constructor sets everything except
 * mOrientation, which stays 0.
 */
package lab.ggoma.config;

public class GGomaVideoConfig {

    private static final String TAG = "GGOMA_TAG";

    public int mWidth = 0;
    public int mHeight = 0;
    public int mBitRate = 0;
    public int mOrientation = 0;
    public int mFrameRate = 0;
    public int mIframInterval = 0;

    /**
     * The argument order is frame rate, then I-frame interval, then bit rate, which differs from
     * the field order.
     */
    public GGomaVideoConfig(int width, int height, int frameRate, int iframInterval ,int bitRate){

        this.mWidth = width;
        this.mHeight = height;

        this.mBitRate = bitRate;
        this.mFrameRate = frameRate;
        this.mIframInterval = iframInterval;
    }

    /**
     * Exchanges the dimensions, so 1280x720 becomes 720x1280.
     */
    public void swapVideoWidthHeight() {
        int temp = mWidth;
        mWidth = mHeight;
        mHeight = temp;
    }

    public void setVideoWidthHeight(int width, int height){
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        // Leaves out frame rate, I-frame interval and orientation.
        return "Video : " + mWidth + "x" + mHeight + " @ " + mBitRate + " bps ";
    }

}
