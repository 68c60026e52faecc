package lab.ggoma.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lab.ggoma.config.GGomaAudioConfig;
import lab.ggoma.config.GGomaConfig;
import lab.ggoma.config.GGomaVideoConfig;

/**
 * Records a short file the way GGomaScreenRecord does: the microphone core and a video encoder
 * core feeding one GGomaStreamMuxerCore. Robolectric's MediaCodec copies input to output, its
 * MediaMuxer writes the samples to the file as they are, and its AudioRecord reads from the
 * source set here.
 */
@RunWith(RobolectricTestRunner.class)
public class GGomaRecordCoresTest {
    private static final byte MIC_BYTE = 0x5A;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneAndVideoRecordIntoOneFileThatIsClosedWhenBothTracksEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // A microphone delivers in real time; 5 ms per read keeps the loop from spinning.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, MIC_BYTE);
                return sizeInBytes;
            }
        });

        File output = new File(folder.getRoot(), "record.mp4");
        GGomaStreamMuxerCore muxer = GGomaStreamMuxerCore.create(output.getPath(), GGomaMuxer.FORMAT.MPEG4, true);
        assertTrue(muxer.getIsInit());
        CountDownLatch completed = new CountDownLatch(1);
        muxer.setInterface(completed::countDown);

        GGomaConfig config = new GGomaConfig(true, new GGomaVideoConfig(64, 64, 30, 1, 200000), new GGomaAudioConfig(1, 44100, 256, 64000));
        GGomaMicrophoneEncoderCore microphone = new GGomaMicrophoneEncoderCore();
        assertTrue(microphone.createMicRecord(config.getAudioConfig()));
        assertTrue(microphone.init(config, context, false));
        microphone.setMuxer(muxer);

        // The video core as GGomaDisplayEncoderCore sets it up; this test plays the screen.
        GGomaVideoEncoderCore video = new GGomaVideoEncoderCore();
        video.setLiveMode(false);
        assertTrue(video.init(64, 64, 200000, "TestVideo"));
        video.startEncoder();
        video.mMuxer = muxer;
        video.drainEncoder(false);

        microphone.startProcessing();
        long deadline = System.currentTimeMillis() + 5000;
        while (!muxer.isStarted() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("muxer waits for both tracks", muxer.isStarted());

        byte[][] frames = {
                "video frame 0 (key)".getBytes(StandardCharsets.US_ASCII),
                "video frame 1".getBytes(StandardCharsets.US_ASCII),
                "video frame 2".getBytes(StandardCharsets.US_ASCII),
        };
        MediaCodec codec = video.getMediaCodec();
        for (int i = 0; i < frames.length; i++) {
            queue(codec, frames[i], i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            video.drainEncoder(false);
            Thread.sleep(30);
        }

        microphone.stopProcessing();
        queue(codec, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        video.drainEncoder(true);
        video.release();

        assertTrue("muxer stops once both tracks have ended", completed.await(5, TimeUnit.SECONDS));

        byte[] recorded = Files.readAllBytes(output.toPath());
        int at = -1;
        for (byte[] frame : frames) {
            int next = indexOf(recorded, frame);
            assertTrue("video frames are written in order", next > at);
            at = next;
        }
        // Microphone samples follow the first key frame; nothing is written before it.
        assertEquals(0, indexOf(recorded, frames[0]));
        byte[] micRun = new byte[64];
        Arrays.fill(micRun, MIC_BYTE);
        assertTrue("microphone samples are written", indexOf(recorded, micRun) > 0);
    }

    public static void queue(MediaCodec codec, byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(100000);
        assertTrue(index >= 0);
        ByteBuffer input = codec.getInputBuffer(index);
        input.put(data);
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    public static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
