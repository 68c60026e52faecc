/*
 * Declares the app server's endpoints as a Retrofit interface, which APIClient's clients turn into
 * Call objects. Most endpoints are form-encoded POSTs, and the HashMap from
 * APIClient.getCommonRequest, plus any call-specific entries, is sent as form fields. The Void
 * return types give the caller only the HTTP status. Typed return types are filled by the Gson
 * converter from the JSON body, while ResponseBody hands the raw body to the caller.
 */
package com.lanrivio.streamon.net;

import com.lanrivio.streamon.data.AlertBoxData;
import com.lanrivio.streamon.data.BroadCastPostWriteData;
import com.lanrivio.streamon.data.BroadCastTransitionData;
import com.lanrivio.streamon.data.IntroData;
import com.lanrivio.streamon.data.PEMData;
import com.lanrivio.streamon.data.SignInData;
import com.lanrivio.streamon.data.ToonationInfoData;
import com.lanrivio.streamon.data.TwitchServerData;
import com.lanrivio.streamon.data.TwitchStreamKeyData;
import com.lanrivio.streamon.data.UserData;
import com.lanrivio.streamon.data.UserYouTubeDescriptionData;
import com.lanrivio.streamon.data.WatchUserData;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * API 서버에 요청하는 코드들 모음
 */
public interface APIController {
    /**
     * The default base URL that APIClient.getClient() passes through serverUrl. Because each path
     * below starts with "/", Retrofit resolves it from the host root and drops any path part of
     * the base URL.
     */
    String URL = "https://api.service.example";

    String TEST_URL = "https://api.service.example";

    String SSL_URL = "https://ssl.service.example";


    /*****************
     * 로그인 / 로그아웃 관련
     *******************/
    // 통합로그인용 커스텀 토큰
    @FormUrlEncoded
    @POST("/api/user/custom_token")
    Call<ResponseBody> getCustomToken(@FieldMap HashMap<String, Object> params);

    // 파이어베이스에 등록해서 인증을 받은결과 로그인처리
    @FormUrlEncoded
    @POST("/sign/firebase_auth")
    Call<SignInData> postSignIn(@FieldMap HashMap<String, Object> params);

    // 로그아웃
    @FormUrlEncoded
    @POST("/api/user/logout")
    Call<Void> logOut(@FieldMap HashMap<String, Object> params);

    //인트로 정보
    @FormUrlEncoded
    @POST("/api/intro")
    Call<IntroData> getIntroInfo(@FieldMap HashMap<String, Object> params);

    // 현재 트위치에 로그인되어있는 유저정보
    @FormUrlEncoded
    @POST("/api/user/get_twitch_info")
    Call<ResponseBody> getTwitchChannelInfo(@FieldMap HashMap<String, Object> params);

    // 액정끄기 이미지 초기화
    @FormUrlEncoded
    @POST("/api/user/stop_pic_reset")
    Call<Void> updateResetEditImage(@FieldMap HashMap<String, Object> params);

    /**
     * Fetches the user's YouTube description, parsed into UserYouTubeDescriptionData.
     */
    @FormUrlEncoded
    @POST("/api/user/yt_description")
    Call<UserYouTubeDescriptionData> getUserYouTubeDescription(@FieldMap HashMap<String, Object> params);

    // 유저 정보
    @FormUrlEncoded
    @POST("/api/user/info")
    Call<UserData> getUserInfo(@FieldMap HashMap<String, Object> params);

    // 디버깅로그 전송
    @FormUrlEncoded
    @POST("/api/dev_logs/send")
    Call<Void> sendLog(@FieldMap HashMap<String, Object> params);

    // 방송종료 트리거
    @FormUrlEncoded
    @POST("/api/post/end_send")
    Call<Void> postBroadCastEndTrigger(@FieldMap HashMap<String, Object> params);

    /**
     * Asks the server to generate a thumbnail; only the HTTP status comes back.
     */
    @FormUrlEncoded
    @POST("/api/r/make_thum")
    Call<Void> postThumnailGenTrigger(@FieldMap HashMap<String, Object> params);

    /**
     * A keep-alive ping for the broadcast, with no response body.
     */
    @FormUrlEncoded
    @POST("/api/r/broad_keepalive")
    Call<Void> postBroadCastKeepAlive(@FieldMap HashMap<String, Object> params);

    /*****************
     * 방송관련
     *******************/

    //인증서정보
    @FormUrlEncoded
    @POST("/api/studio_pem")
    Call<PEMData> getPEM(@FieldMap HashMap<String, Object> params);

    // 방송전환
    @FormUrlEncoded
    @POST("/api/live/transit_live")
    Call<BroadCastTransitionData> postBroadCastTransition(@FieldMap HashMap<String, Object> params);

    //방송 글 작성
    @FormUrlEncoded
    @POST("/api/post/write")
    Call<BroadCastPostWriteData> postBroadCastPostWrite(@FieldMap HashMap<String, Object> params);

    //리워드 포인트 정보
    @FormUrlEncoded
    @POST("/api/candy/info")
    Call<ResponseBody> getRewardPointInfo(@FieldMap HashMap<String, Object> params);

    /*****************
     * 트위치 정보
     *******************/
    //트위치 RTMP서버정보
    @FormUrlEncoded
    @POST("/api/twitch_rtmp")
    Call<TwitchServerData> getTwitchServerList(@FieldMap HashMap<String, Object> params);

    //내 트위치 스트림키
    @FormUrlEncoded
    @POST("/twitch/get_stream_key")
    Call<TwitchStreamKeyData> getTwitchKey(@FieldMap HashMap<String, Object> params);

    //내 트위치 스트림키 설정
    @FormUrlEncoded
    @POST("/twitch/set_stream_key")
    Call<Void> setTwitchKey(@FieldMap HashMap<String, Object> params);

    /**
     * Fetches the alert widget info as AlertBoxData.
     */
    @FormUrlEncoded
    @POST("/api/widgets/info")
    Call<AlertBoxData> getAlertBoxUrl(@FieldMap HashMap<String, Object> params);


    /**
     * The type argument fills the {type} path segment, so "alert" posts to /api/widgets/set/alert.
     * Retrofit URL-encodes the value.
     */
    @FormUrlEncoded
    @POST("/api/widgets/set/{type}")
    Call<Void> setAlertBoxUrl(@Path("type")String type, @FieldMap HashMap<String, Object> params);


    /**
     * Posts the screen-off image data; only the status comes back.
     */
    @FormUrlEncoded
    @POST("/api/user/stop_pic")
    Call<Void> postEditImage(@FieldMap HashMap<String, Object> params);


    /**
     * A plain GET that carries only the token in the path and sends no common form fields. Called
     * through a client built for another host, the absolute path attaches to that host's root.
     */
    @GET("/api/fetch/streamingapp/{token}")
    Call<ToonationInfoData> getToonationInfo(@Path("token")String token);

    /**
     * Posts the form fields and reads the viewer count into WatchUserData.
     */
    @FormUrlEncoded
    @POST("/api/post/post_yt_user")
    Call<WatchUserData> getWatchUserCount(@FieldMap HashMap<String, Object> params);

    /**
     * Posts a store purchase. Success or failure is known only from the HTTP status.
     */
    @FormUrlEncoded
    @POST("/api/store/pay_studio")
    Call<Void> postItemBuy(@FieldMap HashMap<String, Object> params);
}
