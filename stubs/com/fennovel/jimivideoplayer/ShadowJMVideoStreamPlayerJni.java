/*
 * Robolectric shadow whose state lives in static fields that are shared by every player and
 * cleared by reset between tests.
 */
package com.fennovel.jimivideoplayer;

import com.fennovel.jimivideoplayer.bean.FrameInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library "JimiVideoPlayer" that {@link JMVideoStreamPlayerJni} binds: a
 * Robolectric shadow, not the maker's player engine. It pulls and decodes no stream and records no
 * file; it keeps the SDK's settings, reports play, record and talk status to the player's listener,
 * hands decoded data that a test or the example gives it ({@link #deliverVideo},
 * {@link #deliverAudio}, {@link #deliverServerData}) to the player as the native side would, and
 * sends web requests for real over HTTP to the configured web server.
 */
@Implements(JMVideoStreamPlayerJni.class)
public class ShadowJMVideoStreamPlayerJni {

    private static boolean mInitialized;
    public static String mAppToken;
    private static String mWebHost;
    private static int mWebPort;
    private static double mHttpTimeoutInterval;
    public static String mPhoneImeiID;
    private static JMVideoStreamPlayer mPlayer;
    private static JMVideoStreamPlayerListener mListener;
    private static boolean mPlaying;
    private static boolean mRecording;
    private static long mRecordStartTime;
    private static boolean mGatewayStarted;
    public static boolean mWebServerStopped;
    private static boolean mHWDecode = true;
    private static boolean mMute;
    private static double mDelayMaxTime;
    public static int mDenoiseLevel;
    /**
     * The talk data that the player sent, in order
     */
    public static final ByteArrayOutputStream mTalkData = new ByteArrayOutputStream();
    private static final AtomicLong mLastTaskId = new AtomicLong();
    private static final Set<Long> mAsyncTasks = ConcurrentHashMap.newKeySet();
    private static final Map<Long, String[]> mSyncRequests = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        mInitialized = false;
        mAppToken = null;
        mWebHost = null;
        mWebPort = 0;
        mHttpTimeoutInterval = 0;
        mPhoneImeiID = null;
        mPlayer = null;
        mListener = null;
        mPlaying = false;
        mRecording = false;
        mGatewayStarted = false;
        mWebServerStopped = false;
        mHWDecode = true;
        mMute = false;
        mDelayMaxTime = 0;
        mDenoiseLevel = 0;
        mTalkData.reset();
        mAsyncTasks.clear();
        mSyncRequests.clear();
    }

    /**
     * Hands a decoded YUV420P frame to the player, and reports its size.
     */
    public static void deliverVideo(byte[] y, byte[] u, byte[] v, int width, int height) {
        callPlayer("loadYUV420pData", new Class<?>[]{byte[].class, byte[].class, byte[].class, int.class, int.class},
                y, u, v, width, height);
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.videoWidth = width;
        frameInfo.videoHeight = height;
        if (mListener != null) {
            mListener.onStreamPlayerReceiveFrameInfo(frameInfo);
        }
    }

    /**
     * Hands decoded 16-bit PCM to the player.
     */
    public static void deliverAudio(byte[] pcm, int sampleRate, int channels) {
        callPlayer("loadAudioData", new Class<?>[]{byte[].class, int.class, int.class, int.class},
                pcm, pcm.length, sampleRate, channels);
    }

    /**
     * Hands the gateway's data to the listener while the gateway is started.
     */
    public static void deliverServerData(String data, int type) {
        if (mGatewayStarted && mListener != null) {
            mListener.onServerReceiveData(data, type);
        }
    }

    /**
     * Calls a private method of the player, as JNI does.
     */
    private static void callPlayer(String name, Class<?>[] types, Object... args) {
        if (mPlayer == null) {
            return;
        }
        try {
            Method method = JMVideoStreamPlayer.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(mPlayer, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String GetVersionString() {
        return "stand-in 1.0";
    }

    @Implementation
    protected static boolean Initialize(boolean isShareLibrary) {
        mInitialized = true;
        return true;
    }

    @Implementation
    protected static boolean DeInitialize(boolean isShareLibrary) {
        mInitialized = false;
        return true;
    }

    @Implementation
    protected static boolean IsInitialized() {
        return mInitialized;
    }

    @Implementation
    protected static boolean ConfigKey(String appKey, String appSecret, String appToken) {
        mAppToken = appToken;
        return mInitialized;
    }

    @Implementation
    protected static boolean ConfigWebServer(String sHosts, int port, double timeoutInterval) {
        mWebHost = sHosts.split(",")[0];
        mWebPort = port;
        mHttpTimeoutInterval = timeoutInterval;
        return mInitialized;
    }

    @Implementation
    protected static boolean ConfigGatewayServer(String sHosts, int port, double heartbeatTime) {
        return mInitialized;
    }

    @Implementation
    protected static void Init(String appKey, String appSecret, String appToken, String hardwareID, String phoneImeiID,
                               JMVideoStreamPlayer javaCallBack, JMVideoStreamPlayerListener playerListener) {
        mAppToken = appToken;
        InitWithIMEI(hardwareID, phoneImeiID, javaCallBack, playerListener);
    }

    @Implementation
    protected static void InitWithIMEI(String hardwareID, String phoneImeiID,
                                       JMVideoStreamPlayer javaCallBack, JMVideoStreamPlayerListener playerListener) {
        mPhoneImeiID = phoneImeiID;
        mPlayer = javaCallBack;
        mListener = playerListener;
    }

    @Implementation
    protected static void Release() {
        mPlayer = null;
        mListener = null;
    }

    @Implementation
    protected static void StartPlayLive() {
        setPlaying(true);
    }

    @Implementation
    protected static void StartPlayback(List<String> fileNameList) {
        setPlaying(true);
    }

    @Implementation
    protected static void StartPlay(String url) {
        setPlaying(true);
    }

    @Implementation
    protected static void StopPlay() {
        setPlaying(false);
    }

    private static void setPlaying(boolean playing) {
        mPlaying = playing;
        if (mListener != null) {
            mListener.onStreamPlayerPlayStatus(playing ? 2 : 0, "");
        }
        callPlayer("stayAwake", new Class<?>[]{boolean.class}, playing);
    }

    @Implementation
    protected static boolean IsPlaying() {
        return mPlaying;
    }

    @Implementation
    protected static void StartGatewayServer() {
        mGatewayStarted = true;
    }

    @Implementation
    protected static void StopGatewayServer() {
        mGatewayStarted = false;
    }

    @Implementation
    protected static void StopWebServer() {
        mWebServerStopped = true;
    }

    @Implementation
    protected static void StartTalk() {
        if (mListener != null) {
            mListener.onStreamPlayerTalkStatus(1, "");
        }
    }

    @Implementation
    protected static void StopTalk() {
        if (mListener != null) {
            mListener.onStreamPlayerTalkStatus(0, "");
        }
    }

    @Implementation
    protected static void SendTalkData(byte[] audioDataByteArray) {
        synchronized (mTalkData) {
            mTalkData.write(audioDataByteArray, 0, audioDataByteArray.length);
        }
    }

    @Implementation
    protected static long SendAsyncRequest(String[] urlsArray, JMHttpRequestTaskListener listener) {
        long taskId = mLastTaskId.incrementAndGet();
        mAsyncTasks.add(taskId);
        new Thread(() -> {
            HttpReply reply = request(urlsArray);
            // A cancelled task is no longer in the set, and its callback is not called.
            if (!mAsyncTasks.remove(taskId)) {
                return;
            }
            if (reply == null) {
                listener.onCustomMsgHandler(false, -1, "");
            } else if (reply.status != 200) {
                listener.onCustomMsgHandler(false, reply.status, reply.body);
            } else if (reply.body.isEmpty()) {
                listener.onCustomMsgHandler(false, -3, "");
            } else {
                listener.onCustomMsgHandler(true, 200, reply.body);
            }
        }, "SendAsyncRequest-" + taskId).start();
        return taskId;
    }

    @Implementation
    protected static void CancelAsyncRequest(long taskId) {
        mAsyncTasks.remove(taskId);
    }

    @Implementation
    protected static long BuildSyncRequest(String[] urlsArray) {
        long taskId = mLastTaskId.incrementAndGet();
        mSyncRequests.put(taskId, urlsArray);
        return taskId;
    }

    @Implementation
    protected static String StartSyncRequest(long taskId) {
        String[] pairs = mSyncRequests.get(taskId);
        HttpReply reply = pairs == null ? null : request(pairs);
        return reply != null && reply.status == 200 ? reply.body : "";
    }

    @Implementation
    protected static void CancelSyncRequest(long taskId) {
        mSyncRequests.remove(taskId);
    }

    /**
     * A web server's answer
     */
    private static class HttpReply {
        final int status;
        final String body;

        HttpReply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Sends the key and value pairs as a GET query to the configured web server.
     *
     * @return the answer, or null when the request fails on I/O
     */
    private static HttpReply request(String[] pairs) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                query.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            URL url = new URL("http://" + mWebHost + ":" + mWebPort + "/?" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int timeout = (int) (mHttpTimeoutInterval * 1000);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new HttpReply(status, body);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static void StartRecording(String path) {
        mRecording = true;
        mRecordStartTime = System.currentTimeMillis();
        if (mListener != null) {
            mListener.onStreamPlayerRecordStatus(1, path);
        }
    }

    @Implementation
    protected static void StopRecording() {
        mRecording = false;
        if (mListener != null) {
            mListener.onStreamPlayerRecordStatus(0, "");
        }
    }

    @Implementation
    protected static boolean IsRecording() {
        return mRecording;
    }

    @Implementation
    protected static long GetRecordingRuration() {
        return mRecording ? System.currentTimeMillis() - mRecordStartTime : 0;
    }

    @Implementation
    protected static void SetHWDecodeState(boolean enable) {
        mHWDecode = enable;
    }

    @Implementation
    protected static boolean GetHWDecodeState() {
        return mHWDecode;
    }

    @Implementation
    protected static void SetMute(boolean enable) {
        mMute = enable;
    }

    @Implementation
    protected static boolean GetMute() {
        return mMute;
    }

    @Implementation
    protected static void SetDelayMaxTime(double sec) {
        mDelayMaxTime = sec;
    }

    @Implementation
    protected static double GetDelayMaxTime() {
        return mDelayMaxTime;
    }

    @Implementation
    protected static void SetHttpTimeoutInterval(double timeoutInterval) {
        mHttpTimeoutInterval = timeoutInterval;
    }

    @Implementation
    protected static double GetHttpTimeoutInterval() {
        return mHttpTimeoutInterval;
    }

    @Implementation
    protected static void SetDenoiseLevel(int level) {
        mDenoiseLevel = level;
    }
}
