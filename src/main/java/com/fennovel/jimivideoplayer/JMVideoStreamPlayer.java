/*
 * Wraps a native RTMP player library: the static methods load and configure the native SDK
 * globally, while each instance binds one device IMEI to the native layer and exposes play, talk,
 * record, decode and HTTP request controls that mostly forward to JMVideoStreamPlayerJni. The
 * constructors hand the native layer both this instance and mSelfListener, which records play and
 * talk status and the static video size before passing each event on to the app's listener.
 * loadYUV420pData pushes YUV planes to an attached GLMonitor, and loadAudioData feeds PCM to a
 * lazily created AudioTrack, gated by the last play status. The documented order is Initialize,
 * then config and server configuration, then construction, playback, and finally stop and release.
 */
package com.fennovel.jimivideoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fennovel.jimivideoplayer.bean.FrameInfo;
import com.fennovel.jimivideoplayer.encoder.HWAACEncoder;
import com.fennovel.jimivideoplayer.log.JMLogUtil;
import com.fennovel.jimivideoplayer.opengl.GLMonitor;
import com.fennovel.jimivideoplayer.util.CommonUtils;
import com.fennovel.jimivideoplayer.util.MD5Util;
import com.fennovel.jimivideoplayer.util.MediaCodecUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTMP视频流播放器，负责解码和音频播放、视频流数据渲染等
 */
public class JMVideoStreamPlayer {

    /**
     * 获取此开发包版本号
     *
     * @return 版本号
     */
    public static String GetJarVersionString() {
        return "1.3.5";
    }

    /**
     * 获取本地动态库so版本号
     *
     * @return string version
     */
    public static String GetSoVersionString() {
        // Reports the loaded native library's version; if the library failed to load in the static
        // block, this call throws UnsatisfiedLinkError.
        return JMVideoStreamPlayerJni.GetVersionString();
    }

    /**
     * 初始化SDK服务，开发者首先调用该接口
     * 初始化成功后，调用@config()来配置用户的app key、app secret
     *
     * @return true: 初始化成功，可以开始使用视频流服务 false: 初始化失败，开发者无法进行任何操作
     */
    public static boolean Initialize() {
        // Passes false as the native isShareLibrary flag; DeInitialize passes the same value so
        // both calls agree.
        return JMVideoStreamPlayerJni.Initialize(false);
    }

    /**
     * 销毁SDK服务，释放数据
     *
     * @return true: 销毁成功 false: 销毁失败
     */
    public static boolean DeInitialize() {
        return JMVideoStreamPlayerJni.DeInitialize(false);
    }

