package com.fennovel.jimivideoplayer;

import java.util.List;

/**
 * Description: JMVideoStreamPlayer JNI本地调用接口
 */
public class JMVideoStreamPlayerJni {

    /**
     * 获取so库版本号
     */
    public static native String GetVersionString();

    /**
     * 初始化SDK服务，开发者首先调用该接口，除调用@Release()销毁开发包数据
     * 初始化成功后，调用@ConfigKey()来配置用户的app key、app secret
     *
     * @param isShareLibrary 表示是否使用共享库
     *
     * @return true: 初始化成功 false: 初始化失败
     */
    public static native boolean Initialize(boolean isShareLibrary);

    /**
     * 销毁SDK服务，释放数据
     *
     * @param isShareLibrary 表示是否使用共享库
     *
     * @return true: 成功 false: 失败
     */
    public static native boolean DeInitialize(boolean isShareLibrary);

    /**
     * 检测是否已初始化
     *
     * @return true: 已初始化 false: 未初始化
     */
    public static native boolean IsInitialized();

    /**
     * 配置用户APP Key和Secret
     *
     * @param appKey appkey
     * @param appSecret appsecret
     * @param appToken apptoken
     *
     * @return true: 成功 false: 失败
     */
    public static native boolean ConfigKey(String appKey, String appSecret, String appToken);

    /**
     * 配置Web服务
     * 0、该接口属于SDK全局配置，调用者必须在程序中调用该函数，进行Web服务器的配置
     * 1、sHosts：每个域名之间以","隔开 port：运行Web服务器的端口
     * 2、timeoutInterval:设置HTTP超时的时间间隔
     *
     * @param sHosts 域名列表，每个域名之间以","隔开
     * @param port 端口号
     * @param timeoutInterval 超时时间
     *
     * @return true: 成功 false: 失败
     */
    public static native boolean ConfigWebServer(String sHosts, int port, double timeoutInterval);

    /**
     * 配置通信服务
     * 0、该接口属于SDK全局配置，调用者必须在程序中调用该函数，进行通信服务的配置
     * 1、sHosts：每个域名之间以","隔开 port：运行通信服务的端口
     * 2、heartbeatTime:设置终端发送心跳的间隔时间
     *
     * @param sHosts 域名列表，每个域名之间以","隔开
     * @param port 端口号
     * @param heartbeatTime 心跳的发送间隔
     *
     * @return true: 成功 false: 失败
     */
    public static native boolean ConfigGatewayServer(String sHosts, int port, double heartbeatTime);

    /**
     * 开发者需要使用完JMVideoStreamPlayer需要调用该Release函数释放
     */
    public static native void Init(String appKey, String appSecret, String appToken, String hardwareID, String phoneImeiID,
                                   JMVideoStreamPlayer javaCallBack, JMVideoStreamPlayerListener playerListener);

    /**
     * 开发者需要使用完JMVideoStreamPlayer需要调用该Release函数释放
     */
    public static native void InitWithIMEI(String hardwareID, String phoneImeiID,
                                           JMVideoStreamPlayer javaCallBack, JMVideoStreamPlayerListener playerListener);


    /**
     * 释放JMVideoStreamPlayer相关资源
     */
    public static native void Release();


    /**
     * Renaming any native method here breaks its binding to the native library.
     */
    public static native void StartPlayLive();


    /**
     * The list is passed unchanged, since the Java wrapper does no null or empty check.
     */
    public static native void StartPlayback(List<String> fileNameList);


    public static native void StartPlay(String url);


    public static native void StopPlay();


    /**
     * The camera-switch callback reads this to avoid restarting a stream that is already playing.
     */
    public static native boolean IsPlaying();

    /**
     * 开启通信服务
     */
    public static native void StartGatewayServer();

    /**
     * 停止通信服务
     */
    public static native void StopGatewayServer();

    /**
     * 开启Web服务
     */
    public static native void StartWebServer();

    /**
     * 停止Web服务
     */
    public static native void StopWebServer();

    /**
     * SDK Talk 函数调用区开始
     */
    public static native void StartTalk();


    /**
     * stopTalk calls this before the Java audio encoder is released.
     */
    public static native void StopTalk();


    public static native void SendTalkData(byte[] audioDataByteArray);
    // SDK Talk 函数调用区结束

    /**
     * SDK HTTP函数异步调用
     */
    public static native long SendAsyncRequest(String[] urlsArray, JMHttpRequestTaskListener httpRequestTaskJavaCallBack);


    /**
     * Takes ids returned by SendAsyncRequest. The Java wrappers never pass 0.
     */
    public static native void CancelAsyncRequest(long taskId);

    /**
     * SDK HTTP函数同步调用
     */
    public static native long BuildSyncRequest(String[] urlsArray);


    /**
     * Blocks the calling thread until the request finishes, as startSyncRequest documents. Ids
     * come from BuildSyncRequest.
     */
    public static native String StartSyncRequest(long taskId);


    public static native void CancelSyncRequest(long taskId);

    /**
     * 开始录制、停止录制
     */
    public static native void StartRecording(String path);


    public static native void StopRecording();


    public static native boolean IsRecording();


    public static native long GetRecordingRuration();

    /**
     * 设置硬解码、取消硬解码
     */
    public static native void SetHWDecodeState(boolean enable);


    /**
     * May report false even if the caller never disabled it, because the player forces software
     * decoding when no hardware AVC decoder is found.
     */
    public static native boolean GetHWDecodeState();

    /**
     * 设置静默、取消静默
     */
    public static native void SetMute(boolean enable);


    public static native boolean GetMute();

    /**
     * 设置最大延迟时间
     */
    public static native void SetDelayMaxTime(double sec);


    /**
     * Uses the same unit as SetDelayMaxTime, whose parameter is named sec.
     */
    public static native double GetDelayMaxTime();


    public static native long GetVideoTimestamp();

    /**
     * 设置HTTP请求时间限制
     */
    public static native void SetHttpTimeoutInterval(double timeoutInterval);


    public static native double GetHttpTimeoutInterval();


    /**
     * setDenoiseLevel passes the level through without a range check. Processing cost varies with
     * the level.
     */
    public static native void SetDenoiseLevel(int level);
}
