package lab.ggoma.external.youtube;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Uploads one local video file to YouTube with fixed metadata. The result is the inserted Video,
 * or null on any caught failure. Callbacks go through IYouTubeUpLoad.
 */
public class YouTubeUpLoad extends AsyncTask<Void, Integer, Video> {
    private static final String TAG = "GGOMA_TAG";

    // 비디오 카테고리 아이디 값
    private final String YOUTUBE_GAME_CATEGORY__ID = "20";
    /**
     * This is appended after a blank line to every description sent.
     */
    private final String STREETGAMER_URL_INFO = "StreetGamer : http://stream-portal.example";

    private Context mContext;
    private IYouTubeUpLoad mYoutubeAsyncUpLoadInterface = null;
    final YouTube mYoutube;

    private String mFilePath = "";
    private String mVideoTitle = "";
    private String mVideoExplain = "";
    private List<String> mTags = null;
    /**
     * Only the catch-all branch in upload sets this. doInBackground reads it to decide whether to
     * pause, and it is reset at the start of each run.
     */
    private String mThrowableMessage = "";


    public YouTubeUpLoad(Context context, YouTube youtube, String videoTitle, String videoExplain, String filePath, List<String> tags, IYouTubeUpLoad youtubeAsyncUpLoadInterface) {
        this.mYoutube = youtube;
        this.mFilePath = filePath;
        this.mVideoTitle = videoTitle;
        this.mVideoExplain = videoExplain;
        this.mTags = tags;
        this.mContext = context;
        this.mYoutubeAsyncUpLoadInterface = youtubeAsyncUpLoadInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Calendar now = Calendar.getInstance();
        // This runs on the UI thread before doInBackground. Title and explanation must be
        // non-null, because isEmpty on null throws. Empty values become the prefix plus the
        // current date.
        if(mVideoTitle.isEmpty()) {
            mVideoTitle = "StreetGamer " +now.getTime();
        }
        if(mVideoExplain.isEmpty()) {
            mVideoExplain = "StreetGamer " + " " + now.getTime();
        }
    }

