package lab.ggoma.core;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lanrivio.streamon.util.LogUtils;

/**
 * Audio 인코딩 처리를 담당하는 클레스.
 *
 */
public class GGomaAudioEncoderCore extends GGomaEncoderCore {
	// Log cat Tag
	private static final String TAG = "GGOMA_TAG_Audio_" + GGomaAudioEncoderCore.class.getSimpleName();
	// 사용하는 Mine Type
	private static final String MIME_TYPE = "audio/mp4a-latm";
	// Audio SamplePerFrame
	public int mSamplePerFrame;
	// Audio SampleRate
	public int mSampleRate;
	// 채널 설정 값
	public int mChannelConfig;

	/**
	 * 생성자
	 */
	public GGomaAudioEncoderCore() {

	}

	/**
	 * Audio PCM goes into the codec through its input buffers, so no input Surface is asked for.
	 */
	@Override
	protected boolean isSurfaceInputEncoder() {
		return false;
	}

	/**
	 * Audio 인코더 init.
	 *
	 * @param channelCount    audio 채널
	 * @param audioBitrate    bit rate
	 * @param audioSampleRate audio SampleRate
	 * @param samplePerFrame  audio samplePerFrame
	 * @param identityTag     Encoder 구분 Tag
	 * @return init 성공여부
	 */
	public boolean init(int channelCount, int audioBitrate, int audioSampleRate, int samplePerFrame, String identityTag) {
		try {
			// Only 1 or 2 channels are accepted. Any other count returns false before any field is
			// changed.
			if (channelCount == 1) {
				mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
			} else if (channelCount == 2) {
				mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
			} else {
				LogUtils.v(TAG, "Invalid channel count. Must be 1 or 2");
				return false;
			}
			mSampleRate = audioSampleRate;
			mSamplePerFrame = samplePerFrame;
			mBufferInfo = new MediaCodec.BufferInfo();
			mIdentityName = identityTag;

			// Audio 인코딩을 위한 MediaFormat 설정
			MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, mChannelConfig);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// Sample rate and channel count are written again here, so these values replace what
			// createAudioFormat stored.
			audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
			audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
			// MediaCodec reads this as a byte limit, so every input buffer queued must fit in
			// samplePerFrame bytes.
			audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mSamplePerFrame);

			// Mine Type으로 MediaCodec 생성
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			mEncoder.reset();
			mEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mEncoder.start();

		} catch (Exception e) {
			LogUtils.v(TAG, e.toString());
			return false;
		}
		// These are set only after the codec has started, so a failed init leaves both fields as
		// they were.
		mTrackIndex = -1;
		mIsCodecConfigInit = false;
		return true;
	}

	public MediaCodec getMediaCodec() {
		return mEncoder;
	}
}
