/*
 * Holds audio encoding parameters as public mutable fields, all set by the constructor. toString
 * gives a one-line log summary.
 */
package lab.ggoma.config;

public class GGomaAudioConfig {

    private static final String TAG = "GGOMA_TAG";

    public int mNumChannels = 0;
    public int mSampleRate = 0;
    public int mSamplePerFrame = 0;
    public int mBitrate = 0;

    public GGomaAudioConfig(int mNumChannels, int mSampleRate, int mSamplePerFrame, int mBitrate){

        this.mNumChannels = mNumChannels;
        this.mSampleRate = mSampleRate;
        this.mSamplePerFrame = mSamplePerFrame;
        this.mBitrate = mBitrate;
    }

    @Override
    public String toString() {
        // The summary leaves out mSamplePerFrame.
        return "Audio : " + mNumChannels
                + " channels totaling "
                + mBitrate + " bps @ "
                + mSampleRate + " Hz ";
    }
}