    /**
     * JM Video Player SDK，在初始化完，必须调用该函数进行配置文件初始化
     *
     * @param appKey    用户注册的AppKey
     * @param appSecret 用户注册的Secret
     * @param appToken 用户注册的Token 可为空 默认123456
     * @return true: 配置成功，可以开始使用视频流服务 false: 配置失败
     */
    public static boolean config(String appKey, String appSecret, String appToken) {
        // An empty or null token is replaced by the fixed default before validation, so only key
        // and secret can make this method fail.
        if (TextUtils.isEmpty(appToken)) {
            appToken = "123456";
        }
        // Rejects before touching native code; the log masks a non-empty secret as "***" and
        // prints it only when it is empty.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            JMLogUtil.e("This has a null value, Key:" + appKey + " Secret:" + (TextUtils.isEmpty(appSecret) ? appSecret : "***"));
            return false;
        }
        return JMVideoStreamPlayerJni.ConfigKey(appKey, appSecret, appToken);
    }

    /**
     * 配置Web服务
     * 0、该接口属于SDK全局配置，调用者必须在程序中调用该函数，进行Web服务器的配置
     * 1、sHosts：每个域名之间以","隔开		port：运行Web服务器的端口
     * 2、timeoutInterval:设置HTTP超时的时间间隔
     *
     * @param sHosts          域名列表，每个域名之间以","隔开
     * @param port            端口号
     * @param timeoutInterval 超时时间
     * @return true: 配置成功 false: 配置失败
     */
    public static boolean configWebServer(String sHosts, int port, double timeoutInterval) {
        // An empty host list returns false without calling native code; the port and timeout are
        // passed through unchecked.
        if (TextUtils.isEmpty(sHosts)) {
            return false;
        }
        return JMVideoStreamPlayerJni.ConfigWebServer(sHosts, port, timeoutInterval);
    }

    /**
     * JM，在初始化完，除了调用config外，还要调用该函数进行配置
     *
     * @param sHosts        默认域名
     * @param port          端口号
     * @param heartbeatTime 心跳的发送间隔
     * @return true-成功，false-失败
     */
    public static boolean configGatewayServer(String sHosts, int port, double heartbeatTime) {
        // Same guard as configWebServer: only the host string is validated here.
        if (TextUtils.isEmpty(sHosts)) {
            return false;
        }
        return JMVideoStreamPlayerJni.ConfigGatewayServer(sHosts, port, heartbeatTime);
    }

    /**
     * 成员区域，主要为用户的操作交互、JNI协议、视频数据流播放渲染、音频数据混流模块
     */
    private Context mContext;
    /**
     * Render target for YUV frames and snapshots; while null, frames are dropped and snapshot
     * returns null.
     */
    private GLMonitor mGLMonitor = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Desired keep-screen-on state, reapplied to the GLMonitor by updateSurfaceScreenOn.
     */
    private boolean mStayAwake;
    private JMVideoStreamPlayerListener mExternalListener = null;
    private HWAACEncoder mHWAACEncoder = null;
    /**
     * Sample rate and channel count of the latest PCM chunk, overwritten on each loadAudioData
     * call; the AudioTrack is built from the rate in effect when it is first created.
     */
    private int mAudioSampleRate = 44100;
    private int mAudioChannels = 1;
    /**
     * Last status values reported through mSelfListener; mPlayStatus decides in loadAudioData
     * whether audio is played, left alone or stopped.
     */
    private int mPlayStatus = 0;
    private int mTalkStatus = 0;
    /**
     * Result of the MediaCodec probe in the constructors; when false, setHWDecodeState refuses to
     * turn hardware decoding on.
     */
    private boolean mIsSupportHWDecode = true;
    private AudioTrack mAudioTrack = null;
    private String mIMEI = null;
    /**
     * Native ID of the pending camera-switch request, 0 when none; switchCamera cancels a non-zero
     * ID before starting a new one.
     */
    private long mCameraSwitchTask = 0;
    private JMSwitchCameraListener mSwitchCameraListener = null;
    private boolean mCameraSwitchAutoPlay = true;
    /**
     * Static, so every instance shares one width and height, set from the latest FrameInfo seen by
     * any player.
     */
    public static int mVideoWidth = 0, mVideoHeight = 0;

    /**
     * 加载FFmpeg共享库（失败时可能为静态链接）及播放器本地库，请不要更改下列库加载的顺序
     */
    static {
        // All FFmpeg libraries share one try block, so the first one that fails to load skips the
        // rest and only a log line is written.
        try {
            System.loadLibrary("avformat");
            System.loadLibrary("avfilter");
            System.loadLibrary("postproc");
            System.loadLibrary("avcodec");
            System.loadLibrary("swscale");
            System.loadLibrary("swresample");
            System.loadLibrary("avutil");
            System.loadLibrary("avdevice");
        } catch (UnsatisfiedLinkError ule) {
            JMLogUtil.i("loadLibrary share ffmpeg failed, may use a static library");
            JMLogUtil.d(ule.getMessage());
        }
        // Loaded in its own try so it is still attempted after an FFmpeg failure; if it fails too,
        // the error is only logged and the first native call later throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("JimiVideoPlayer");
        } catch (UnsatisfiedLinkError ule) {
            JMLogUtil.d(ule.getMessage());
        }
    }

    /**
     * 创建类实{@code JMVideoStreamPlayer}
     *
     * @param context  上下文
     * @param imei     设备IMEI
     * @param listener 回调监听
     */
    public JMVideoStreamPlayer(Context context, String imei, JMVideoStreamPlayerListener listener) {
        mContext = context;
        mExternalListener = listener;
        mIMEI = imei;
        JMLogUtil.i("SDK Version:" + GetJarVersionString() + ", So Version:" + GetSoVersionString());
        // This constructor relies on the global Initialize having succeeded; otherwise it only
        // logs a warning and the instance stays unbound to native code.
        if (!JMVideoStreamPlayerJni.IsInitialized()) {
            JMLogUtil.w("JimiVideoPlayer(SDK) is not initialized");
        } else {
            if (!TextUtils.isEmpty(imei)) {
                // mSelfListener is a field initializer, so it has already been assigned when the
                // constructor body runs and is non-null here.
                JMVideoStreamPlayerJni.InitWithIMEI(imei, getPhoneIMEI(context), this, mSelfListener);
                // Probes for an H.264 hardware decoder once per instance and switches the native
                // layer to software decoding when none is found.
                mIsSupportHWDecode = MediaCodecUtil.isSupportMediaCodecHardDecoder("video/avc");
                if (!mIsSupportHWDecode) {
                    JMVideoStreamPlayerJni.SetHWDecodeState(false); // 切换到软解码
                }
            } else {
                JMLogUtil.e("This has a null value, IMEI:" + imei);
            }
        }
    }

    /**
     * 创建JMVideoStreamPlayer类实例
     *
     * @param context       上下文
     * @param key           软件申请的芯片密钥
     * @param secret        软件申请的芯片密钥
     * @param imei          设备IMEI
     * @param token         用户注册的Token 可为空 默认123456
     * @param listener      回调监听
     */
    public JMVideoStreamPlayer(Context context, String key, String secret, String imei, String token, JMVideoStreamPlayerListener listener) {
        mContext = context;
        mExternalListener = listener;
        mIMEI = imei;
        JMLogUtil.i("SDK Version:" + GetJarVersionString() + ", So Version:" + GetSoVersionString());
        // Unlike the IMEI-only constructor, this one does not check IsInitialized; it passes
        // credentials straight to native Init once key, secret and IMEI are non-empty.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(imei)) {
            JMLogUtil.e("This has a null value, Key:" + key + " Secret:" + (TextUtils.isEmpty(secret) ? secret : "***") + " IMEI:" + imei);
        } else {
            // Same empty-token default as config.
            if (TextUtils.isEmpty(token)) {
                token = "123456";
            }
            JMVideoStreamPlayerJni.Init(key, secret, token, imei, getPhoneIMEI(context), this, mSelfListener);
            mIsSupportHWDecode = MediaCodecUtil.isSupportMediaCodecHardDecoder("video/avc");
            if (!mIsSupportHWDecode) {
                JMVideoStreamPlayerJni.SetHWDecodeState(false); // 切换到软解码
            }
        }
    }

    /**
     * 退出登录，调用该函数可以释放JMVideoStreamPlayer相关资源，该实例将无法继续使用
     */
    public void release() {
        // Order: the AAC encoder is stopped first, then native resources, then the local
        // AudioTrack.
        releaseAudioRecord();
        JMVideoStreamPlayerJni.Release();
        stopAudioPlayer();
        JMLogUtil.w("JMVideoStreamPlayer has been released");
    }

    /**
     * 添加回调监听
     *
     * @param listener 回调监听
     */
    public void addVideoStreamPlayerListener(JMVideoStreamPlayerListener listener) {
        // Replaces the single external listener; mSelfListener reads this field on every event, so
        // later events go to the new listener.
        mExternalListener = listener;
    }

    /**
     * JNI上行监听，状态通知回调接口
     */
    private JMVideoStreamPlayerListener mSelfListener = new JMVideoStreamPlayerListener() {
        @Override
        public void onStreamPlayerPlayStatus(int status, String errInfoStr) {
            // Status is stored before forwarding, so loadAudioData sees the new value even when no
            // external listener is set.
            mPlayStatus = status;
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerPlayStatus(status, errInfoStr);
            }
        }

        @Override
        public void onStreamPlayerTalkStatus(int status, String errInfoStr) {
            mTalkStatus = status;
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerTalkStatus(status, errInfoStr);
            }
        }

        @Override
        public void onStreamPlayerRecordStatus(int status, String filePath) {
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerRecordStatus(status, filePath);
            }
        }

        @Override
        public void onStreamPlayerReceiveFrameInfo(FrameInfo frameInfo) {
            // Writes the shared static size fields before forwarding the frame info.
            mVideoWidth = frameInfo.videoWidth;
            mVideoHeight = frameInfo.videoHeight;
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerReceiveFrameInfo(frameInfo);
            }
        }

        /**
         * @param data 接收到的云端或服务器数据
         * @param type 数据类型
         */
        @Override
        public void onServerReceiveData(String data, int type) {
            if (mExternalListener != null) {
                mExternalListener.onServerReceiveData(data, type);
            }
        }
    };

    /**
     * SDK内部获取手机IMEI工具函数
     *
     * @param context 上下文
     * @return 获取手机设备IMEI
     */
    @SuppressLint("MissingPermission")
    private String getPhoneIMEI(Context context) {
        // The phone identifier is cached in private preferences, so it is computed once per app
        // install and reused afterwards.
        SharedPreferences sp = context.getSharedPreferences("JMVideoPlayer_AppIDInfo", Context.MODE_PRIVATE);
        String imei = sp.getString("JMVideoPlayer_AppID", "");
        if (TextUtils.isEmpty(imei)) {
            // The device ID is read only when the phone-state permission check passes; otherwise,
            // or when it comes back empty, a random identifier is used.
            if (CommonUtils.isReadPhoneState(context)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
            }
            if (TextUtils.isEmpty(imei)) {
                imei = CommonUtils.getRandomImei();
            }
            // Whatever source was used, the value stored and returned is the output of
            // MD5Util.md5, not the raw identifier.
            imei = MD5Util.md5(imei, 12);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("JMVideoPlayer_AppID", imei);
            editor.apply();
        }
        return imei;
    }

    /**
     * 渲染YUV420P视频数据流
     *
     * @param y      Y通道数据
     * @param u      U通道数据
     * @param v      V通道数据
     * @param width  数据宽度
     * @param height 数据高度
     */
    private void loadYUV420pData(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (mGLMonitor != null) {
            // Frames with any empty plane or a non-positive size are skipped instead of being
            // passed to the renderer.
            if (y.length > 0 && u.length > 0 && v.length > 0 && width > 0 && height > 0) {
                mGLMonitor.displayYUVData(width, height, y, u, v);
            }
        }
    }

    /**
     * 加载音频数据流
     *
     * @param pcmData    待播放得PCM数据
     * @param length     pcm数据长度
     * @param sampleRate 采样率
     * @param channels   通道数
     */
    private void loadAudioData(byte[] pcmData, int length, int sampleRate, int channels) {
        // The format is recorded even when the chunk itself is not played.
        mAudioSampleRate = sampleRate;
        mAudioChannels = channels;
        // Status 2 writes the chunk, status 1 leaves any existing AudioTrack untouched and drops
        // the chunk, and any other status tears the track down.
        if (mPlayStatus == 2) {
            startAudioPlayer(pcmData, length);
        } else if (mPlayStatus != 1) {
            stopAudioPlayer();
        }
    }

    /**
     * 开启录音编码
     */
    private void startAudioRecord() {
        // A new encoder is created only when none exists or the previous one has stopped running,
        // so repeated startTalk calls keep one running encoder.
        if (mHWAACEncoder == null || !mHWAACEncoder.isRun()) {
            mHWAACEncoder = new HWAACEncoder();
            mHWAACEncoder.startEncoder();
        }
    }

    /**
     * 关闭录音编码
     */
    private void releaseAudioRecord() {
        if (mHWAACEncoder != null) {
            mHWAACEncoder.stopEncoder();
            mHWAACEncoder = null;
        }
    }

    /**
     * 开启音频播放实例
     */
    private void startAudioPlayer(byte[] data, int length) {
        // The AudioTrack is built lazily on the first chunk, always mono 16-bit, with the minimum
        // buffer for the current rate; at the default 44100 Hz it keeps that rate until
        // stopAudioPlayer clears it.
        if (mAudioTrack == null) {
            int sampleRateInHz = mAudioSampleRate;
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO; // 单声道
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 16bit的音频格式
            int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat,
                    bufferSizeInBytes, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        // A null or empty chunk can still create and start the track but writes nothing; a
        // negative write result is only logged.
        if (data != null && length > 0) {
            if (mAudioTrack.write(data, 0, length) < 0) {
                JMLogUtil.e("mAudioTreack write error");
            }
        }
    }

    /**
     * 停止音频播放实例
     */
    private void stopAudioPlayer() {
        // Stop and release then null out, so the next startAudioPlayer call builds a fresh track
        // with the latest sample rate.
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * 开关视频硬解码；设备不支持MediaCodec硬解码时无法开启
     *
     * @param isHWDecode 是否开启硬解码
     * @return true: 成功 false: 失败
     */
    public boolean setHWDecodeState(boolean isHWDecode) {
        // Turning hardware decoding off always passes through; turning it on fails when the
        // constructor probe found no H.264 decoder.
        if (!mIsSupportHWDecode && isHWDecode) {
            JMLogUtil.e("Not Support MediaCodec to decode video data");
            return false;
        } else {
            JMVideoStreamPlayerJni.SetHWDecodeState(isHWDecode);
            return true;
        }
    }

    /**
     * 获取硬解码状态
     *
     * @return true 硬解码 false 软解码
     */
    public boolean getHWDecodeState() {
        return JMVideoStreamPlayerJni.GetHWDecodeState();
    }

    /**
     * 设置静音
     *
     * @param isMute 是否静音
     */
    public void setMute(boolean isMute) {
        JMVideoStreamPlayerJni.SetMute(isMute);
    }

    /**
     * 获取静音的状态
     *
     * @return 状态
     */
    public boolean getMute() {
        return JMVideoStreamPlayerJni.GetMute();
    }

    /**
     * 设置最大延时时间限制
     *
     * @param delayMaxTime 最大延时时间
     */
    public void setDelayMaxTime(double delayMaxTime) {
        JMVideoStreamPlayerJni.SetDelayMaxTime(delayMaxTime);
    }

    /**
     * 获取最大延时时间
     *
     * @return 最大延时时间
     */
    public double getDelayMaxTime() {
        return JMVideoStreamPlayerJni.GetDelayMaxTime();
    }

    /**
     * 设置网络超时时间
     *
     * @param timeoutInterval 延时时间
     */
    public void setTimeoutInterval(double timeoutInterval) {
        JMVideoStreamPlayerJni.SetHttpTimeoutInterval(timeoutInterval);
    }

    /**
     * 获取网络超时时间
     *
     * @return 网络超时时间
     */
    public double getTimeoutInterval() {
        return JMVideoStreamPlayerJni.GetHttpTimeoutInterval();
    }

    /**
     * 将视频流数据渲染实例和当前负责视频流播发器对象关联起来，流数据才可正常渲染
     *
     * @param glMonitor 视频流数据渲染实例
     */
    public void attachGlMonitor(GLMonitor glMonitor) {
        mGLMonitor = glMonitor;
    }

    /**
     * 将视频流数据渲染实例和当前负责视频流播发器对象关联取消
     */
    public void deattachMonitor() {
        mGLMonitor = null;
    }

    /**
     * 保持屏幕是否常亮
     *
     * @param awake true：常亮 false：取消常亮
     */
    private void stayAwake(boolean awake) {
        // The wake lock is acquired or released only when its held state differs from the request;
        // when mWakeLock is null only the screen flag changes.
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /**
     * 保持屏幕是否常亮
     */
    private void updateSurfaceScreenOn() {
        // With no monitor attached, the flag is just kept in mStayAwake.
        if (mGLMonitor != null) {
            mGLMonitor.setKeepScreenOn(mStayAwake);
        }
    }

    /**
     * 请求RTMP URL地址，开始播放该直播视频
     */
    public void startPlayLive() {
        JMVideoStreamPlayerJni.StartPlayLive();
    }

    /**
     * 播放设备本地视频文件
     *
     * @param fileNameList 时间列表
     */
    public void startPlayback(List<String> fileNameList) {
        JMVideoStreamPlayerJni.StartPlayback(fileNameList);
    }

    /**
     * 播放给定URL的视频
     *
     * @param url 待播放的rtmp视频URL地址
     */
    public void startPlay(String url) {
        JMVideoStreamPlayerJni.StartPlay(url);
    }

    /**
     * 关闭音视频流
     */
    public void stopPlay() {
        JMVideoStreamPlayerJni.StopPlay();
    }

    /**
     * 开启对讲，开始声音采集、编码等；无录音权限时回调对讲状态通知
     */
    public void startTalk() {
        // Without recording permission neither the encoder nor native talk starts; the app's
        // listener instead receives talk status 14 directly, bypassing mSelfListener, so
        // mTalkStatus is not updated.
        if (CommonUtils.isRecordAudio(mContext)) {
            startAudioRecord();
            JMVideoStreamPlayerJni.StartTalk();
        } else {
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerTalkStatus(14, "");
            }
        }
    }

    /**
     * 停止对讲
     */
    public void stopTalk() {
        // Native talk is stopped before the encoder is released, the reverse of startTalk's order.
        JMVideoStreamPlayerJni.StopTalk();
        releaseAudioRecord();
    }

    /**
     * 停止所有视频播放、Web服务、电话对讲等
     * 提供给外部调用关闭接口，使其停止所有视频播放，关闭Web服务，关闭音视频流
     * 注意：需要通过stop来销毁本类的其他对象实例时，请本接口调完后
     */
    public void stop() {
        // stop recording
        this.stopRecording();

        //stop playing,web server,talk, etc
        this.stopPlay();
        // stop() first ends recording, then playback, talk, the web service and the gateway
        // service.
        this.stopTalk();
        JMVideoStreamPlayerJni.StopWebServer();
        this.stopGatewayServer();
    }

    /**
     * 切换摄像头
     *
     * @param isFront          是否切换到前置摄像头
     * @param autoPlay         是否马上立即播放视频
     * @param switchCameraListener 切换状态监听
     */
    public void switchCamera(boolean isFront, boolean autoPlay,
                             final JMSwitchCameraListener switchCameraListener) {
        // Only one camera switch is tracked at a time; the earlier request is cancelled so its
        // result is not delivered.
        if (mCameraSwitchTask > 0) {
            this.cancelAsyncRequest(mCameraSwitchTask);
            mCameraSwitchTask = 0;
        }
        // Listener and autoplay flag live in fields, so the response handler reads whatever the
        // most recent switchCamera call stored.
        mSwitchCameraListener = switchCameraListener;
        mCameraSwitchAutoPlay = autoPlay;
        Map<String, String> mapPara = new HashMap<>();
        mapPara.put("code", "001");
        mapPara.put("id", mIMEI);
        // Front maps to cameraId "1" and back to "0"; the request also carries code "001" and the
        // IMEI given at construction.
        mapPara.put("cameraId", "" + (isFront ? 1 : 0));
        // Per JMHttpRequestTaskListener, the handler runs off the main thread, so the switch
        // listener and any StartPlay call happen on that thread too.
        mCameraSwitchTask = this.sendAsyncRequest(mapPara, new JMHttpRequestTaskListener() {
            @Override
            public void onCustomMsgHandler(boolean isOK, long code, String jsonStr) {
                // Either a true isOK or an HTTP 200 code leads to parsing the body; otherwise the
                // raw code is reported with an empty message.
                if (isOK || code == 200) {
                    long result = 0;
                    String msg = null;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // A non-zero top-level "code" is treated as a server error and reported
                        // with its "msg"; a missing or zero code falls through to the "content"
                        // check.
                        if (jsonObject.has("code") && jsonObject.getInt("code") != 0) {
                            result = jsonObject.getLong("code");
                            msg = jsonObject.getString("msg");
                        } else {
                            // "content" holds a JSON string that is parsed a second time to read
                            // "ret" and the optional "subCode".
                            if (jsonObject.has("content")) {
                                String content = jsonObject.getString("content");
                                JSONObject contentObject = new JSONObject(content);
                                int ret = contentObject.getInt("ret");
                                String subCode = contentObject.optString("subCode", null);
                                // ret 0 with a subCode or ret 1 without one counts as a device
                                // rejection and yields -4; any other combination counts as
                                // success.
                                if ((ret == 0 && subCode != null) || (ret == 1 && subCode == null)) {
                                    result = -4;
                                    msg = "Error:Device reject request";
                                } else {
                                    // The play URL is "pullURL" concatenated with "token", both
                                    // read from the top-level object; if either is absent,
                                    // JSONException leads to the -2 path.
                                    String url = jsonObject.getString("pullURL") + jsonObject.getString("token");
                                    // Starts playback only when autoplay was requested, ret is 2,
                                    // nothing is playing yet and the URL is non-empty; all other
                                    // cases just log.
                                    if (mCameraSwitchAutoPlay && ret == 2 && !JMVideoStreamPlayerJni.IsPlaying() && !TextUtils.isEmpty(url)) {
                                        JMVideoStreamPlayerJni.StartPlay(url); // 主动播放
                                    } else {
                                        if (mCameraSwitchAutoPlay) {
                                            if (!TextUtils.isEmpty(url)) {
                                                // 已在播放就不用重播
                                                JMLogUtil.d("Switch cameras: No need to replay");
                                            } else {
                                                JMLogUtil.e("Switch cameras: Play url is NULL");
                                            }
                                        }
                                    }
                                    // Success returns early so the failure callback below is not
                                    // also fired.
                                    if (mSwitchCameraListener != null) {
                                        mSwitchCameraListener.onSwitchCameraHandler(true, url, 0, "");
                                    }
                                    return;
                                }
                            } else {
                                // A successful top-level response without "content" reports -3.
                                result = -3;
                                msg = "Error:Abnormal data";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON in either the body or the content string reports -2.
                        result = -2;
                        msg = "Error:Not json data";
                    }
                    // Single failure callback shared by the -2, -3, -4 and server-code paths.
                    if (mSwitchCameraListener != null) {
                        mSwitchCameraListener.onSwitchCameraHandler(false, null, result, msg);
                    }
                } else {
                    if (mSwitchCameraListener != null) {
                        mSwitchCameraListener.onSwitchCameraHandler(false, null, code, "");
                    }
                }
            }
        });
    }

    /**
     * 截取屏幕，进行拍照
     *
     * @return Bitmap图片位图
     */
    public Bitmap snapshot() {
        if (mGLMonitor != null) {
            return mGLMonitor.snapshot();
        } else {
            return null;
        }
    }

    /**
     * 开启视频流录制功能
     *
     * @param filePath 待存储的文件路径名
     */
    public void startRecording(String filePath) {
        // Recording starts only with both external-storage read and write permission; otherwise
        // record status 7 goes straight to the app's listener.
        if (CommonUtils.isWriteExternalStorage(mContext) && CommonUtils.isReadExternalStorage(mContext)) {
            JMVideoStreamPlayerJni.StartRecording(filePath);
        } else {
            if (mExternalListener != null) {
                mExternalListener.onStreamPlayerRecordStatus(7, "");
            }
        }
    }

    /**
     * 停止录制
     */
    public void stopRecording() {
        JMVideoStreamPlayerJni.StopRecording();
    }

    /**
     * 判断视频流是否正在录制
     *
     * @return true: 录制中 false: 停止录制
     */
    public boolean isRecording() {
        return JMVideoStreamPlayerJni.IsRecording();
    }

    /**
     * 获取录制视频时长
     */
    public long getRecordingRuration() {
        return JMVideoStreamPlayerJni.GetRecordingRuration();
    }

    /**
     * 软件降噪，对于有彩色噪点的视频，可进行降噪处理；等级不同消耗的性能不一样
     *
     * @param level 噪点等级
     */
    public void setDenoiseLevel(int level) {
        JMVideoStreamPlayerJni.SetDenoiseLevel(level);
    }

    /**
     * 发送异步请求
     *
     * @param mapPara 请求参数
     * @param listener 监听
     */
    public long sendAsyncRequest(Map<String, String> mapPara, final JMHttpRequestTaskListener listener) {
        // A null map returns task ID 0, which cancelAsyncRequest treats as no task; an empty map
        // still goes to native as an empty array.
        if (mapPara == null) {
            return 0;
        }
        // The map is flattened into key/value pairs in iteration order, e.g.
        // {"code":"001","id":"X"} becomes ["code","001","id","X"] for a two-entry map.
        String[] paraArr = new String[mapPara.size() * 2];
        int i = 0;
        Iterator<String> keys = mapPara.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            paraArr[i*2] = key;
            paraArr[i*2+1] = mapPara.get(key);
            ++i;
        }
        return JMVideoStreamPlayerJni.SendAsyncRequest(paraArr, listener);
    }

    /**
     * 取消异步请求
     *
     * @param lRequest 异步请求任务ID
     */
    public void cancelAsyncRequest(long lRequest) {
        // 0 is the no-task value returned by sendAsyncRequest, so it is ignored instead of
        // reaching native code.
        if (lRequest == 0) {
            return;
        }
        JMVideoStreamPlayerJni.CancelAsyncRequest(lRequest);
    }

    /**
     * 构建同步请求
     *
     * @param mapPara 请求参数集合
     * @return 同步任务ID
     */
    public long buildSyncRequest(Map<String, String> mapPara) {
        // Unlike sendAsyncRequest, an empty map is also rejected here and returns 0.
        if (mapPara == null || mapPara.size() == 0) {
            return 0;
        }
        // Flattened in the same alternating key/value layout as sendAsyncRequest.
        String[] paraArr = new String[mapPara.size() * 2];
        int i = 0;
        Iterator<String> keys = mapPara.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            paraArr[i*2] = key;
            paraArr[i*2+1] = mapPara.get(key);
            ++i;
        }
        return JMVideoStreamPlayerJni.BuildSyncRequest(paraArr);
    }

    /**
     * 启动同步请求---该过程具有堵塞性
     *
     * @param lRequest 同步任务ID
     * @return 返回一串JSON字符串
     */
    public String startSyncRequest(long lRequest) {
        // Task ID 0 returns an empty string at once; any other ID blocks the calling thread until
        // native code returns the JSON text.
        if (lRequest == 0) {
            return "";
        }
        return JMVideoStreamPlayerJni.StartSyncRequest(lRequest);
    }

    /**
     * 取消同步请求
     *
     * @param lRequest 同步任务ID
     */
    public void cancelSyncRequest(long lRequest) {
        // Same 0 guard as cancelAsyncRequest, so a failed buildSyncRequest result can be passed
        // here without effect.
        if (lRequest == 0) {
            return;
        }
        JMVideoStreamPlayerJni.CancelSyncRequest(lRequest);
    }

    /**
     * 启动通讯服务
     */
    public void startGatewayServer() {
        JMVideoStreamPlayerJni.StartGatewayServer();
    }

    /**
     * 停止通讯服务
     */
    public void stopGatewayServer() {
        // Also called from stop(), after the web service is stopped.
        JMVideoStreamPlayerJni.StopGatewayServer();
    }
}