    @Override
    protected final Video doInBackground(Void... params) {
        // This fires on the background thread, not the UI thread, so listeners must not touch
        // views directly.
        if (mYoutubeAsyncUpLoadInterface != null) {
            mYoutubeAsyncUpLoadInterface.onStartYoutubeUpload();
        }

        Video result = null;
        mThrowableMessage = "";

        try {
            result = upload(mFilePath);
        } catch (IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
        }

        // 에러가 발생했다. 잠간 sleep 한다
        if (result == null && "unexpected end of stream".equals(mThrowableMessage) ) {
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Video returnedVideo) {
        super.onPostExecute(returnedVideo);

        // Every caught failure, including auth errors, ends here as a bare onFailureYoutubeUpload
        // with no cause.
        if (returnedVideo != null) {
            if (mYoutubeAsyncUpLoadInterface != null) {
                mYoutubeAsyncUpLoadInterface.onSuccessYoutubeUpload(returnedVideo);
            }
        } else {
            if (mYoutubeAsyncUpLoadInterface != null) {
                mYoutubeAsyncUpLoadInterface.onFailureYoutubeUpload();
            }
        }
    }

    /**
     * Exceptions from building or executing the request are caught and give null. Only an
     * IOException from closing the stream in finally can escape.
     */
    private Video upload(String filePath) throws IOException {
        Video returnedVideo = null;
        InputStreamContent mediaContent = null;

        try {
            File videoFile = new File(filePath);

            Video videoObjectDefiningMetadata = new Video();

            // Set the video to be publicly visible. This is the default
            // setting. Other supporting settings are "unlisted" and "private."
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus("public");

            // 해당 설정값을 가져온다
            if(TrayPreferenceUtils.getBoolean(mContext, mContext.getString(R.string.key_pref_settings_youtube_is_only_showing_stgamer)) ) {
                status.setPrivacyStatus("unlisted"); // 일부 공개
            }
            videoObjectDefiningMetadata.setStatus(status);
            // We set a majority of the metadata with the VideoSnippet object.
            VideoSnippet snippet = new VideoSnippet();

            snippet.setTitle(mVideoTitle);
            snippet.setCategoryId(YOUTUBE_GAME_CATEGORY__ID);

            // A title-less explanation "abc" is sent as "abc", a blank line, then
            // STREETGAMER_URL_INFO.
            String updatedDescription = mVideoExplain + "\n\n" + STREETGAMER_URL_INFO;

            snippet.setDescription(updatedDescription);


            List<String> tags = new ArrayList<>();
            // The fixed tag always comes first. Caller tags are appended in order, and duplicates
            // are kept.
            tags.add("StreetGamer");
            // 받은 태그를 저장하자
            if(mTags !=null && mTags.size() > 0) {
                for (String tag: mTags) {
                    tags.add(tag);
                }
            }
            snippet.setTags(tags);

            videoObjectDefiningMetadata.setSnippet(snippet);

            // mediaContent 에 InputStream 을 넣어준다
            mediaContent = new InputStreamContent("video/*",
                    new BufferedInputStream(new FileInputStream(videoFile)));
            // uploader.getProgress() in the listener needs a known content length. A missing file
            // fails earlier, in FileInputStream, and is caught by the Throwable branch.
            mediaContent.setLength(videoFile.length());
            LogUtils.d(TAG, "videoFile.length() = " + videoFile.length());

            // Insert the video. The command sends three arguments. The first
            // specifies which information the API request is setting and which
            // information the API response should return. The second argument
            // is the video resource that contains metadata about the new video.
            // The third argument is the actual video content.
            YouTube.Videos.Insert videoInsert = mYoutube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

            // Set the upload type and add an event listener.
            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

            // Indicate whether direct media upload is enabled. A value of
            // "True" indicates that direct media upload is enabled and that
            // the entire media content will be uploaded in a single request.
            // A value of "False," which is the default, indicates that the
            // request will use the resumable media upload protocol, which
            // supports the ability to resume an upload operation after a
            // network interruption or other transmission failure, saving
            // time and bandwidth in the event of network failures.
            uploader.setDirectUploadEnabled(false);

            // 진행률 콜백
            MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                // This runs on the background thread. Progress 0..1 is scaled and truncated, so
                // 0.456 gives 45. 0 is sent at initiation and 100 at completion.
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            LogUtils.d(TAG, "Initiation Started");
                            break;
                        case INITIATION_COMPLETE:
                            LogUtils.d(TAG, "Initiation Completed");
                            if (mYoutubeAsyncUpLoadInterface != null) {
                                mYoutubeAsyncUpLoadInterface.onProgressYoutubeUpload(0);
                            }
                            break;
                        case MEDIA_IN_PROGRESS:
                            LogUtils.d(TAG, "Upload percentage: " + uploader.getProgress()); // 0 ~ 1

                            if (mYoutubeAsyncUpLoadInterface != null) {
                                mYoutubeAsyncUpLoadInterface.onProgressYoutubeUpload((int)(uploader.getProgress() * 100));
                            }
                            break;
                        case MEDIA_COMPLETE:
                            LogUtils.d(TAG, "Upload Completed!");
                            if (mYoutubeAsyncUpLoadInterface != null) {
                                mYoutubeAsyncUpLoadInterface.onProgressYoutubeUpload(100);
                            }
                            break;
                        case NOT_STARTED:
                            LogUtils.d(TAG, "Upload Not Started!");
                            break;
                    }
                }
            };
            uploader.setProgressListener(progressListener);

            // Call the API and upload the video.
            returnedVideo = videoInsert.execute();
        } catch (GooglePlayServicesAvailabilityIOException gpae) {
            LogUtils.d(TAG, "GooglePlayServicesAvailabilityIOException IN");
        } catch (UserRecoverableAuthIOException e) {
            // 권한 관련 오류시 나타난다
            LogUtils.d(TAG, "UserRecoverableAuthIOException IN");
            // The recovery intent goes to a local receiver to act on. This upload still returns
            // null.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent("com.lanrivio.streamon.RequestAuth")
                            .putExtra("com.lanrivio.streamon.RequestAuth.param", e.getIntent())
            );
        } catch (GoogleAuthIOException e) {
            LogUtils.d(TAG, "GoogleAuthIOException : " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            LogUtils.d(TAG, "Throwable: " + t);
            // getMessage may be null, and then the pause check in doInBackground is false.
            mThrowableMessage = t.getMessage();
        } finally {
            // The file stream is closed on every path, success or failure.
            if(mediaContent != null) {
                if (mediaContent.getInputStream() != null) {
                    mediaContent.getInputStream().close();
                }
            }
        }

        return returnedVideo;
    }

    /**
     * onStart and onProgress are called on the background thread. Success and failure are called
     * on the UI thread.
     */
    public interface IYouTubeUpLoad {
        void onStartYoutubeUpload();
        void onTranscodeProcessing(int percent);
        void onProgressYoutubeUpload(int percent);
        void onSuccessYoutubeUpload(Video video);
        void onFailureYoutubeUpload();
    }
}
