package com.lanrivio.streamon.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.StandInServers;
import com.lanrivio.streamon.StandInSession;
import com.lanrivio.streamon.activity.MainActivity;
import com.lanrivio.streamon.util.TrayPreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.lanrivio.streamon.record.aot.AotLivePopupView;

import lab.ggoma.core.GGomaScreenShareActivity;
import lab.ggoma.service.GGomaMediaService;

/** Jobs 12-15: going live from Home's live button against the stand-in servers and the RTMP ingest. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final String P = "tv.streamon.preference.";
    private final Application app = RuntimeEnvironment.getApplication();
    private GGomaMediaService service;
    private File record;

    /** Signs in, opens Home, taps live and gives the screen-capture consent; returns with the live menu open. */
    private JSONObject home(String service, String email, boolean paid) throws Exception {
        record = StandInServers.pointLiveAt(app);
        JSONObject user = StandInSession.signIn(app, service, email);
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(android.os.BatteryManager.class)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        this.service = Robolectric.buildService(GGomaMediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GGomaMediaService.class),
                this.service.onBind(new Intent(app, GGomaMediaService.class)));

        // A busy device: the main thread is held up a second right after the chat client asks for its connection.
        ShadowLog.stream = new java.io.PrintStream(java.io.OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    if (line.endsWith("connecting...")) Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.activity_main_live).performClick();
        // Once Home has stored the server's (unpaid) answer, a paid user is set here.
        String pem = P + "KEY_PEM" + user.getString("no");
        StandInSession.waitUntil(() -> !TrayPreferenceUtils.getBoolean(app, pem, true));
        TrayPreferenceUtils.setBoolean(app, pem, paid);
        Intent consent = shadowOf(app).getNextStartedActivity();
        while (consent != null && !GGomaScreenShareActivity.class.getName().equals(consent.getComponent().getClassName())) {
            consent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no screen capture consent asked", consent);
        Activity share = Aot.consentOver(main, consent);
        StandInSession.waitUntil(() -> true);
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), Activity.RESULT_OK, Aot.consentGranted());
        StandInSession.waitUntil(() -> menuRow(R.string.menu_record_live_start) != null);
        return user;
    }

    @After
    public void quietLog() {
        ShadowLog.stream = null;
    }

    /** From Home's live button through the live settings popup to on air on YouTube; returns the broadcast id. */
    private String onAirOnYouTube(String email) throws Exception {
        home("google", email, true);
        click(menuRow(R.string.menu_record_live_start));
        StandInSession.waitUntil(() -> find(AotLivePopupView.class, v -> true) != null);
        AotLivePopupView popup = find(AotLivePopupView.class, v -> true);
        popup.getInputTitle().setText("First live – Free");
        popup.getYoutubeLiveSwitch().performClick();
        StandInSession.waitUntil(() -> service.getCurrentConfig().mIsEnableYouTube);
        popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
        feedFrames();
        // On air: the ingest records the stream, the broadcast went live by itself, the post is written.
        StandInSession.waitUntil(10, () -> youtube(email, "liveBroadcasts?part=status&mine=true").contains("\"live\""));
        StandInSession.waitUntil(10, () -> service.getCurrentVideoData() != null);
        assertTrue(record.listFiles()[0].length() > 0);
        assertTrue(youtube(email, "liveBroadcasts?part=snippet&mine=true").contains("\"First live – Free\""));
        return service.getCurrentConfig().getBroadConfig("GGomaYoutubeCaster").mBroadBroadID;
    }

    /** Job 12. */
    @Test
    public void goesLiveOnYouTubeAndStops() throws Exception {
        String email = "yuna@example.com";
        onAirOnYouTube(email);

        // Stop from the floating menu: state, stop, confirm.
        stateMenu(R.string.label_live_stop);
        confirm();
        StandInSession.waitUntil(10, () -> youtube(email, "liveBroadcasts?part=status&mine=true").contains("\"complete\""));
        assertTrue(!service.getScreenCast().isRun());
    }

    /** Job 13: with Twitch connected and a stream key set, RTMP goes to the chosen Twitch server and a viewer's IRC line reaches the chat. */
    @Test
    public void goesLiveOnTwitchWithItsChat() throws Exception {
        connectTwitch(home("google", "hana@example.com", true), "hana_tv", "live_hana");
        try (java.net.Socket viewer = new java.net.Socket("127.0.0.1", Integer.getInteger("twitch.irc.port"))) {
            viewer.setSoTimeout(10_000);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(viewer.getInputStream()));
            java.io.Writer out = new java.io.OutputStreamWriter(viewer.getOutputStream());
            out.write("NICK justinfan7\r\nJOIN #hana_tv\r\n");
            out.flush();

            click(menuRow(R.string.menu_record_live_start));
            StandInSession.waitUntil(() -> find(AotLivePopupView.class, v -> true) != null);
            AotLivePopupView popup = find(AotLivePopupView.class, v -> true);
            popup.getInputTitle().setText("Twitch live");
            popup.getTwitchLiveSwitch().performClick();
            StandInSession.waitUntil(() -> service.getCurrentConfig().mEnableTwitchCast);
            popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
            feedFrames();
            // The caster goes on air after its 16 s wait; the post is written and the bot joins the channel.
            StandInSession.waitUntil(25, () -> service.getCurrentVideoData() != null);
            assertTrue(new File(record, "live_hana.flv").length() > 0);
            for (String line; !(line = in.readLine()).startsWith(":hana_tv!"); ) ;
            TextView[] counts = watchUserCounts();
            StandInSession.waitUntil(() -> "1".contentEquals(counts[1].getText()));
            StandInSession.waitUntil(10, () -> service.getChatServiceConnector().getChatStatusStore().getIsBJMode());
            out.write("PRIVMSG #hana_tv :hello from twitch\r\n");
            out.flush();
            StandInSession.waitUntil(10, () -> find(TextView.class, t -> t.getText().toString().contains("hello from twitch")) != null);
        }
    }

    /** Job 14: a YouTube chat message reaches the quick chat view. */
    @Test
    public void youTubeChatReachesTheQuickChat() throws Exception {
        String email = "mina@example.com";
        String id = onAirOnYouTube(email);
        // YouTube chat is relayed through the app's own chat room, so the message is sent once the room is joined.
        StandInSession.waitUntil(10, () -> service.getChatServiceConnector().getChatStatusStore().getIsBJMode());
        youtubePost(email, "liveChat/messages?part=snippet",
                "{\"snippet\":{\"liveChatId\":\"chat_" + id + "\",\"type\":\"textMessageEvent\",\"textMessageDetails\":{\"messageText\":\"hello from youtube\"}}}");
        StandInSession.waitUntil(10, () -> find(TextView.class, t -> t.getText().toString().contains("hello from youtube")) != null);

        // The battery down to 4 %: the live ends half a minute later.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 4));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        StandInSession.waitUntil(10, () -> youtube(email, "liveBroadcasts?part=status&mine=true").contains("\"complete\""));
    }

    /** Job 14: a viewer in the app's own chat room: a message is spoken, a gift reaches the event view and the full chat list. */
    @Test
    public void ownChatMessageAndGiftReachTheChat() throws Exception {
        TrayPreferenceUtils.setBoolean(app, P + "KEY_LIVE_CHAT_TTS", true); // speech on in the chat settings
        onAirOnYouTube("sora@example.com");
        lab.ggoma.chat.GGomaChatStatusStore room = service.getChatServiceConnector().getChatStatusStore();
        StandInSession.waitUntil(10, room::getIsBJMode);
        // The system's speech engine reports ready to the engine the app made once on air.
        StandInSession.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // A viewer's app: signed in at the server, and its JOIN with the key hashed as the app hashes it.
        JSONObject signedIn = StandInSession.post("/sign/firebase_auth", "uid", "google:viewer", "email", "viewer@example.com",
                "service", "google", "device_id", "viewer-device").getJSONObject("result");
        lab.ggoma.chat.GGomaChatStatusStore viewer = new lab.ggoma.chat.GGomaChatStatusStore();
        viewer.setUserId(signedIn.getString("id"));
        viewer.setUserKey(signedIn.getString("key"));
        viewer.setDeviceKey("viewer-device");
        io.socket.client.IO.Options options = new io.socket.client.IO.Options();
        options.forceNew = true;
        io.socket.client.Socket socket = io.socket.client.IO.socket("http://127.0.0.1:" + System.getProperty("chat.port"), options);
        java.util.concurrent.CountDownLatch joined = new java.util.concurrent.CountDownLatch(1);
        socket.on("HELO", a -> joined.countDown());
        socket.on(io.socket.client.Socket.EVENT_CONNECT, a -> socket.emit("JOIN", new JSONObject(java.util.Map.of(
                "user_id", "google:viewer", "auth_key", viewer.getAuthKey(), "room", room.getRoomNo()))));
        socket.connect();
        try {
            assertTrue(joined.await(5, java.util.concurrent.TimeUnit.SECONDS));
            socket.emit("MESG", new JSONObject().put("msg", "hello from the room"));
            StandInSession.waitUntil(() -> "hello from the room".equals(tts.getLastSpokenText()));
            StandInSession.waitUntil(() -> find(Aot.viewOf("AotLiveChatQuickView"), TextView.class, t -> t.getText().toString().equals("hello from the room")) != null);
            TextView[] counts = watchUserCounts();
            StandInSession.waitUntil(() -> "1".contentEquals(counts[0].getText()));
            // gifts shown but not read out once the event view's speech is off
            ((com.lanrivio.streamon.record.aot.AotLiveChatQuickEventView) Aot.viewOf("AotLiveChatQuickEventView")).setEnableTTSOutput(false);
            socket.emit("ITEM", new JSONObject().put("type", "candy").put("data", new JSONObject().put("count", 5).put("candy_msg", "five candies")));
            StandInSession.waitUntil(() -> find(Aot.viewOf("AotLiveChatQuickEventView"), TextView.class, t -> t.getText().toString().contains("five candies")) != null);
            assertEquals("hello from the room", tts.getLastSpokenText());
        } finally {
            socket.close();
        }
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.chat));
        StandInSession.waitUntil(() -> find(Aot.viewOf("AotLiveChatAllView"), TextView.class, t -> t.getText().toString().contains("five candies")) != null);
    }

    /** Job 15: a paid user live on YouTube and Twitch at once: a blank title refused, keep-alive, the title edited on both, pause with the pause image, mute. */
    @Test
    public void liveControlsKeepAliveTitlePauseAndMute() throws Exception {
        String email = "jin@example.com", channel = connectTwitch(home("google", email, true), "jin_tv", "live_jin");
        click(menuRow(R.string.menu_record_live_start));
        StandInSession.waitUntil(() -> find(AotLivePopupView.class, v -> true) != null);
        AotLivePopupView popup = find(AotLivePopupView.class, v -> true);
        // YouTube checked usable, then unpicked: with no channel picked, start is refused.
        popup.getYoutubeLiveSwitch().performClick();
        StandInSession.waitUntil(() -> service.getCurrentConfig().mIsEnableYouTube);
        popup.getYoutubeLiveSwitch().performClick();
        popup.getInputTitle().setText("Two channels");
        popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
        StandInSession.idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.select_borad_channel)));
        service.getCurrentConfig().mIsEnableYouTube = false;
        popup.getYoutubeLiveSwitch().performClick();
        popup.getTwitchLiveSwitch().performClick();
        StandInSession.waitUntil(() -> service.getCurrentConfig().mIsEnableYouTube && service.getCurrentConfig().mEnableTwitchCast);
        popup.getInputTitle().setText("  ");
        popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
        StandInSession.idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_input_live_title)));
        popup.getInputTitle().setText("Two channels");
        popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
        feedFrames();
        StandInSession.waitUntil(10, () -> service.getCurrentVideoData() != null);
        StandInSession.waitUntil(() -> "Two channels".equals(twitchTitle(channel)));
        // Keep-alive: the app's server heard that this broadcast is alive.
        String broadcast = service.getCurrentConfig().getBroadConfig("GGomaYoutubeCaster").mBroadBroadID;
        StandInSession.waitUntil(() -> !keepAlive(broadcast).isNull("keepalive"));
        assertEquals("start", keepAlive(broadcast).getString("status"));

        // Edit title from the state menu.
        stateMenu(R.string.label_live_edit_title);
        ((TextView) dialog().getCustomView().findViewById(R.id.edittxt_videoinfo_video_title)).setText("New title");
        confirm();
        StandInSession.waitUntil(() -> "New title".equals(twitchTitle(channel)) && youtube(email, "liveBroadcasts?part=snippet&mine=true").contains("\"New title\""));
        StandInSession.waitUntil(() -> ShadowToast.showedToast(String.format(app.getString(R.string.msg_success_update), "Twitch")));

        // Pause: the stream shows the pause image the app's server holds for this user.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.action_pause));
        assertTrue(service.isBroadCastPause());
        Object gl = org.robolectric.util.ReflectionHelpers.getField(service.getScreenCast(), "glsurfaceEncoderCore");
        StandInSession.waitUntil(() -> org.robolectric.util.ReflectionHelpers.getField(gl, "mPauseImage") != null);

        // Mute: the microphone is muted and the floating button shows it.
        Aot.clickMenuItem(Aot.menuPopup(), app.getString(R.string.menu_record_mute));
        StandInSession.waitUntil(service::isMute);
        View muteMark = Aot.viewOf("AotMenuView").findViewById(R.id.imgview_aot_menu_mute);
        StandInSession.waitUntil(() -> muteMark.getVisibility() == View.VISIBLE);
    }

    /** Job 15: a free user: the rewarded-ad gate (the ad stand-in never loads one), one channel only, the watermark; the time limit's warning, then its stop. */
    @Test
    public void freeUserGoesThroughTheAdGateToOneChannelWithinTheTimeLimit() throws Exception {
        String email = "nari@example.com";
        // The limit in seconds as IntroActivity stores it from /api/intro; the warning comes 300 s before it.
        TrayPreferenceUtils.setString(app, P + "KEY_LIMIT_BROADCAST_TIME", "301");
        home("google", email, false);
        AotLivePopupView popup = throughTheAdGate();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.v_streaming_setting_radio_group).getVisibility());
        assertEquals(View.GONE, popup.getYoutubeLiveSwitch().getVisibility());
        assertTrue(Aot.windows().stream().anyMatch(w -> w instanceof TextView && w.getVisibility() == View.VISIBLE
                && app.getString(R.string.app_name).contentEquals(((TextView) w).getText())));
        liveOnTheYouTubeRadio(popup);
        StandInSession.waitUntil(() -> find(TextView.class, t -> app.getString(R.string.upgrade_5minute).contentEquals(t.getText())) != null);
        stateMenu(R.string.label_live_stop);
        confirm();
        StandInSession.waitUntil(10, () -> !service.getScreenCast().isRun());
        // The app tells its server of the stop 3 s later; that answer is let in before the next live starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(500);
        StandInSession.idle();

        // With a limit of 2 s the next live stops by itself.
        TrayPreferenceUtils.setString(app, P + "KEY_LIMIT_BROADCAST_TIME", "2");
        liveOnTheYouTubeRadio(throughTheAdGate());
        StandInSession.waitUntil(10, () -> ShadowToast.showedToast(app.getString(R.string.msg_finished_broadcast)));
        StandInSession.waitUntil(10, () -> !youtube(email, "liveBroadcasts?part=status&mine=true").contains("\"live\""));
    }

    /** Live start on the floating menu, the rewarded ad, then the live settings popup. */
    private AotLivePopupView throughTheAdGate() throws Exception {
        click(openMenuRow(R.string.menu_record_live_start));
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(com.lanrivio.streamon.activity.ADActivity.class.getName(), ad.getComponent().getClassName());
        ActivityController<com.lanrivio.streamon.activity.ADActivity> shown = Robolectric.buildActivity(com.lanrivio.streamon.activity.ADActivity.class, ad).setup();
        StandInSession.waitUntil(() -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        StandInSession.waitUntil(() -> find(AotLivePopupView.class, v -> true) != null);
        return find(AotLivePopupView.class, v -> true);
    }

    /** A free user's one channel: YouTube's radio button, a title, confirm; returns on air. */
    private void liveOnTheYouTubeRadio(AotLivePopupView popup) throws Exception {
        service.getCurrentConfig().mIsEnableYouTube = false;
        popup.getYoutubeLiveRadio().performClick();
        StandInSession.waitUntil(() -> service.getCurrentConfig().mIsEnableYouTube);
        popup.getInputTitle().setText("Free live");
        popup.findViewById(R.id.v_streaming_setting_confirm).performClick();
        feedFrames();
        StandInSession.waitUntil(10, () -> service.getCurrentVideoData() != null);
    }

    /** The named gap: a failed transit reaches the listener (the stop dialog) with its code 3201 in arg1. */
    @Test
    public void failedTransitGivesItsCodeToTheStopDialog() throws Exception {
        int closed;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        TrayPreferenceUtils.setString(app, P + "KEY_TEST_SERVER_URL", "http://127.0.0.1:" + closed);
        List<Object> codes = new ArrayList<>();
        GGomaMediaService media = serviceReportingAccidents(codes);
        lab.ggoma.service.GGomaMediaServiceHTTPRequest http = org.robolectric.util.ReflectionHelpers.getField(media, "mHttpRequest");
        http.postBroadcastTransition(new lab.ggoma.screencast.caster.GGomaYoutubeCaster(media), "start", "yt1", "");
        StandInSession.waitUntil(() -> !codes.isEmpty());
        assertEquals(3201, codes.get(0));
    }

    /** Job 12: a post-write answer without its result is a failure (3200 to the stop dialog), as a refused one is. */
    @Test
    public void postWriteAnswerWithoutResultIsAFailure() throws Exception {
        com.sun.net.httpserver.HttpServer empty = StandInServers.answering("{\"result\":null}", path -> 200);
        try {
            TrayPreferenceUtils.setString(app, P + "KEY_TEST_SERVER_URL", "http://127.0.0.1:" + empty.getAddress().getPort());
            List<Object> codes = new ArrayList<>();
            GGomaMediaService media = serviceReportingAccidents(codes);
            lab.ggoma.service.GGomaMediaServiceHTTPRequest http = org.robolectric.util.ReflectionHelpers.getField(media, "mHttpRequest");
            http.postBroadcastPostWrite(new lab.ggoma.screencast.caster.GGomaYoutubeCaster(media), media.getCurrentConfig(),
                    new lab.ggoma.config.GGomaBroadConfig(), "portrait", "key-1");
            StandInSession.waitUntil(() -> !codes.isEmpty());
            assertEquals(3200, codes.get(0));
        } finally {
            empty.stop(0);
        }
    }

    /** Job 13: stopping while the Twitch caster still waits for air ends the wait; it never goes on air. */
    @Test
    public void twitchCasterCutInStandbyNeverGoesOnAir() throws Exception {
        TrayPreferenceUtils.setString(app, P + "KEY_TWITCH_INFO", new JSONObject().put("name", "waiting").put("stream_key", "live_1").toString());
        lab.ggoma.screencast.caster.GGomaTwitchCaster caster = new lab.ggoma.screencast.caster.GGomaTwitchCaster(app);
        List<Object> events = java.util.Collections.synchronizedList(new ArrayList<>());
        caster.setInterface((type, sender, values) -> events.add(type));
        caster.standby(new lab.ggoma.config.GGomaConfig(true, null, null));
        assertTrue(events.contains(lab.ggoma.screencast.caster.GGomaCaster.CasterEventType.CASTER_EVENT_STANDBY));
        caster.cut();
        events.clear();
        Thread.sleep(2500); // the wait ticks every second
        assertTrue(events.toString(), events.isEmpty());
        assertFalse(caster.getIsStandBy());
    }

    /** The media service, its broadcast accidents (3108) collected. */
    private GGomaMediaService serviceReportingAccidents(List<Object> codes) {
        GGomaMediaService media = Robolectric.buildService(GGomaMediaService.class).create().get();
        media.setMediaServiceInterface(new GGomaMediaService.IMediaService() {
            public void onRecordEvent(int taskID, Object... values) {
            }

            public void onBroadCastEvent(int taskID, Object... values) {
                if (taskID == 3108) codes.add(values[0]);
            }

            public void onAOTEvent(int taskID, Object... values) {
            }
        });
        return media;
    }

    /** Job 12: a YouTube broadcast that cannot be created (the API unreachable) is reported as the caster's accident. */
    @Test
    public void youTubeEventThatCannotBeCreatedIsReported() throws Exception {
        StandInServers.pointAppAt(app);
        StandInSession.signIn(app, "google", "unreachable@example.com");
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            TrayPreferenceUtils.setString(app, P + "KEY_YOUTUBE_API_URL", "http://127.0.0.1:" + s.getLocalPort() + "/");
        }
        lab.ggoma.config.GGomaConfig config = new lab.ggoma.config.GGomaConfig(true, null, null);
        config.mBroadTitle = "Unreachable live";
        lab.ggoma.screencast.caster.GGomaYoutubeCaster caster = new lab.ggoma.screencast.caster.GGomaYoutubeCaster(app);
        List<Object> accidents = new ArrayList<>();
        caster.setInterface((type, sender, values) -> {
            if (type == lab.ggoma.screencast.caster.GGomaCaster.CasterEventType.CASTER_EVENT_ACCIDENT) accidents.add(values[0]);
        });
        caster.standby(config);
        StandInSession.waitUntil(10, () -> !accidents.isEmpty());
        assertEquals(3200, accidents.get(0));
    }

    /** Twitch sign-in page and stream key setting at the stand-in, then the Twitch info Settings stores; returns the channel id. */
    private String connectTwitch(JSONObject user, String name, String streamKey) throws Exception {
        String id = user.getString("id"), key = user.getString("key");
        StandInSession.get("/twitch/oauth_gogo?name=" + name + "&key=" + key);
        StandInSession.post("/twitch/set_stream_key", "user_id", id, "key", key, "skey", streamKey);
        JSONObject twitch = StandInSession.post("/api/user/get_twitch_info", "user_id", id, "key", key).getJSONObject("result");
        TrayPreferenceUtils.setString(app, P + "KEY_TWITCH_INFO", twitch.toString());
        return twitch.getString("twitch_id");
    }

    /** The Twitch channel's title at the Twitch API stand-in. */
    private static String twitchTitle(String channelId) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StandInServers.apiUrl() + "/v5/channels/" + channelId).openConnection();
            c.setRequestProperty("Client-ID", "test");
            try (java.io.InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getString("status");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A broadcast's status and last keep-alive as the app's server holds them. */
    private static JSONObject keepAlive(String broadcast) {
        try {
            return new JSONObject(new String(StandInSession.get("/api/r/broad_keepalive?broad_yt_id=" + broadcast))).getJSONObject("result");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The floating menu's state item, then this item of its pop-up menu. */
    private void stateMenu(int item) throws InterruptedException {
        click(openMenuRow(R.string.state));
        StandInSession.waitUntil(() -> find(TextView.class, t -> app.getString(item).contentEquals(t.getText())) != null);
        pick(find(TextView.class, t -> app.getString(item).contentEquals(t.getText())));
    }

    /**
     * Under Robolectric no encoder core yields frames (nothing draws into the virtual display or the GL surface,
     * the microphone gives no samples), so this hands encoded H.264 and AAC to the screen cast the way its cores do.
     */
    private void feedFrames() throws Exception {
        byte[] h264 = java.nio.file.Files.readAllBytes(new File("src/test/resources/lab/ggoma/core/engine_test.h264").toPath());
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < h264.length; i++) if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1) starts.add(i);
        byte[] config = java.util.Arrays.copyOfRange(h264, 0, starts.get(2));
        byte[] idr = java.util.Arrays.copyOfRange(h264, starts.get(2), starts.size() > 3 ? starts.get(3) : h264.length);
        lab.ggoma.screencast.GGomaScreenCast cast = service.getScreenCast();
        StandInSession.waitUntil(10, cast::isRun);
        cast.onMediaConfigData(0, 2, java.nio.ByteBuffer.wrap(new byte[] {0x12, 0x08}));
        cast.onMediaConfigData(1, 2, java.nio.ByteBuffer.wrap(config));
        Thread feeder = new Thread(() -> {
            for (long t = 0; cast.isRun(); t += 100_000) {
                cast.onMediaFrameData(0, 0, t, java.nio.ByteBuffer.wrap(new byte[] {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c}));
                cast.onMediaFrameData(1, 1, t, java.nio.ByteBuffer.wrap(idr));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "test-encoder-cores");
        feeder.setDaemon(true);
        feeder.start();
    }

    /** What the YouTube stand-in answers this account. */
    private static String youtube(String email, String path) {
        return youtubePost(email, path, null);
    }

    private static String youtubePost(String email, String path, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StandInServers.youtubeUrl() + "youtube/v3/" + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer token-" + email);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The floating menu's viewer counts (YouTube, Twitch) once the app's watch-user poll, which its timer first runs after 60 s, has run. */
    private TextView[] watchUserCounts() {
        Object aot = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(service, "mMediaController"), "aotManager");
        ((java.util.TimerTask) org.robolectric.util.ReflectionHelpers.getField(aot, "mWatchUserTimerTask")).run();
        View menu = Aot.viewOf("AotMenuView");
        return new TextView[]{menu.findViewById(R.id.aot_menu_live_youtube_cnt_value), menu.findViewById(R.id.aot_menu_live_twitch_cnt_value)};
    }

    /** A row of the floating menu, opened from its button while closed. */
    private TextView openMenuRow(int text) throws InterruptedException {
        StandInSession.waitUntil(() -> {
            if (Aot.viewOf("AotMenuPopupView") == null) Aot.viewOf("AotMenuView").performClick();
            return menuRow(text) != null;
        });
        return menuRow(text);
    }

    private TextView menuRow(int text) {
        return find(TextView.class, t -> t.getId() == R.id.chktxtview_aot_menu && app.getString(text).contentEquals(t.getText()));
    }

    /** The positive button of the latest material dialog. */
    private static void confirm() throws InterruptedException {
        dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
    }

    /** The latest material dialog shown. */
    private static com.afollestad.materialdialogs.MaterialDialog dialog() throws InterruptedException {
        StandInSession.waitUntil(() -> true);
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof com.afollestad.materialdialogs.MaterialDialog && shown.get(i).isShowing()) {
                return (com.afollestad.materialdialogs.MaterialDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog");
    }

    /** An item of a popup menu's list. */
    private static void pick(View v) {
        while (!(v.getParent() instanceof android.widget.ListView)) v = (View) v.getParent();
        android.widget.ListView list = (android.widget.ListView) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    /** A menu row: the item view of its RecyclerView, where ItemClickSupport listens. */
    private static void click(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private <T extends View> T find(Class<T> type, Predicate<T> test) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View root : wm.getViews()) {
            T found = find(root, type, test);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        if (type.isInstance(v) && test.test((T) v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
