package com.fennovel.jimivideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.telephony.TelephonyManager;

import com.fennovel.jimivideoplayer.bean.FrameInfo;
import com.fennovel.jimivideoplayer.opengl.GLMonitor;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's jobs, through JMVideoStreamPlayer as an app calls it, with the
 * native library's stand-in and a web server on 127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class JMVideoStreamPlayerTest {

    private static final String IMEI = "862000000000001";

    private Application mContext;
    /**
     * Safe to append to from threads other than the test's, and to compare while callbacks may
     * still arrive.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final JMVideoStreamPlayerListener mListener = new EventListener(mEvents);
    private HttpServer mServer;
    /**
     * Status and body for the next reply. They are volatile because the server's handler thread
     * reads them.
     */
    private volatile int mReplyStatus = 200;
    private volatile String mReplyBody = "";
    /**
     * Raw query of the last request, written on the handler thread for the tests to assert on.
     */
    private volatile String mLastQuery;
    /**
     * Blocks a held reply until counted down. The test or tearDown releases it, and the handler
     * waits at most 5 seconds anyway.
     */
    private final CountDownLatch mReleaseReply = new CountDownLatch(1);
    /**
     * When true, the handler waits on mReleaseReply before answering, so a request can be
     * cancelled while in flight.
     */
    private volatile boolean mHoldReply;

    /**
     * Writes each callback as a line, such as "play 2" or "frame 4x2"
     */
    static class EventListener implements JMVideoStreamPlayerListener {
        final List<String> mEvents;

        EventListener(List<String> events) {
            mEvents = events;
        }

        public void onStreamPlayerPlayStatus(int status, String errInfoStr) {
            // Only the status is kept, so the error text never affects comparisons.
            mEvents.add("play " + status);
        }

        public void onStreamPlayerTalkStatus(int status, String errInfoStr) {
            mEvents.add("talk " + status);
        }

        public void onStreamPlayerRecordStatus(int status, String filePath) {
            // An empty path leaves a trailing space, as in "record 7 ".
            mEvents.add("record " + status + " " + filePath);
        }

        public void onStreamPlayerReceiveFrameInfo(FrameInfo frameInfo) {
            mEvents.add("frame " + frameInfo.videoWidth + "x" + frameInfo.videoHeight);
        }

        public void onServerReceiveData(String data, int type) {
            mEvents.add("server " + type + " " + data);
        }
    }

    @Before
    public void setUp() {
        // Static fields of the shadow carry over between tests unless reset here.
        ShadowJMVideoStreamPlayerJni.reset();
        mContext = RuntimeEnvironment.getApplication();
        assertTrue(JMVideoStreamPlayer.Initialize());
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting on a held reply, so stop(0) does not hang on it.
        mReleaseReply.countDown();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private JMVideoStreamPlayer newPlayer() {
        return new JMVideoStreamPlayer(mContext, IMEI, mListener);
    }

    private void grant(String... permissions) {
        // Grants to the application context that every player here is built with.
        shadowOf(mContext).grantPermissions(permissions);
    }

    /**
     * Starts the web server on 127.0.0.1 and points the SDK at it
     */
    private void startWebServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for configWebServer.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mLastQuery = exchange.getRequestURI().getRawQuery();
            if (mHoldReply) {
                try {
                    mReleaseReply.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = mReplyBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no body, so an empty mReplyBody sends
            // none.
            exchange.sendResponseHeaders(mReplyStatus, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        assertTrue(JMVideoStreamPlayer.configWebServer("127.0.0.1", mServer.getAddress().getPort(), 5));
    }

    private static byte[] filled(int size, int value) {
        byte[] plane = new byte[size];
        Arrays.fill(plane, (byte) value);
        return plane;
    }

    /**
     * Gives a 4x2 frame of one colour: Y 76, U 85, V 255 is red in BT.601
     */
    private static void deliverRedFrame() {
        // A 4x2 frame has 8 luma bytes and 2 bytes in each chroma plane. GLMonitor's formula turns
        // these values into 0xFFFE0000 for every pixel.
        ShadowJMVideoStreamPlayerJni.deliverVideo(filled(8, 76), filled(2, 85), filled(2, 255), 4, 2);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // The sign argument 1 keeps the BigInteger positive, and %032x restores leading zeros,
        // giving the same lowercase hex as MD5Util.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Looks the encoder up by the thread name HWAACEncoder gives it.
     */
    private static boolean encoderThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HWAACEncoder") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void versionsComeFromTheJarAndTheNativeSide() {
        assertEquals("1.3.5", JMVideoStreamPlayer.GetJarVersionString());
        // The native-side version string is whatever the shadow returns.
        assertEquals("stand-in 1.0", JMVideoStreamPlayer.GetSoVersionString());
    }

    @Test
    public void configRefusesEmptyKeySecretOrHostsAndDefaultsTheToken() {
        // An empty key or secret is refused. An empty token is accepted and replaced by "123456",
        // as the shadow's mAppToken shows.
        assertFalse(JMVideoStreamPlayer.config("", "secret", "token"));
        assertFalse(JMVideoStreamPlayer.config("key", "", "token"));
        assertTrue(JMVideoStreamPlayer.config("key", "secret", ""));
        assertEquals("123456", ShadowJMVideoStreamPlayerJni.mAppToken);
        assertFalse(JMVideoStreamPlayer.configWebServer("", 80, 5));
        assertFalse(JMVideoStreamPlayer.configGatewayServer("", 80, 30));
        assertTrue(JMVideoStreamPlayer.configGatewayServer("127.0.0.1", 80, 30));

        // After DeInitialize, a newly built player passes no phone ID down.
        assertTrue(JMVideoStreamPlayer.DeInitialize());
        newPlayer();
        assertNull(ShadowJMVideoStreamPlayerJni.mPhoneImeiID);
    }

    @Test
    public void phoneIdIsTheDeviceIdsMd5WithPhoneStatePermission() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE, the phone ID is the first 12 hex characters of the device ID's
        // MD5, the same as MD5Util.md5(id, 12).
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        new JMVideoStreamPlayer(mContext, "key", "secret", IMEI, "", mListener);
        assertEquals(md5("358240051111110").substring(0, 12), ShadowJMVideoStreamPlayerJni.mPhoneImeiID);
        assertEquals("123456", ShadowJMVideoStreamPlayerJni.mAppToken);
    }

    @Test
    public void phoneIdIsRandomWithoutPermissionAndCached() {
        // A device ID is set but the permission isn't granted, so the ID must be 12 random
        // lowercase hex characters rather than that hash.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        newPlayer();
        String phoneId = ShadowJMVideoStreamPlayerJni.mPhoneImeiID;
        assertTrue(phoneId.matches("[0-9a-f]{12}"));
        // Clearing the recorded ID shows that the second player passes down the same value again,
        // read back from SharedPreferences.
        ShadowJMVideoStreamPlayerJni.mPhoneImeiID = null;
        newPlayer();
        assertEquals(phoneId, ShadowJMVideoStreamPlayerJni.mPhoneImeiID);
        assertEquals(phoneId, mContext.getSharedPreferences("JMVideoPlayer_AppIDInfo", Context.MODE_PRIVATE)
                .getString("JMVideoPlayer_AppID", ""));

        ShadowJMVideoStreamPlayerJni.mPhoneImeiID = null;
        // An empty key means no phone ID reaches the native side.
        new JMVideoStreamPlayer(mContext, "", "secret", IMEI, "token", mListener);
        assertNull(ShadowJMVideoStreamPlayerJni.mPhoneImeiID);
    }

    @Test
    public void eventsReachTheLatestListener() {
        JMVideoStreamPlayer player = newPlayer();
        List<String> events = new ArrayList<>();
        // The listener added last receives every event. The one given to the constructor gets
        // nothing, as the empty mEvents shows.
        player.addVideoStreamPlayerListener(new EventListener(events));
        player.startPlayLive();
        deliverRedFrame();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        player.startRecording("/sdcard/a.mp4");
        assertEquals(Arrays.asList("play 2", "frame 4x2", "record 1 /sdcard/a.mp4"), events);
        assertTrue(mEvents.isEmpty());
        // Frame sizes also land in static fields on the player class.
        assertEquals(4, JMVideoStreamPlayer.mVideoWidth);
        assertEquals(2, JMVideoStreamPlayer.mVideoHeight);
    }

    @Test
    public void playStartsAndStopsEachKindOfStream() {
        JMVideoStreamPlayer player = newPlayer();
        player.startPlayLive();
        player.stopPlay();
        player.startPlay("rtmp://127.0.0.1/live/1");
        player.stopPlay();
        player.startPlayback(Collections.singletonList("20260101120000"));
        // Every start of a live, URL or playback stream reports 2, and every stop reports 0.
        assertEquals(Arrays.asList("play 2", "play 0", "play 2", "play 0", "play 2"), mEvents);
    }

    @Test
    public void framesAreDrawnOnTheAttachedMonitorAndTheScreenKeptOnWhilePlaying() {
        JMVideoStreamPlayer player = newPlayer();
        GLMonitor monitor = new GLMonitor(mContext);
        player.attachGlMonitor(monitor);
        player.startPlayLive();
        // The screen is kept on while playing.
        assertTrue(monitor.getKeepScreenOn());

        // A frame with an empty chroma plane, and one with zero width, are both dropped, so the
        // monitor still has nothing to snapshot.
        ShadowJMVideoStreamPlayerJni.deliverVideo(filled(8, 76), new byte[0], filled(2, 255), 4, 2);
        ShadowJMVideoStreamPlayerJni.deliverVideo(filled(8, 76), filled(2, 85), filled(2, 255), 0, 2);
        assertNull(monitor.snapshot());
        deliverRedFrame();
        assertEquals(4, monitor.snapshot().getWidth());

        // After detaching, the 2x4 frame does not reach the monitor, so the snapshot is still 4
        // wide.
        player.deattachMonitor();
        ShadowJMVideoStreamPlayerJni.deliverVideo(filled(8, 0), filled(2, 128), filled(2, 128), 2, 4);
        assertEquals(4, monitor.snapshot().getWidth());
        player.attachGlMonitor(monitor);
        player.stopPlay();
        // Stopping with a monitor attached clears keep-screen-on.
        assertFalse(monitor.getKeepScreenOn());
    }

    @Test
    public void audioIsPlayedWhilePlayingAndTheTrackReleasedAfter() {
        List<AudioTrack> tracks = new ArrayList<>();
        // The shadow calls back with each track that gets data written to it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        JMVideoStreamPlayer player = newPlayer();
        byte[] pcm = new byte[320];
        // Audio that arrives before playing is not written to any track.
        ShadowJMVideoStreamPlayerJni.deliverAudio(pcm, 8000, 1);
        assertTrue(tracks.isEmpty());

        player.startPlayLive();
        ShadowJMVideoStreamPlayerJni.deliverAudio(pcm, 8000, 1);
        // Once playing, one track is created at the delivered sample rate of 8000.
        assertEquals(1, tracks.size());
        assertEquals(8000, tracks.get(0).getSampleRate());
        player.stopPlay();
        ShadowJMVideoStreamPlayerJni.deliverAudio(pcm, 8000, 1);
        // After stopPlay, the first track is released, so its state is uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void snapshotGivesTheMonitorsFrame() {
        JMVideoStreamPlayer player = newPlayer();
        // With no monitor attached, no snapshot is possible.
        assertNull(player.snapshot());
        player.attachGlMonitor(new GLMonitor(mContext));
        deliverRedFrame();
        Bitmap bitmap = player.snapshot();
        assertEquals(2, bitmap.getHeight());
        // Checks the last pixel, (3, 1). Its expected value 0xFFFE0000 is within the loose bounds
        // used for red.
        int pixel = bitmap.getPixel(3, 1);
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xff) > 250 && (pixel >> 8 & 0xff) < 5 && (pixel & 0xff) < 5);
    }

    @Test
    public void recordingNeedsStoragePermission() {
        JMVideoStreamPlayer player = newPlayer();
        player.startRecording("/sdcard/a.mp4");
        // Without storage permissions, status 7 comes with an empty path and recording does not
        // start.
        assertEquals(Collections.singletonList("record 7 "), mEvents);
        assertFalse(player.isRecording());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        player.startRecording("/sdcard/a.mp4");
        assertTrue(player.isRecording());
        assertTrue(player.getRecordingRuration() >= 0);
        player.stopRecording();
        assertFalse(player.isRecording());
        // Index 2 comes after the refused start and the "record 1 /sdcard/a.mp4" of the granted
        // one.
        assertEquals("record 0 ", mEvents.get(2));
    }

    @Test
    public void talkSendsEncodedMicrophoneSoundWithRecordAudioPermission() throws Exception {
        JMVideoStreamPlayer player = newPlayer();
        player.startTalk();
        // Without RECORD_AUDIO, talk reports 14 and no encoder thread is started.
        assertEquals(Collections.singletonList("talk 14"), mEvents);
        assertFalse(encoderThreadAlive());

        grant(Manifest.permission.RECORD_AUDIO);
        player.startTalk();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the first AAC frame the encoder sends through SendTalkData.
        while (ShadowJMVideoStreamPlayerJni.mTalkData.size() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(ShadowJMVideoStreamPlayerJni.mTalkData.size() > 0);
        player.stopTalk();
        assertFalse(encoderThreadAlive());
        // Status 1 when talk starts and 0 when it stops, after the earlier refusal.
        assertEquals(Arrays.asList("talk 14", "talk 1", "talk 0"), mEvents);
    }

    /**
     * Registers an AVC codec in Robolectric's codec list with the given name and encoder flag.
     */
    private static void addAvcCodec(String name, boolean isEncoder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(isEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(isEncoder)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    @Test
    public void hardwareDecodingNeedsAHardwareAvcDecoder() {
        addAvcCodec("OMX.google.h264.decoder", false);
        addAvcCodec("c2.android.avc.decoder", false);
        addAvcCodec("OMX.vendor.h264.encoder", true);
        JMVideoStreamPlayer player = newPlayer();
        // Only Android software decoders and a hardware encoder exist, so hardware decoding is
        // off. Turning it on fails, while turning it off succeeds.
        assertFalse(player.getHWDecodeState());
        assertFalse(player.setHWDecodeState(true));
        assertTrue(player.setHWDecodeState(false));

        // The list is cleared and holds only a non-software AVC decoder, so a new player can turn
        // hardware decoding on.
        ShadowMediaCodecList.reset();
        addAvcCodec("OMX.vendor.h264.decoder", false);
        player = newPlayer();
        assertTrue(player.setHWDecodeState(true));
        assertTrue(player.getHWDecodeState());
    }

    @Test
    public void playbackSettingsAreKept() {
        JMVideoStreamPlayer player = newPlayer();
        player.setMute(true);
        player.setDelayMaxTime(2.5);
        player.setTimeoutInterval(8);
        player.setDenoiseLevel(3);
        assertTrue(player.getMute());
        assertEquals(2.5, player.getDelayMaxTime(), 0);
        assertEquals(8, player.getTimeoutInterval(), 0);
        // The denoise level is checked where it reaches the native side. The other settings are
        // read back from the player.
        assertEquals(3, ShadowJMVideoStreamPlayerJni.mDenoiseLevel);
    }

    /**
     * Switches to the front camera with auto-play, and gives what reached the switch listener
     */
    private String switchCamera(JMVideoStreamPlayer player) throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The result may arrive on another thread, so it goes through a queue. poll gives null if
        // nothing arrives within 5 seconds.
        player.switchCamera(true, true, (isOK, url, code, errInfoStr) -> results.add(isOK + " " + url + " " + code + " " + errInfoStr));
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void switchCameraPlaysTheServersUrl() throws Exception {
        startWebServer();
        JMVideoStreamPlayer player = newPlayer();
        // Code 0 with pullURL, token and a content ret of 2 succeeds. The URL is pullURL followed
        // by token, and the player starts playing it.
        mReplyBody = "{\"code\":0,\"pullURL\":\"rtmp://127.0.0.1/live/\",\"token\":\"abc\",\"content\":\"{\\\"ret\\\":2}\"}";
        assertEquals("true rtmp://127.0.0.1/live/abc 0 ", switchCamera(player));
        assertEquals(Collections.singletonList("play 2"), mEvents);
        // The request carries code 001, the player's ID and cameraId=1 for the front camera.
        assertTrue(mLastQuery.contains("code=001") && mLastQuery.contains("id=" + IMEI) && mLastQuery.contains("cameraId=1"));
    }

    @Test
    public void switchCameraReportsEachFailure() throws Exception {
        startWebServer();
        JMVideoStreamPlayer player = newPlayer();
        mReplyBody = "{\"code\":1003,\"msg\":\"offline\"}";
        // A nonzero server code and its msg are passed straight through.
        assertEquals("false null 1003 offline", switchCamera(player));
        mReplyBody = "not json";
        // Codes -2, -3 and -4 stand for a body that isn't JSON, missing fields, and a content ret
        // of 0 or 1.
        assertEquals("false null -2 Error:Not json data", switchCamera(player));
        mReplyBody = "{\"code\":0}";
        assertEquals("false null -3 Error:Abnormal data", switchCamera(player));
        mReplyBody = "{\"code\":0,\"content\":\"{\\\"ret\\\":0,\\\"subCode\\\":\\\"7\\\"}\"}";
        assertEquals("false null -4 Error:Device reject request", switchCamera(player));
        mReplyBody = "{\"code\":0,\"pullURL\":\"rtmp://127.0.0.1/live/\",\"token\":\"abc\",\"content\":\"{\\\"ret\\\":1}\"}";
        assertEquals("false null -4 Error:Device reject request", switchCamera(player));
        mReplyStatus = 500;
        mReplyBody = "down";
        // An HTTP error gives its status as the code, an empty message and a null URL. No failure
        // starts playing, as the empty mEvents shows.
        assertEquals("false null 500 ", switchCamera(player));
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void webRequestsReachTheServer() throws Exception {
        startWebServer();
        JMVideoStreamPlayer player = newPlayer();
        mReplyBody = "{\"code\":0}";
        Map<String, String> params = new HashMap<>();
        params.put("code", "002");
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        player.sendAsyncRequest(params, (isOK, code, data) -> results.add(isOK + " " + code + " " + data));
        assertEquals("true 200 {\"code\":0}", results.poll(5, TimeUnit.SECONDS));
        // The map becomes the query exactly, and the callback gets true, the HTTP status and the
        // raw body.
        assertEquals("code=002", mLastQuery);

        long syncRequest = player.buildSyncRequest(params);
        assertEquals("{\"code\":0}", player.startSyncRequest(syncRequest));
        // After cancelling, the same handle returns "". Handle 0 does too, and an empty map or a
        // null map yields handle 0.
        player.cancelSyncRequest(syncRequest);
        assertEquals("", player.startSyncRequest(syncRequest));
        assertEquals("", player.startSyncRequest(0));
        assertEquals(0, player.buildSyncRequest(new HashMap<>()));
        assertEquals(0, player.sendAsyncRequest(null, (isOK, code, data) -> results.add("null map")));

        mHoldReply = true;
        // The reply is held while the request is cancelled. Once released, no callback may arrive
        // within 500 ms.
        player.cancelAsyncRequest(player.sendAsyncRequest(params, (isOK, code, data) -> results.add("cancelled")));
        mReleaseReply.countDown();
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void gatewayDataReachesTheListenerWhileStarted() {
        JMVideoStreamPlayer player = newPlayer();
        ShadowJMVideoStreamPlayerJni.deliverServerData("{\"cmd\":1}", 1);
        player.startGatewayServer();
        ShadowJMVideoStreamPlayerJni.deliverServerData("{\"cmd\":2}", 1);
        player.stopGatewayServer();
        ShadowJMVideoStreamPlayerJni.deliverServerData("{\"cmd\":3}", 1);
        // Server data reaches the listener only between startGatewayServer and stopGatewayServer.
        assertEquals(Collections.singletonList("server 1 {\"cmd\":2}"), mEvents);
    }

    @Test
    public void stopEndsEveryServiceAndReleaseFreesThePlayer() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        JMVideoStreamPlayer player = newPlayer();
        player.startPlayLive();
        player.startRecording("/sdcard/a.mp4");
        player.startTalk();
        player.startGatewayServer();
        player.stop();
        assertFalse(player.isRecording());
        assertFalse(encoderThreadAlive());
        assertTrue(ShadowJMVideoStreamPlayerJni.mWebServerStopped);
        ShadowJMVideoStreamPlayerJni.deliverServerData("{\"cmd\":1}", 1);
        // stop ends recording, playing and talk in this order, marks the web server stopped, and
        // drops later gateway data.
        assertEquals(Arrays.asList("play 2", "record 1 /sdcard/a.mp4", "talk 1", "record 0 ", "play 0", "talk 0"), mEvents);

        player.startTalk();
        player.release();
        assertFalse(encoderThreadAlive());
        deliverRedFrame();
        // Seven lines are checked after the frame, so any extra event from the released player
        // would show up as an eighth.
        assertEquals(7, mEvents.size());
    }
}
